package hydraulic.kotlin.utils.text

/** One "• item" line per element. */
fun <T> Iterable<T>.bulletedList(transform: ((T) -> CharSequence)? = null): String =
    joinToString("\n") { "• " + (transform?.invoke(it) ?: it.toString()) }
