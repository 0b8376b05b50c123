/*
 * Holds the KeyStoreOrHSMDriver type used for the eager read in OptionalKeyStore.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalKeyStoreType : TypeHolder<SigningKeyConfig.KeyStoreOrHSMDriver, Type>()
