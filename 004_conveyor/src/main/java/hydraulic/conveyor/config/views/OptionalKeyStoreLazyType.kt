/*
 * Holds the KeyStoreOrHSMDriver type that OptionalKeyStoreLazy passes to ConfigReaders.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalKeyStoreLazyType : TypeHolder<SigningKeyConfig.KeyStoreOrHSMDriver, Type>()
