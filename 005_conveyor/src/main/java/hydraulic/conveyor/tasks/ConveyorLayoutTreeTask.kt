/*
 * Changes how a layout tree task reacts to a missing input, depending on the app's compatibility
 * level.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.utils.error.ExtendedNoSuchFileException

import java.nio.file.Path

abstract class ConveyorLayoutTreeTask(conveyorBuild: ConveyorBuild, version: Int = 1) : AbstractLayoutTreeTask(conveyorBuild, version) {
  /**
   * From level 9 the superclass decides, using the optional flag. Below 9, every missing input,
   * optional or not, only produces a warning through warnOnce, and the method returns without
   * throwing.
   */
  private val supportOptionalInputs = conveyorBuild.appConfig.compatibilityLevel >= 9

  override fun handleMissingInput(src: Path, optional: Boolean) {
    if (supportOptionalInputs) {
      super.handleMissingInput(src, optional)
    } else {
      // The exception is built only to read its closest-name suggestion and is never thrown.
      val mostSimilarFileName = ExtendedNoSuchFileException(src, null).mostSimilarFileName
      PrintUtils.warnOnce("Input doesn't exist or isn't readable: " + src + (if (mostSimilarFileName != null) "\nDid you mean: $mostSimilarFileName" else ""))
    }
  }
}
