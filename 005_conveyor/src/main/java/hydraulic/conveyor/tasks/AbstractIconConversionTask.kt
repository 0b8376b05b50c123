/*
 * Packs the icons resolved by a rendered-icons task into one file named after the app's long
 * filesystem name plus the given extension. The cache key lists each resolved icon, so a different
 * icon set changes the key. Build opens a buffered stream in the shell's directory and passes it
 * to the subclass's convert, and result points at that same file inside the task's tree.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell

import java.io.OutputStream
import java.nio.file.Path

import kotlin.io.path.div
import kotlin.io.path.outputStream

/** Superclass for building icon files in certain formats. */
abstract class AbstractIconConversionTask(
    build: ConveyorBuild,
    appConfig: AppConfig,
    extension: String,
    version: Int,
    private val renderedIcons: AbstractRenderedIconsTask
) : CachedTreeTask(build, version) {

    /**
     * For example, longFsname "my-app" with extension "ico" gives "my-app.ico".
     */
    private val outputFileName: String = "${appConfig.longFsname}.$extension"

    override fun getCacheKey(): String {
        return "Converting icons to $outputFileName\n\n" + bulletedList(resolved)
    }

    override fun build(shell: Shell) {
        // Fails with IllegalStateException when no icons were resolved.
        check(resolved.isNotEmpty())
        val path = shell.dir() / outputFileName
        path.outputStream().buffered().use { outputStream ->
            convert(outputStream, resolved)
        }
    }

    protected abstract fun convert(resultFile: OutputStream, icons: List<Icon>)

    override val result: Path
        get() = super.result / outputFileName

    val resolved: List<Icon>
        get() = renderedIcons.resolved
}
