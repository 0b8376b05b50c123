package hydraulic.factory.builds

/** Something whose state a build records (e.g. in cache keys) as a short text. */
interface Summarizable {
    /**
     * Defaults to toString, so changing toString also changes any summary, and any cache key,
     * built from it.
     */
    fun summarize(): String = toString()
}
