/*
 * Fixes TypeHolder's two type arguments to String and Type, adding nothing.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class RequiredSslEsignerAType : TypeHolder<String, Type>()
