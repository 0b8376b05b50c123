/*
 * Holds the SSLEsignerView type that OptionalSslEsignerLazy passes to ConfigReaders.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalSslEsignerLazyType : TypeHolder<SigningKeyConfig.SSLEsignerView, Type>()
