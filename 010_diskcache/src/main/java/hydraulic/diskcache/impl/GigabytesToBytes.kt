/*
 * Converts a picocli option value in gigabytes, fractions allowed, to bytes, rejecting
 * non-positive numbers.
 */
package hydraulic.diskcache.impl

import picocli.CommandLine

class GigabytesToBytes : CommandLine.ITypeConverter<Long> {
    override fun convert(arg: String): Long {
        val gigabytes = arg.toDouble().also { require(it > 0) }
        // Uses 1024-based units, so 1.5 becomes 1610612736; any fractional byte is truncated.
        return (gigabytes * 1024 * 1024 * 1024).toLong()
    }
}
