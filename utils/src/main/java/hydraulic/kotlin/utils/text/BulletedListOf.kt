package hydraulic.kotlin.utils.text

/** One "• item" line per element of [items]. */
fun bulletedList(items: Iterable<*>): String = items.bulletedList()
