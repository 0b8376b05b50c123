/*
 * Signs and staples files by calling a native library through foreign-function downcalls, and
 * sends that library's log output back into tinylog through an upcall. The object's initializer
 * loads the library, opens a shared scope and registers the logging callback before sign or staple
 * can run. Each call copies its Kotlin arguments into native memory held by a confined scope. It
 * then invokes a downcall handle and reads the returned pointer as an owned error string. A null
 * pointer means success; otherwise the string is copied, freed natively and thrown as
 * RCodeSignException.
 */
package hydraulic.conveyor.mac

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.security.PrivateKey
import java.security.cert.X509Certificate

import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SegmentAllocator
import jdk.incubator.foreign.SymbolLookup

import kotlin.jvm.JvmStatic
import kotlin.reflect.jvm.javaMethod

import org.tinylog.Logger

object LibRCodeSign {
    init {
        // Must run before loaderLookup below, because that lookup only finds symbols in libraries
        // already loaded by this class loader.
        System.loadLibrary("rcodesign_lib")
    }

    /**
     * This shared scope owns the logging upcall stub and is never closed here, so the stub stays
     * callable for as long as the object lives.
     */
    private val scope = try {
        ResourceScope.newSharedScope()
    } catch (e: NoClassDefFoundError) {
        throw IllegalStateException("""Cannot load Panama. Make sure you're using the HDK and you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED -Djava.library.path=<checkout>/product/modules/hydraulic.conveyor/src/main/unbundled""")
    }

    private val C_STRING = CLinker.C_POINTER

    private val cLinker = CLinker.getInstance()
    private val symbolLookup = SymbolLookup.loaderLookup()

    init {
        // The native side receives a function pointer taking two C strings: a level name and a
        // message.
        val loggingCallbackAddress = cLinker.upcallStub(
            MethodHandles.lookup().unreflect(::loggingCallback.javaMethod),
            FunctionDescriptor.ofVoid(C_STRING, C_STRING),
            scope
        )
        // Routes the native library's log output through loggingCallback.
        cLinker.downcallHandle(
            symbolLookup.lookup("conveyor_init_log").get(),
            MethodType.methodType(Void.TYPE, MemoryAddress::class.java),
            FunctionDescriptor.ofVoid(C_STRING)
        ).invokeExact(loggingCallbackAddress)
    }

    @JvmStatic
    private fun loggingCallback(levelRaw: MemoryAddress, msgRaw: MemoryAddress) {
        val level = CLinker.toJavaString(levelRaw)
        val msg = CLinker.toJavaString(msgRaw)
        // Native levels are logged one step lower in tinylog, so INFO becomes debug and WARN
        // becomes info. TRACE is only kept when debugMacSigning is set. An unknown level is logged
        // as a warning with the level name prefixed.
        when (level) {
            "TRACE" -> if (debugMacSigning) Logger.trace { msg }
            "DEBUG" -> Logger.trace { msg }
            "INFO" -> Logger.debug { msg }
            "WARN" -> Logger.info { msg }
            "ERROR" -> Logger.error { msg }
            else -> Logger.warn { "$level: $msg" }
        }
    }

    /**
     * A NULL result means the native call succeeded. Any other pointer is copied into a Java
     * string, and the finally block then frees the native string even if that copy throws.
     */
    private fun MemoryAddress.toOwnedJavaString(): String? {
        if (this == MemoryAddress.NULL) {
            return null
        }
        try {
            return CLinker.toJavaString(this)
        } finally {
            freeStringHandle.invokeExact(this)
        }
    }

    /**
     * The returned address is only valid until the given scope closes, so callers must finish the
     * native call inside that scope.
     */
    private fun toBytePointer(bytes: ByteArray, scope: ResourceScope): MemoryAddress {
        val segment = SegmentAllocator.ofScope(scope).allocate(bytes.size.toLong())
        segment.copyFrom(MemorySegment.ofArray(bytes))
        return segment.address()
    }

    fun sign(
        path: Path,
        entitlementsXML: String,
        certificate: X509Certificate,
        privateKey: PrivateKey
    ) {
        // The encoded certificate and key bytes are passed with explicit lengths, because a raw
        // pointer carries no size.
        val certificateBytes = certificate.encoded
        val privateKeyBytes = privateKey.encoded

        // Closing the confined scope at the end of use releases the native copies of the path,
        // entitlements, certificate and key after the call returns.
        ResourceScope.newConfinedScope().use { scope ->
            (signHandle.invokeExact(
                CLinker.toCString(path.toString(), scope).address(),
                CLinker.toCString(entitlementsXML, scope).address(),
                toBytePointer(certificateBytes, scope),
                certificateBytes.size,
                toBytePointer(privateKeyBytes, scope),
                privateKeyBytes.size
            ) as MemoryAddress).toOwnedJavaString()?.let {
                throw RCodeSignException(it)
            }
        }
    }

    fun staple(path: Path) {
        // Follows the same pattern as sign: a non-null returned string is the error text.
        ResourceScope.newConfinedScope().use { scope ->
            (stapleHandle.invokeExact(
                CLinker.toCString(path.toString(), scope).address()
            ) as MemoryAddress).toOwnedJavaString()?.let {
                throw RCodeSignException(it)
            }
        }
    }

    /**
     * The Java types match the native signature: pointers as MemoryAddress and the two lengths as
     * C int.
     */
    private val signHandle = cLinker.downcallHandle(
        symbolLookup.lookup("conveyor_sign").get(),
        MethodType.methodType(
            MemoryAddress::class.java,
            MemoryAddress::class.java, /* path: Path */
            MemoryAddress::class.java, /* entitlementsXML: String */
            MemoryAddress::class.java, /* certificate_der: ByteArray */
            Int::class.java, /* certificate_der_len: Int */
            MemoryAddress::class.java, /* private_key_der: ByteArray */
            Int::class.java /* private_key_der_len: Int */
        ),
        FunctionDescriptor.of(
            C_STRING /* errorMessage: String? */,
            C_STRING /* path: Path */,
            C_STRING /* entitlementsXML: String */,
            C_STRING /* certificate_der: ByteArray */,
            CLinker.C_INT, /* certificate_der_len: Int */
            C_STRING /* private_key_der: ByteArray */,
            CLinker.C_INT /* private_key_der_len: Int */
        )
    )

    private val stapleHandle = cLinker.downcallHandle(
        symbolLookup.lookup("conveyor_staple").get(),
        MethodType.methodType(MemoryAddress::class.java, MemoryAddress::class.java),
        FunctionDescriptor.of(C_STRING, C_STRING)
    )

    /**
     * Releases strings allocated by the native library, so owned results go back to that library
     * instead of being freed by Java.
     */
    private val freeStringHandle = cLinker.downcallHandle(
        symbolLookup.lookup("free_string").get(),
        MethodType.methodType(Void.TYPE, MemoryAddress::class.java),
        FunctionDescriptor.ofVoid(C_STRING)
    )
}
