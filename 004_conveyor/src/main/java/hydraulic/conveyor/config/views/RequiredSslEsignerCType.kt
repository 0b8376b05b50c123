/*
 * Holds the String type used for the required read in RequiredSslEsignerC.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class RequiredSslEsignerCType : TypeHolder<String, Type>()
