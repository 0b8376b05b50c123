/*
 * Holds the AWSView type argument that OptionalAwsLazy hands to ConfigReaders.read.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalAwsLazyType : TypeHolder<SigningKeyConfig.AWSView, Type>()
