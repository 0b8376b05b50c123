/*
 * Holds the same AWSView type argument as OptionalAwsLazyType, via TypeHolder.
 */
package hydraulic.conveyor.config.views

import hydraulic.kotlin.utils.TypeHolder
import java.lang.reflect.Type

internal class OptionalAwsType : TypeHolder<SigningKeyConfig.AWSView, Type>()
