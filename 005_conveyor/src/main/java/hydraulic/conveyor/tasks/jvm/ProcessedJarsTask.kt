/*
 * Repacks the app's input JARs into a reproducible form and works out which JDK modules the app
 * needs, caching the results per machine. build lists the .jar inputs and rewrites each one
 * through processJars into a jars directory. Each JAR gets sorted entries, zeroed timestamps and
 * fixed permissions, optional debug-info stripping, and native libraries moved into per-machine
 * folders. build then runs `jar --describe-module` to find explicit modules and, when detection is
 * on, jdeps on the remaining JARs, writing text files that loadFrom reads back into a JarInfo.
 * nativesToSourceJars is shared by the parallel repacking workers and guarded by synchronization.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JARClassification
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.conveyor.osdetect.cpuArchitecturesFromMachO
import hydraulic.conveyor.osdetect.cpuArchitectureFromPE
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.win.WindowsSigner
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.forEachWithProgress
import hydraulic.progress.parallelForEachWithProgress
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.types.progress.Progress
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlin.io.path.relativeTo
import kotlin.random.Random
import kotlin.random.nextULong

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.tinylog.kotlin.Logger

/**
 * Sorted module specs, one per line, written only when JDK dependency detection runs; if the file
 * is absent, loadFrom leaves both JDK sets in JarInfo null.
 */
private val REQUIRED_JDK_MODULES_CACHE_FILE = "required-jdk-modules.txt"

/**
 * One line per explicit module in the form "moduleName relativePath"; loadFrom splits each line at
 * the first space.
 */
private val MODULAR_JARS_CACHE_FILE = "modular-jars.txt"

/**
 * Callers pass the jars output directory, so extracted libraries land under jars/native/<machine>,
 * which is where JarInfo.libsForMachine looks.
 */
internal fun nativeLibsDir(cacheEntry: Path): Path = cacheEntry.resolve("native")

@MachineScope
class ProcessedJarsTask(
    build: ConveyorBuild,
    val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    internal val appConfig: AppConfig,
    internal val macKeys: MacKeys,
    internal val signingInfoPlistTask: SigningInfoPlistTask,
    private val windowsSigner: WindowsSigner,
    private val machine: Machine
) : CachedBuildTask<ProcessedJarsTask.JarInfo>(build, 13), CanRequireSigningKey {
    // Built on first use, but getCacheKey always calls summarize on it, so the plist task's result
    // must be available before the cache key is computed.
    private val macSigner by lazy { MacSigner(appConfig, macKeys, signingInfoPlistTask.result.toConfig()) }

    // The non-null assertion throws if no JDK was detected; javaVer, javaHome and both command
    // strings depend on this getter.
    private val jdk: JDK
        get() = jdkInputsTask.detectedJDK!!
    private val javaVer: Int
        get() = jdk.javaVersion.feature()
    private val javaHome: Path
        get() = jdk.path
    // Uses the linker JDK's jdeps against the detected JDK's modules, resolving multi-release JARs
    // at the detected feature version (for example 17 gives --multi-release 17). The string is
    // part of this task's cache key and of every per-JAR jdeps cache key, so changing any flag
    // invalidates cached scans.
    internal val jdepsCmd: String
        get() {
            return "'${linkerJDK.result.path}/bin/jdeps' -quiet --multi-release ${javaVer} --list-deps --ignore-missing-deps --system '$javaHome'"
        }
    private val jarCmd: String
        get() = "'${linkerJDK.result.path}/bin/jar'"
    // True only when "detect" is listed and "-detect" is not, so a list holding both turns
    // detection off.
    @get:VisibleForTesting
    val autoDetectJDKDependencies: Boolean
        get() = appConfig.jvm.modules.contains("detect") && "-detect" !in appConfig.jvm.modules

    // Case-sensitive suffix checks; used only when debug info stripping is on, to drop JAR
    // signature files.
    private fun isSignatureFile(entry: ZipArchiveEntry) =
        entry.name.endsWith(".SF") || entry.name.endsWith(".RSA") || entry.name.endsWith(".DSA")


    // A null mac or windows config counts as not signing.
    override val requestingSigningKeyAccess: Boolean
        get() = appConfig.mac?.sign == true || appConfig.windows?.sign == true

    override fun getCacheKey(): String {
            val s = """
        ${if (autoDetectJDKDependencies) "Scan for dependencies using command: $jdepsCmd" else "JDeps scan not requested" }
        
        Stripping debug info: ${appConfig.jvm.stripDebugInfo}
        Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
        
        ## Signing
        
        ### macOS
        
        %s
        
        ### Windows
        
        %s
    """.trimIndent()
            // The two %s slots are filled in order, macOS summary first, then Windows.
            return s.format(macSigner.summarize(), windowsSigner.summarize())
        }

    // Result of the task as read back from a cache entry. The two JDK sets are null when detection
    // didn't run, which is different from empty sets.
    class JarInfo(
        private val cacheEntry: Path,
        val jars: List<Path>,
        val explicitModules: List<ExplicitModule>,
        val requiredJDKModules: Set<String>?,
        val requiredOpenPackages: Set<String>?
    ) : Gettable {
        data class ExplicitModule(val moduleName: String, val path: Path)

        fun libsForMachine(machine: Machine): List<Path> {
            /**
             * For a machine with no extracted libraries, or with extraction turned off, the
             * directory doesn't exist and the list is empty.
             */
            val dir = nativeLibsDir(pathToGet).resolve(machine.toString())
            return if (dir.isDirectory()) dir.listDirectoryEntries() else emptyList()
        }

        /**
         * Both the JAR list and the native library folders are rooted at this jars subdirectory.
         */
        override val pathToGet: Path
            get() {
                return cacheEntry.resolve("jars")
            }
    }

    override fun build(shell: Shell) {
        val inputJars = ArrayList<Path>()
        shell.cd(baseInputs.result) {
            // Only names ending in .jar are taken from the base inputs; other input files are
            // ignored by this task.
            inputJars.addAll(shell.ls(shell.path(".")).filter { it.toString().endsWith(".jar") })
        }

        // Reprocess each input JAR into the jars directory, extracting native libraries when asked to.
        val outputPath = shell.mkdir("jars")
        // Paths are made relative because processJars resolves each one against both the base
        // inputs and the output directory, and it checks that they aren't absolute.
        reprocessAndExtractNatives(jars = inputJars.map { it.relativeTo(baseInputs.result) }, outputPath)

        // Now the altered JARs are in place, find which ones are explicit modules, then run jdeps and infer the
        // JDK modules that are required if asked to.
        val jars: List<Path> = shell.ls(outputPath).filter { it.isRegularFile() }
        // The classification runs on the repacked JARs, so entries removed during repacking, such
        // as extracted natives, are not seen by jar --describe-module.
        val jarClassification: JARClassification = readJARDependencyInfo(jars, jarCmd, shell.progressTracker, javaVer)
        // Sorting by path keeps the file byte-stable across runs. A line might read
        // "org.example.lib jars/lib.jar", with the path relative to the shell's working directory.
        shell.write(MODULAR_JARS_CACHE_FILE, jarClassification.explicitModulePathsAndNames.sortedBy { it.first }.joinToLines {
            "${it.second} ${it.first.relativeTo(shell.path("."))}"
        })

        if (autoDetectJDKDependencies) {
            // Do a jdeps call but ignore all the JARs already identified as explicit modules.
            val toScan = jars - jarClassification.explicitModulePathsAndNames.map { it.first }.toSet()
            // Only JARs not recognized as explicit modules reach jdeps.
            Logger.trace { "JARs to scan with jdeps: ${toScan.joinToString { it.relativeTo(shell.path(".")).toString() }}" }
            val result = jdepsScan(toScan)

            // Explicit modules aren't scanned by jdeps, so add the JDK modules they declare as requirements.
            val dependencyArtifacts = jarClassification.dependencies.values.flatten().toSet()
            // Only requirements on java.* or jdk.* modules are kept; for example, java.sql stays
            // and org.slf4j is dropped as an app module.
            val jdkModules = dependencyArtifacts.filter { it.startsWith("java.") || it.startsWith("jdk.") }
            // Merges plain module names and "module/package" specs from jdeps with the explicit
            // modules' requirements, deduplicated and sorted.
            shell.write(REQUIRED_JDK_MODULES_CACHE_FILE, (result.allRequiredSpecs + jdkModules).toList().sorted().joinToLines())
            shell.mkdir("analysis")
            // Writes one file per JDK module listing the JAR names that need it. This is
            // diagnostic output only; loadFrom doesn't read it.
            result.dependencyMap.forEach { (name, content) ->
                val path = shell.path("analysis/$name.txt")
                Files.write(path, content.toSortedSet())
            }
        }
    }

    // Reconstructs the task result purely from files written by build. An empty jars directory
    // only triggers a one-time warning, and an empty JarInfo is still returned.
    override fun loadFrom(cacheEntry: Path): JarInfo {
        val jars = cacheEntry.resolve("jars")
        val jarList = jars.listDirectoryEntries("*.jar")
        if (jarList.isEmpty()) {
            PrintUtils.warnOnce("There are no JAR files in your inputs. Did you forget to add some?")
        }

        // Each non-blank line is split at its first space, so "com.foo jars/foo.jar" becomes
        // module com.foo with the absolute path <cacheEntry>/jars/foo.jar.
        val moduleJars: List<JarInfo.ExplicitModule> = Files.readAllLines(cacheEntry.resolve(MODULAR_JARS_CACHE_FILE)).filter { it.isNotBlank() }.map {
            val name = it.substringBefore(' ')
            val path = cacheEntry.resolve(it.substringAfter(' ')).absolute()
            JarInfo.ExplicitModule(name, path)
        }

        val requiredModulesFile = cacheEntry.resolve(REQUIRED_JDK_MODULES_CACHE_FILE)
        var requiredJdkModules: Set<String>? = null
        var requiredPackages: Set<String>? = null
        if (requiredModulesFile.exists()) {
            // For example, the lines java.base and java.desktop/sun.awt give the modules
            // {java.base, java.desktop} and the packages {java.desktop/sun.awt}.
            val lines = Files.readAllLines(requiredModulesFile).filter { it.isNotBlank() }
            // The module name is the part of each spec before any slash.
            requiredJdkModules = lines.map { it.substringBefore('/') }.toSortedSet()
            // Specs containing a slash name packages within a module.
            requiredPackages = lines.filter { it.contains('/') }.toSortedSet()
            Logger.debug { "Loaded required JDK modules from $cacheEntry" }
        }
        return JarInfo(cacheEntry, jarList, moduleJars, requiredJdkModules, requiredPackages)
    }

    // allRequiredSpecs is the union of jdeps output lines across all scanned JARs; dependencyMap
    // maps each JDK module name to the names of the JARs that need it.
    private class ScanResult(
        val allRequiredSpecs: Set<String>,
        val dependencyMap: Map<String, Set<String>>
    )

    // Runs jdeps on each JAR, reusing earlier output through the nested cache. A JAR whose scan
    // fails contributes nothing, and the scan continues with the next JAR.
    private fun jdepsScan(toScan: List<Path>): ScanResult {
        Logger.trace { "Scanning with jdeps: ${toScan.joinToString()}" }
        // We compute the RequiredSpecs as the union of all jdeps outputs, and the dependencyMap as the inverse
        // mapping of what we got from jdeps.
        val requiredSpecs = HashSet<String>()
        val dependencyMap = HashMap<String, MutableSet<String>>()
        toScan.forEachWithProgress(progressTracker, "Scanning with jdeps") {
            // Each JAR gets its own shell because the shell changes directory into that JAR's
            // cache folder below.
            Shell.at(Path.of(".")).use { shell ->
                try {
                    // The JAR's content fingerprint, file name and the exact jdeps command form
                    // the nested cache key, so an unchanged JAR reuses its earlier jdeps output.
                    val hash = shell.hash(it, "fingerprint")
                    val key = """
# JDeps for ${it.name}
File hash: $hash
${jdepsCmd}
""".trim()
                    get(key) { dir ->
                        val lines = shell.invoke<List<String>>("$jdepsCmd '$it'")
                        // The file is written only when jdeps printed something; an empty result
                        // leaves no file, which is read below as having no dependencies.
                        if (lines.isNotEmpty()) Files.write(dir.resolve("jdeps"), lines)
                    }.use { jdepsOutputFolder ->
                        shell.cd(jdepsOutputFolder.directory)

                        val jdepsOutputLines = if (shell.exists("jdeps"))
                            shell.path("jdeps").readLines(Charsets.UTF_8).map { line -> line.trim() }.toMutableList()
                        else {
                            // No dependencies is acceptable.
                            mutableListOf()
                        }

                        Logger.trace { "jdeps output for ${it.name}: $jdepsOutputLines" }

                        // dependencyMap is shared across iterations, so updates are made under its
                        // lock.
                        synchronized(dependencyMap) {
                            // An iterator is used so that removed-API lines can be deleted in
                            // place, which also keeps them out of requiredSpecs when they are
                            // added below.
                            val iter = jdepsOutputLines.listIterator()
                            while (iter.hasNext()) {
                                val spec = iter.next()
                                val jdkModule = spec.substringBefore('/')
                                // Dependencies on removed internal APIs are dropped with a warning, as the app may not work.
                                if (jdkModule == "JDK removed internal API") {
                                    PrintUtils.warnOnce("Usage of removed internal API. " +
                                        "Your app may not run correctly. ${it.name} depends on package `${spec.substringAfter('/')}`")
                                    iter.remove()
                                    continue
                                }
                                // LinkedHashSet keeps the order in which JAR names are first seen,
                                // though build sorts each set before writing it.
                                dependencyMap.getOrPut(jdkModule) { LinkedHashSet() }.add(it.name)
                            }
                        }

                        // This runs after the removal loop, so only the surviving specs become
                        // requirements.
                        requiredSpecs.addAll(jdepsOutputLines)
                    }
                } catch (e: SubprocessFailed) {
                    Logger.error(e, "jdeps failure in JAR ${it.name}")
                    // A failure caused by SIGINT is logged but doesn't produce the user warning.
                    if (e.signalName != "SIGINT") {
                        PrintUtils.warnOnce("Couldn't scan ${it.name} with jdeps. Consider removing `detect` from the app.jvm.modules list (it's there by default), or augmenting it with the known dependencies.")
                    }
                }
            }
        }

        return ScanResult(requiredSpecs, dependencyMap)
    }

    // Per JAR, each entry is classified by file name as native for some OS or not. Native entries
    // are extracted to machine folders when extraction is on, and everything else is copied, or
    // rewritten without debug info.
    private fun reprocessAndExtractNatives(
        jars: List<Path>, // Relative path.
        outputPath: Path // Where the processed JARs and native libraries are placed.
    ) {
        processJars(jars, outputPath) { input: ZipFile, output: ZipArchiveOutputStream, jarPath: Path ->
            var anyCompatibleArtifacts = false
            // anyCompatibleArtifacts is set by a native entry for this machine's OS or by any
            // ordinary non-META-INF file; anyArtifacts is set only by natives for other OSes. For
            // example, on Linux a JAR holding only foo.dll and a manifest triggers the warning
            // below.
            var anyArtifacts = false

            // Process the entries in sorted order.
            for (entry in sortZipEntries(input)) {
                safetyChecks(entry)
                val guessedOS = guessOSFromName(entry)
                when (guessedOS) {
                    machine.os -> anyCompatibleArtifacts = true
                    null -> {
                        if (!entry.isDirectory && !entry.name.startsWith("META-INF/"))
                            anyCompatibleArtifacts = true
                    }
                    // Some other OS.
                    else -> anyArtifacts = true
                }
                // With extraction on, native entries are never written to the output JAR, so they
                // survive only if extractToMachineDir copies them. With extraction off, they fall
                // through and are copied like any other entry.
                if (guessedOS != null && appConfig.jvm.extractNativeLibraries) {
                    extractToMachineDir(outputPath, guessedOS, input, entry, jarPath)
                } else if (entry.name == "icudtl.dat" && appConfig.jvm.extractNativeLibraries) {
                    // icudtl.dat is only placed in the native libraries directory for Windows AMD64.
                    val extracted = extract(outputPath, input, entry)
                    // The temp copy is only a staging file for copyToMachineDir and is deleted
                    // right after.
                    copyToMachineDir(outputPath, Machine.WINDOWS_AMD64, extracted, entry.name, jarPath)
                    Files.delete(extracted)
                } else {
                    if (appConfig.jvm.stripDebugInfo) {
                        // Strip debug info from class files if asked to.
                        if (entry.name.endsWith(".class")) {
                            val ze = createCanonicalEntry(entry)
                            input.getInputStream(entry).use { stream ->
                                try {
                                    // SKIP_DEBUG drops debug attributes such as line number and
                                    // local variable tables, and COMPUTE_MAXS makes the writer
                                    // recompute maximum stack and locals.
                                    val reader = ClassReader(stream.readAllBytes())
                                    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
                                    reader.accept(writer, ClassReader.SKIP_DEBUG)
                                    val newBytes = writer.toByteArray()
                                    output.putArchiveEntry(ze)
                                    output.write(newBytes)
                                    output.closeArchiveEntry()
                                    Logger.trace { "Stripped debug info from ${entry.name} in ${jarPath.fileName}" }
                                } catch (e: Exception) {
                                    Logger.error(e, "Error whilst processing ${entry.name}")
                                    PrintUtils.warnOnce("Failed to strip debug info from class files (app.jvm.strip-debug-info = true): ${e.message}")
                                    // On failure the original compressed bytes are copied raw, so
                                    // that class keeps its debug info.
                                    input.getRawInputStream(entry).use { output.addRawArchiveEntry(ze, it) }
                                }
                            }
                            // Skips the verbatim copy below so each class entry is written exactly
                            // once.
                            continue
                        }
                    }

                    // These META-INF entries are dropped whenever stripping is on, even for JARs
                    // that contain no class files.
                    if (appConfig.jvm.stripDebugInfo && entry.name.startsWith("META-INF/")) {
                        if (isSignatureFile(entry) || entry.name == "META-INF/INDEX.LIST") {
                            Logger.debug("Stripping ${entry.name} from ${jarPath.fileName} as it is invalidated by changed class files and debug info stripping is active.")
                            continue
                        }
                    }

                    // Just copy over JAR entries verbatim.
                    val ze = createCanonicalEntry(entry)
                    // A raw copy moves the compressed bytes without inflating them, relying on the
                    // method, CRC and sizes copied by createCanonicalEntry.
                    input.getRawInputStream(entry).use {
                        output.addRawArchiveEntry(ze, it)
                    }
                }
            }

            if (!anyCompatibleArtifacts && anyArtifacts) {
                PrintUtils.warnOnce(jarPath.fileName.toString() + " doesn't seem to contain artifacts for " + machine)
            }
        }
    }

    // Runs on every entry before classification. The thrown UserError aborts the whole repack at
    // the first matching entry in any JAR.
    private fun safetyChecks(entry: ZipArchiveEntry) {
        if (("jniopenblas" in entry.name) && appConfig.jvm.extractNativeLibraries) {
            PrintUtils.warnOnce(
                MimeTypedString.markdown("You appear to be packaging an app that uses JavaCV. It's a good idea to set `app.jvm.extract-native-libraries = false` in your config due to an incompatibility between extraction and the JavaCPP library aliasing mechanism.")
            )
        }
        // The property must be exactly "false"; if it is absent or has any other value, this
        // throws.
        if (("jnidispatch" in entry.name) && appConfig.jvm.extractNativeLibraries && appConfig.jvm.systemProperties["jna.nosys"] != "false") {
            throw UserError("Configuration error. You appear to be packaging an app that uses JNA with `app.jvm.extract-native-libraries = true`, but without `app.jvm.system-properties.jna.nosys = false`. This configuration won't work. Please see the documentation on how to import the shared `extract-native-libraries.conf` file which configures popular libraries for you: https://docs.example/latest/configs/jvm/#library-compatibility-generic")
        }
    }

    // Inspects one extracted native binary to find its target machines and copies it into each
    // machine folder. Early returns mean the entry is dropped from the output altogether.
    private fun extractToMachineDir(
        cacheEntry: Path,
        guessedOS: OperatingSystem,
        sourceZip: ZipFile,
        entry: ZipArchiveEntry,
        jarPath: Path
    ) {
        val extracted = extract(cacheEntry, sourceZip, entry)

        try {

            // glibc is the default and changes only for musl ELF files; the value is used only
            // when building Linux machines below.
            var library: CLibrary = CLibraries.GLIBC
            var elfDetector: ElfDetector? = null
            if (guessedOS == OperatingSystems.Linux) {
                // On Linux, if this is an ELF binary, detect which libc (muslc vs glibc) it requires.
                elfDetector = ElfDetector.forFile(extracted)
                // A .so-named entry that isn't ELF is skipped and, since extraction removed it
                // from the JAR, disappears from the output.
                if (elfDetector == null) {
                    Logger.debug { "${entry.name} isn't a recognized ELF file, skipping" }
                    return
                } else if (elfDetector.unixFlavor == "linux-muslc")
                    library = CLibraries.MUSLC
                else if (elfDetector.unixFlavor != "linux") {
                    Logger.debug { "Skipping ${entry.name} as its flavor is ${elfDetector?.unixFlavor}" }
                    return
                }
            }

            // Find out the CPU architecture/s. This might return more than one for MachOs.
            val cpuArchitectures: Set<CPUArchitecture> = when (guessedOS) {
                // The non-null assertion holds because the Linux branch above returned whenever no
                // detector was found.
                OperatingSystems.Linux -> setOf(elfDetector!!.architecture)
                OperatingSystems.macOS -> cpuArchitecturesFromMachO(extracted)
                OperatingSystems.Windows -> setOf(cpuArchitectureFromPE(extracted))
                else -> {
                    PrintUtils.printWarning("Stripping ${entry.name} from JAR because the format isn't recognized.")
                    return
                }
            }

            // Bails out only when the single detected architecture is UNKNOWN; a Mach-O set with
            // several architectures proceeds. The warning is shown for non-Linux files, while
            // Linux files are only logged.
            if (cpuArchitectures.singleOrNull() == CPUArchitectures.UNKNOWN) {
                val msg = "${entry.name}: Unrecognized CPU architecture"
                if (guessedOS != OperatingSystems.Linux)
                    PrintUtils.warnOnce(msg)
                else
                    Logger.debug { msg }
                return
            }

            for (architecture in cpuArchitectures) {
                // Linux machines also carry the libc. A universal Mach-O with two architectures is
                // copied into both macOS machine folders.
                val machineWithArch: Machine = if (guessedOS == OperatingSystems.Linux) LinuxMachine.of(architecture, library) else Machine.of(guessedOS, architecture)
                Logger.debug { "${entry.name} is for $machineWithArch" }
                copyToMachineDir(cacheEntry, machineWithArch, extracted, entry.name, jarPath)
            }
        } finally {
            // Runs on every exit path, including the early returns, so no temp file remains in the
            // output directory.
            Files.deleteIfExists(extracted)
        }
    }

    // The random prefix keeps parallel JAR workers from clashing when they extract entries with
    // the same file name.
    private fun extract(cacheEntry: Path, sourceZip: ZipFile, entry: ZipArchiveEntry): Path {
        // Extract to a temp file so it can be inspected and copied to the machine directories.
        val rand = Random.nextULong().toString()
        // Only the last path component of the entry is kept, so a/b/libx.so is staged as
        // tmp-<random>-libx.so.
        val entryPath = Paths.get(entry.name)
        val extracted = cacheEntry.resolve("tmp-$rand-${entryPath.fileName}")
        Files.newOutputStream(extracted).use { outputStream ->
            sourceZip.getInputStream(entry).use {
                it.transferTo(outputStream)
            }
        }
        return extracted
    }

    // Copies extracted artifacts into their final places.
    private fun copyToMachineDir(
        cacheEntry: Path,
        machineWithArch: Machine,
        file: Path,
        name: String,
        jarPath: Path
    ) {
        // The folder name comes from the machine's toString, which must match what
        // JarInfo.libsForMachine resolves.
        val machineDir = nativeLibsDir(cacheEntry).resolve(machineWithArch.toString())
        machineDir.createDirectories()
        // Use only the filename. Because it might be in a subfolder in the ZIP.
        val outName = name.split('/').last()
        val out = machineDir.resolve(outName)
        // Don't copy again if there's already a file there.
        synchronized(nativesToSourceJars) {
            if (!out.exists()) {
                Files.copy(file, out)
                // The key is the path relative to the jars directory, such as
                // native/<machine>/libfoo.so, and the value is "<jar path>/<entry name>".
                nativesToSourceJars[out.relativeTo(cacheEntry).toString()] = "$jarPath/$name"
                return
            }
            // Now check that the existing library has the same contents as the one we just extracted.
            // This is only done for the machines the app is built for.
            if (machineWithArch in appConfig.machines) {
                val existingJar = nativesToSourceJars[out.relativeTo(cacheEntry).toString()]
                Shell.at(machineDir).use { shell ->
                    val hash1 = shell.hash(out, "fingerprint")
                    val hash2 = shell.hash(file, "fingerprint")
                    // The existing file is kept in either case; a mismatch only produces a
                    // warning.
                    if (hash1 != hash2) {
                        PrintUtils.warnOnce("Conflicting native libraries. $name in ${jarPath.fileName} for $machineWithArch has a different version in $existingJar. Consider removing one of them.")
                        Logger.warn("Conflict was in $machineDir")
                    }
                }
            }
        }
    }

    // Maps each extracted library's relative path to the JAR entry it first came from, so later
    // conflicts can name that source.
    private val nativesToSourceJars = mutableMapOf<String, String>()

    private fun guessOSFromName(entry: ZipArchiveEntry): OperatingSystem? {
        // Matching is case-insensitive and based on the name only. "Lib/X.DLL" gives Windows,
        // "libz.so.1.2" gives Linux through the ".so." check, and "foo.sox" gives null.
        val lowerCaseName = entry.name.lowercase()
        return if (lowerCaseName.endsWith(".dll"))
            OperatingSystems.Windows
        else if (lowerCaseName.endsWith(".dylib") || lowerCaseName.endsWith(".jnilib"))
            OperatingSystems.macOS
        else if (lowerCaseName.contains(".so.") || lowerCaseName.endsWith(".so")) {
            OperatingSystems.Linux
        } else null
    }

    // Normalizes timestamps and permissions so the output doesn't depend on how the input JAR was made.
    private fun createCanonicalEntry(entry: ZipArchiveEntry): ZipArchiveEntry {
        // Copying method, sizes and CRC from the source entry lets raw copies be written without
        // recompression.
        val e = ZipArchiveEntry(entry.name)
        e.setLastModifiedTime(FileTime.fromMillis(0))
        e.setCreationTime(FileTime.fromMillis(0))
        // Regular file, readable by everyone and writable by the owner.
        e.unixMode = 0b1000_000_110_100_100
        if (entry.isUnixSymlink) {
            // Turn on the symlink bits.
            e.unixMode = e.unixMode or 0xA000
        } else {
            // Mark as a regular file in the Unix mode bits of the external attributes.
            e.externalAttributes = e.externalAttributes or (0x80000000L)
        }
        // The source entry's compression method is kept.
        e.method = entry.method
        e.size = entry.size
        e.compressedSize = entry.compressedSize
        e.crc = entry.crc
        return e
    }

    // Repacks the JARs in parallel, writing each to the same relative path under cacheEntry and
    // handing an open input ZipFile and output stream to process.
    private fun processJars(
        jars: List<Path>, // Relative paths.
        cacheEntry: Path,
        process: (ZipFile, ZipArchiveOutputStream, Path) -> Unit
    ) {
        // Signed copies of the input JARs are placed here temporarily.
        val signed = cacheEntry.resolve("signed")
        signed.createDirectories()
        jars.parallelForEachWithProgress(progressTracker, "Repacking JARs") { jar ->
            check(!jar.isAbsolute)
            // A duplicate relative path would trip the existence check below, since two workers
            // would target the same output file.
            Logger.trace { "Repacking $jar" }
            val destJar = cacheEntry.resolve(jar)
            check(!destJar.exists())
            destJar.parent.createDirectories()

            val signedJar = signed.resolve(jar)
            // When extraction is off, a copy of the input is signed before repacking; when
            // extraction is on, the input is read as it is.
            val storedJar: Path = if (appConfig.jvm.extractNativeLibraries) {
                // Read the input JAR directly.
                baseInputs.result.resolve(jar)
            } else {
                // Sign the contents of a copy of the input JAR, then process that copy.
                check(!signedJar.exists())
                signedJar.parent.createDirectories()
                Files.copy(baseInputs.result.resolve(jar), signedJar)
                // macOS signing runs before Windows signing on the same copy.
                macSigner.signJarContents(signedJar, progressTracker)
                windowsSigner.signJarContents(signedJar, progressTracker)
                signedJar
            }

            // Read the ZIP through a byte channel.
            ZipArchiveOutputStream(destJar).use { os ->
                Files.newByteChannel(storedJar).use { bc ->
                    ZipFile(bc).use { zf ->
                        process(zf, os, jar)
                    }
                }
            }

            // Don't keep the signed JAR around in the cache, we don't need it after this point.
            Files.deleteIfExists(signedJar)
        }

        // Remove any leftover defaultgui file so the directory can be deleted.
        val dgui = signed.resolve("defaultgui")
        Files.deleteIfExists(dgui)
        // Files.delete throws if the directory still has entries, so it must be empty by this
        // point.
        Files.delete(signed)
    }

    // The order comes from sortZipEntryOrder, so repacked JARs list their entries in a fixed
    // order.
    private fun sortZipEntries(sourceZip: ZipFile): List<ZipArchiveEntry> {
        // Sort the entries so the output order doesn't depend on the order in the input ZIP.
        return Collections.list(sourceZip.entries).sortedWith { first, second -> sortZipEntryOrder(first, second) }
    }

    // Finds which JARs are explicit modules and which modules they require.
    private fun readJARDependencyInfo(jars: List<Path>, withJarCmd: String, progress: Progress.Consumer, releaseVer: Int): JARClassification {
        // A concurrent map lets the scan record output safely. The iteration below follows the
        // map's order rather than the input order, which is why build sorts the module list before
        // writing it.
        val jarInfo = ConcurrentHashMap<Path, List<String>>()

        jars.forEachWithProgress(progress, "Scanning JARs") { jar ->
            val output = Shell.at(Path.of(".")).use {
                // --release selects the versioned entries of a multi-release JAR for the given
                // feature version.
                val cmd = "$withJarCmd --describe-module -f '$jar' --release $releaseVer"
                it.invoke<List<String>>(cmd)
            }
            Logger.trace { output.joinToString("\n") }
            jarInfo[jar] = output
        }

        val explicitModulePathsAndNames: MutableList<Pair<Path, String>> = mutableListOf()
        val dependencies: MutableMap<Path, MutableSet<String>> = LinkedHashMap()

        for ((jar, output) in jarInfo) {
            // A line containing the JAR's URL marks an explicit module.
            val explicitModuleLine = output.find { " jar:file:" in it }
            if (explicitModuleLine != null) {
                // Extract the unqualified module name. Module names can have version numbers after them,
                // use @ to denote qualification.
                val unqualifiedModuleName = explicitModuleLine.substringBefore(" ").substringBefore('@')
                Logger.trace { "$jar is the explicit module $unqualifiedModuleName" }
                explicitModulePathsAndNames.add(Pair(jar, unqualifiedModuleName))
                for (line in output) {
                    if (line.startsWith("requires ")) {
                        // The second word is the spec, so "requires java.logging" gives
                        // java.logging and "requires java.base mandated" gives java.base.
                        val spec = line.split(" ")[1]
                        dependencies.getOrPut(jar) { HashSet() }.add(spec)
                    }
                }
            }
        }

        // Only explicit modules appear in either collection; other JARs are left for the jdeps
        // scan.
        return JARClassification(explicitModulePathsAndNames, dependencies)
    }
}
