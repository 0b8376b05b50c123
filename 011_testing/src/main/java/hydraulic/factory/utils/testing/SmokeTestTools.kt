/*
 * Runs a smoke-test build of a build-system application by reflectively calling its static test
 * entry point with generated command-line arguments. It then copies the produced artifact into an
 * "unpacked" directory, expanding ZIP, MSIX and .deb files, and compares a rendered tree listing
 * of that directory with a golden text file. Every build from one instance shares the same
 * per-application data, cache and conf directories. buildAndCheck chains build, then
 * buildAndCopyOut, then checkTree and assertGoldenTree, while resource locates both config and
 * golden files.
 */
package hydraulic.factory.utils.testing

import dev.hydraulic.types.machines.Machine
import hydraulic.factory.builds.Build
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.kotlin.utils.text.toUNIXLineEndings
import hydraulic.shell.Shell
import hydraulic.utils.os.CurrentOperatingSystem
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.pathString
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.reflect.full.isSuperclassOf
import org.tinylog.kotlin.Logger

/**
 * appUnderTest must declare a public static test(Array<String>) method returning a
 * BuildSystemApplication; a null testDirectory falls back to the "testDirectory" system property.
 */
class SmokeTestTools <out T : BuildSystemApplication>(private val appUnderTest: Class<out T?>, testDirectory: Path? = null) {
    /**
     * Created eagerly in the constructor, as a subdirectory named after the application's simple
     * class name; construction throws if neither a directory nor the property is given.
     */
    private val testDirectory = Files.createDirectories((testDirectory ?: Paths.get(getTestDirectoryProperty())).resolve(appUnderTest.simpleName))
    /**
     * The directory name contains spaces, so every data, cache and conf path passed to the
     * application contains them too.
     */
    private val dataDirectory = this.testDirectory / "path with spaces/data"
    private val cacheDirectory = this.testDirectory / "path with spaces/cache"
    private val confDirectory = this.testDirectory / "path with spaces/conf"

    private fun getTestDirectoryProperty(): String {
        return System.getProperty("testDirectory") ?: error("No testDirectory system property set")
    }

    /**
     * Defaults to POSIX annotation, unlike checkTree, which defaults to NONE when called directly.
     */
    @JvmOverloads
    fun buildAndCheck(
        fileNameBase: String,
        output: Path,
        task: String,
        machine: Machine? = null,
        extraConfigKeys: Map<String, String> = mapOf(),
        extraFlags: List<String> = listOf(),
        goldenFile: String = "$fileNameBase.golden.txt",
        treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.POSIX,
    ): Path {
        val path = buildAndCopyOut(fileNameBase, output, task, machine, extraConfigKeys, extraFlags)
        checkTree(fileNameBase, path, goldenFile, treeAnnotator)
        return path
    }

    fun checkTree(
        fileNameBase: String,
        path: Path,
        goldenFile: String = "$fileNameBase.golden.txt",
        treeAnnotator: GoldenTreeAnnotate = GoldenTreeAnnotate.NONE,
    ) {
        assertGoldenTree(resource(goldenFile), path, fileNameBase, treeAnnotator)
    }

    private fun buildAndCopyOut(
        fileNameBase: String,
        outputDirectory: Path,
        task: String,
        machine: Machine?,
        extraConfigKeys: Map<String, String>,
        extraFlags: List<String>): Path {

        val (obj, _, buildTask) = build<Any>(fileNameBase, task, outputDirectory, machine, extraConfigKeys, extraFlags)
        // Order matters: a result that is a regular file wins, then a Gettable result, then a
        // Gettable task; a result Path that is a directory falls through to the later cases.
        val path = when {
            obj is Path && obj.isRegularFile() -> obj
            obj is Gettable -> obj.pathToGet
            buildTask is Gettable -> buildTask.pathToGet
            else -> error("Attempt to build and copy out a task that doesn't return a path or gettable: $buildTask")
        }
        val fileName = path.fileName.toString()
        // The shell is closed by use, and the value of the cd block, the unpacked directory, is
        // what this method returns.
        Shell.at(outputDirectory).use { shell ->
            return shell.cd("unpacked") {
                // copy out the generated file. If it's a ZIP/MSIX archive, unzip it. If it's a .deb, unpack its
                // data and control archives.
                when {
                    fileName.endsWith(".zip") || fileName.endsWith(".msix") -> {
                        // Windows uses the shell's own extraction; elsewhere the unzip command
                        // runs with its output sent to the debug log.
                        if (CurrentOperatingSystem.isRunningOnWindows())
                            shell.extract(path, ".")
                        else
                            shell.invoke<Unit>("unzip '$path' >log:debug")
                    }
                    fileName.endsWith(".deb") -> {
                        // A .deb unpacks into a subdirectory named after the file without its
                        // suffix; single() throws unless exactly one data.tar* and one
                        // control.tar* member exist.
                        val debDir = shell.cd(fileName.removeSuffix(".deb")) {
                            shell.extract(path)
                            val dataTar = shell.ls("data.tar*").single()
                            shell.extract(dataTar, "data")
                            shell.chmod("data", "", "rwxr-xr-x", false)
                            val controlTar = shell.ls("control.tar*").single()
                            shell.extract(controlTar, "control")
                            shell.chmod("control", "", "rwxr-xr-x", false)
                            shell.dir()
                        }
                        shell.chmod(debDir, "", "rwxr-xr-x", false)
                    }
                    else -> shell.cp(path, shell.dir())
                }
                shell.dir()
            }
        }
    }

    fun <T> build(
        fileNameBase: String,
        task: String,
        outputDir: Path,
        machine: Machine?,
        extraConfigKeys: Map<String, String> = mapOf(),
        extraFlags: List<String> = listOf(),
    ): BuildResult<T> {
        // Unset gives no flag, "true" gives --rerun, and any other value such as "all" gives
        // --rerun=all.
        val rerunVar = System.getProperty("hydraulic.conveyor.smoketests.rerun")
        val rerunFlag = when (rerunVar) {
            null -> null
            "true" -> "--rerun"
            else -> "--rerun=$rerunVar"
        }
        Logger.info {
            ">>> START BUILD OF $task from $fileNameBase for ${machine ?: "all supported machines"}   (cache: ${rerunFlag ?: "normal"})"
        }
        val startTime = System.currentTimeMillis()
        cacheDirectory.createDirectories()
        dataDirectory.createDirectories()
        confDirectory.createDirectories()
        // Global options and config keys come before "-f" and extraFlags, then the make command,
        // its optional rerun flag and output directory, with the task name last; a machine adds
        // -Kapp.machines=<machine> first.
        val args = ArrayList<String>()
        if (machine != null)
            args += "-Kapp.machines=$machine"
        args += "--data-dir"
        args += dataDirectory.toString()
        args += "--cache-dir"
        args += cacheDirectory.toString()
        args += "--conf-dir"
        args += confDirectory.toString()
        args += "--shutdown-timeout"
        args += "PT60S"
        for ((key, value) in extraConfigKeys)
            args.add("-K$key=$value")
        args += "-f"
        args += resource("$fileNameBase.conf").toAbsolutePath().toString()
        args += extraFlags
        args += "make"
        if (rerunFlag != null)
            args += rerunFlag
        args += "--output-dir"
        args += outputDir.toString()
        args += task
        // Invoke the static test() entry point of the application under test via reflection.
        val testEntryPoint = appUnderTest.getMethod("test", Array<String>::class.java)
        // getMethod already throws if no public test(String[]) exists; this check rejects an
        // instance method, which could not be invoked with a null receiver.
        check(Modifier.isStatic(testEntryPoint.modifiers)) { "test method of $appUnderTest isn't static." }
        // Unwrap exceptions thrown by the entry point so that the original cause propagates.
        val application = try {
            // Throws ClassCastException if the entry point returns something other than a
            // BuildSystemApplication.
            testEntryPoint.invoke(null, args.toTypedArray()) as BuildSystemApplication
        } catch (exception: Throwable) {
            // Reflection wraps anything the entry point throws in InvocationTargetException, so
            // its cause is rethrown to give tests the application's own failure.
            if (InvocationTargetException::class.isSuperclassOf(exception::class))
                throw exception.cause ?: exception
            throw exception
        }
        val duration = System.currentTimeMillis() - startTime
        Logger.info { "<<< BUILD FINISHED OF $task from $fileNameBase in $duration ms" }
        // Only tasks implementing BuildTaskWithResult yield a result; the cast is unchecked, so a
        // wrong T only fails where the caller uses obj.
        val buildTask = application.build.taskByName(task)
        return BuildResult(
            if (buildTask is BuildTaskWithResult<*>) {
                @Suppress("UNCHECKED_CAST")
                buildTask.result as T?
            } else null,
            application.build,
            buildTask
        )
    }

    private fun assertGoldenTree(goldenTreeFile: Path, base: Path, name: String, annotateMode: GoldenTreeAnnotate) {
        // The golden text is trimmed and its backslashes become forward slashes, while the actual
        // tree only gets UNIX line endings and trimming, so backslashes in actual output still
        // cause a mismatch.
        val expectation = goldenTreeFile.readText().trimIndent().trim().replace('\\', '/')
        check(base.isDirectory())
        // Lest someone writes a test that calls assertGoldenTree() without actually generating anything ...
        if (base.listDirectoryEntries().isEmpty())
            throw Exception("No files were generated to compare to golden tree.")
        // The shell is rooted at the working directory, so the "<name>.actual.txt" file written on
        // mismatch lands there.
        Shell.at(Path.of(".")).use { shell ->
            // Normalize permissions of the generated tree before comparing it.
            shell.chmod(base, "", "rwxr-xr-x", false)
            val annotator = when (annotateMode) {
                GoldenTreeAnnotate.NONE -> shell.annotateWithNothing()
                GoldenTreeAnnotate.POSIX -> CustomPosixTreeAnnotator(shell.annotateWithPosix())
                GoldenTreeAnnotate.FINGERPRINT -> shell.annotateWithFingerprints()
                GoldenTreeAnnotate.METADATA -> shell.annotateWithMetadata()
            }
            val actual = shell.tree(base, annotator = annotator).toUNIXLineEndings().trim().toString()
            // On mismatch the actual tree is saved and its diff against the golden file is
            // embedded in the AssertionError.
            if (expectation != actual) {
                val actualOutput = shell.write("$name.actual.txt", actual)
                val treeDiff = shell.diff(goldenTreeFile, actualOutput)
                throw AssertionError("""
                    |Actual tree did not match golden tree.
                    |
                    |$treeDiff
                    """.trimMargin())
            }
            Logger.info { "Success. Tree output matches golden master." }
        }
    }

    // Get a resource from the current directory, with a fallback to a classpath lookup.
    fun resource(res: String): Path {
        // Try to use a local file relative to the working directory first.
        val localFile = Paths.get(res)
        // A relative name resolves against the JVM working directory before the classpath is
        // tried.
        if (localFile.exists())
            return localFile
        // If that doesn't exist, fall back to a classpath based lookup.
        val name = if (res.startsWith('/')) res else "/$res"
        return Paths.get((javaClass.getResource(name) ?: error("Resource not found: $res")).toURI())
    }

    /**
     * obj is null whenever the named task does not implement BuildTaskWithResult.
     */
    data class BuildResult<T>(val obj: T?, val build: Build, val task: BuildTask)

    enum class GoldenTreeAnnotate {
        NONE,
        POSIX,
        FINGERPRINT,
        METADATA,
    }

    /**
     * Symbolic links are shown as their target, with a leading "c:" drive prefix (any case)
     * removed and backslashes turned into slashes; for example "C:\app\bin" becomes "\app\bin" and
     * then "/app/bin", so a golden file can match both Windows and POSIX runs. Every other path
     * goes to the wrapped annotator.
     */
    private class CustomPosixTreeAnnotator(private val delegate: Shell.TreeAnnotator) : Shell.TreeAnnotator {
        override fun annotate(path: Path): String? {
            return if (path.isSymbolicLink()) {
                val target = path.readSymbolicLink().pathString
                (if (target.lowercase().startsWith("c:\\")) target.drop(2) else target).replace('\\', '/')
            } else {
                delegate.annotate(path)
            }
        }
    }
}
