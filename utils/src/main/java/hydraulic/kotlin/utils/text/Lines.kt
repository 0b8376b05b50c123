package hydraulic.kotlin.utils.text

/** Joins the elements one per line, with no trailing newline unless [postfix] gives one. */
fun <T> Iterable<T>.joinToLines(separator: String = "\n", postfix: String = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, postfix = postfix, transform = transform)

/** Joins the elements one per line, with no trailing newline unless [postfix] gives one. */
fun <T> Sequence<T>.joinToLines(separator: String = "\n", postfix: String = "", transform: ((T) -> CharSequence)? = null): String =
    joinToString(separator, postfix = postfix, transform = transform)
