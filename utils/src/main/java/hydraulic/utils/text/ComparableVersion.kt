package hydraulic.utils.text

/**
 * A version number that orders as people expect: numeric parts compare as numbers, so "10.15" is
 * above "10.9", and trailing zero parts don't count, so "11" equals "11.0". Parts that aren't
 * numbers compare as text and rank below numbers.
 */
class ComparableVersion(val version: String) : Comparable<ComparableVersion> {
    private val parts: List<String> = version.trim().split('.', '-', '_').map { it.lowercase() }.dropLastWhile { it.toLongOrNull() == 0L }

    override fun compareTo(other: ComparableVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrNull(i)
            val b = other.parts.getOrNull(i)
            if (a == b) continue
            if (a == null) return if (b!!.toLongOrNull() != null) -1 else 1
            if (b == null) return if (a.toLongOrNull() != null) 1 else -1
            val na = a.toLongOrNull()
            val nb = b.toLongOrNull()
            val c = when {
                na != null && nb != null -> na.compareTo(nb)
                na != null -> 1
                nb != null -> -1
                else -> a.compareTo(b)
            }
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?) = other is ComparableVersion && compareTo(other) == 0
    override fun hashCode() = parts.hashCode()
    override fun toString() = version
}
