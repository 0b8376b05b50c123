/*
 * Holds the SSLEsignerView type used for the eager read in OptionalSslEsigner.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalSslEsignerType : TypeHolder<SigningKeyConfig.SSLEsignerView, Type>()
