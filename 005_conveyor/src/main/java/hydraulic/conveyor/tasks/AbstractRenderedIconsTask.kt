/*
 * Fills the shell's directory with icon files prefixed "icon" and later loads them as Icon values.
 * The source is chosen from the fetched icon inputs. Any raster file (bmp, gif, png, tif or tiff,
 * matched case-insensitively) means all inputs are resampled. Failing that, exactly one SVG is
 * rendered to PNGs. With no SVG either, a default icon is generated from the configured label and
 * gradient.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.BaseFlags
import hydraulic.conveyor.tools.icon.IconGenApplication
import hydraulic.conveyor.tools.icon.ResampleCommand
import hydraulic.conveyor.tools.icon.Svg2PngCommand
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import kotlin.io.path.listDirectoryEntries

import org.tinylog.Logger

/** Superclass for the resolution of icons. */
abstract class AbstractRenderedIconsTask(
    build: ConveyorBuild, private val style: IconStyle, appConfig: AppConfig, private val configSection: String
) : CachedTreeTask(build, 4) {

    private val fetchIconsTask = FetchIconsTask(build, appConfig, configSection)
    private val supportedExtensions = arrayOf(".bmp", ".gif", ".png", ".tif", ".tiff")

    override fun getCacheKey() = "Icon style: $style"

    override fun build(shell: Shell) {
        val list = fetchIconsTask.result.listDirectoryEntries()

        // Raster files win over SVG: a folder holding both logo.png and logo.svg takes the
        // resample path, and the SVG is not used.
        if (list.any { path -> supportedExtensions.any { path.toString().lowercase().endsWith(it) } })
            ResampleCommand().apply {
                imageSource = fetchIconsTask.result
                prefix = "${shell.dir()}/icon"
                parent = IconGenApplication().trackProgressWith(shell.progressTracker)
            }.call()
        else {
            val svgs = list.filter { it.toString().lowercase().endsWith(".svg") }
            if (svgs.isNotEmpty()) {
                // Two or more SVGs with no raster file raise a UserError that lists their file
                // names.
                UserError.verify(
                    svgs.size == 1,
                    "Ambiguous icon definition. Please provide a single SVG, found [${
                        svgs.joinToString(
                            ", "
                        ) { it.fileName.toString() }
                    }]"
                )

                Logger.info {
                    "Generating PNG icon files from SVG file."
                }
                Svg2PngCommand().also {
                    it.path = svgs.single()
                    it.prefix = "${shell.dir()}/icon"
                }.call()

                // The source SVG is kept beside the rendered PNGs as icon.svg.
                shell.cp(svgs.single(), shell.div(shell.dir(), "icon.svg"))
            } else {
                // Warns only when inputs were configured but matched nothing; an absent key falls
                // back to the generated icon silently.
                if (fetchIconsTask.iconDefinition.inputs != null)
                    PrintUtils.warnOnce("Your app.$configSection.icons key did not select any icon files. Falling back to a generated icon.")

                IconGenApplication().trackProgressWith(shell.progressTracker).also { iconGen ->
                    val baseFlags = BaseFlags().also {
                        it.gradient = fetchIconsTask.iconDefinition.generationOptions.gradient
                    }

                    // Keeps at most the first two characters, so label "Hello" gives "He" and a
                    // one-character label stays as it is.
                    val iconText = fetchIconsTask.iconDefinition.generationOptions.label.take(2)
                    Logger.info {
                        "Generating default icon with character(s) '$iconText' on a background with gradient ${
                            baseFlags.gradient
                                ?: "<none>"
                        }"
                    }
                    iconGen.generate(iconText, shell.dir(), style.option, baseFlags)
                }
            }
        }
    }

    /**
     * Computed from the task's result on first access and then kept, so later changes to the
     * directory are not seen.
     */
    val resolved: List<Icon> by lazy { Icon.loadFrom(result) }
}
