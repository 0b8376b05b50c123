package hydraulic.conveyor.mac

import hydraulic.cryptography.DelimitedBase64
import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodType
import java.nio.file.Path
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.path.exists

/** Whether Mac signing leaves debug output of the native signer behind; set with the system property `conveyor.debug-mac-signing=true`. */
val debugMacSigning: Boolean = java.lang.Boolean.getBoolean("conveyor.debug-mac-signing")

/**
 * The native Mac code signing library (`macsigning`): it lays out a Mach-O file's code signature
 * and asks a callback for the CMS signature over its code directory. It is loaded from the
 * distribution's `native` folder under `app.dir`, else from `java.library.path`.
 */
object LibMacSigning {
    // The library must be loaded before signMachOHandle is built, because loaderLookup only finds
    // symbols in libraries this class loader has loaded.
    init {
        // mapLibraryName gives the platform file name, e.g. libmacsigning.dylib on macOS.
        val bundled = System.getProperty("app.dir")?.let { Path.of(it, "native", System.mapLibraryName("macsigning")) }
        // The bundled copy wins. Otherwise loadLibrary throws UnsatisfiedLinkError when
        // java.library.path lacks it.
        if (bundled != null && bundled.exists()) System.load(bundled.toString()) else System.loadLibrary("macsigning")
    }

    val cLinker: CLinker = CLinker.getInstance()

    /** Never closed: the strings, hashes and upcall stubs of every signer live as long as the program. */
    val scope: ResourceScope = ResourceScope.newSharedScope()

    /** The library signs one file at a time. */
    val lock: Lock = ReentrantLock()

    /**
     * `int sign_macho(machO, certFile, password, entitlementsXML, infoPListSHA256, infoPListSHA1,
     * bundleID, codeResources, developerCertSHA1, cmsCallback)`, all pointers; 0 means signed, -3
     * that the header has no room for the signature's load command.
     */
    val signMachOHandle: MethodHandle = cLinker.downcallHandle(
        SymbolLookup.loaderLookup().lookup("sign_macho").get(),
        MethodType.methodType(Int::class.java, Array<Class<*>>(10) { MemoryAddress::class.java }),
        FunctionDescriptor.of(CLinker.C_INT, *Array(10) { CLinker.C_POINTER }),
    )
}

/** These DER bytes as a PEM certificate. */
fun ByteArray.toPEM(): String = DelimitedBase64("CERTIFICATE", this).toASCII()
