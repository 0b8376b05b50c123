package hydraulic.kotlin.utils.text

/** Ways of writing a multi-word identifier. */
enum class CasingStyle(private val pattern: Regex) {
    /**
     * Order matters, because toCasingStyle picks the first style that matches. "foo" matches kebab
     * before snake and "Foo" matches Pascal before title case, and either choice splits the same.
     */
    KEBAB_CASE(Regex("[a-z0-9]+(-[a-z0-9]+)*")),
    SNAKE_CASE(Regex("[a-z0-9]+(_[a-z0-9]+)*")),
    /**
     * At least one capital is required, so "foo" is not camel case.
     */
    CAMEL_CASE(Regex("[a-z][a-z0-9]*([A-Z][A-Za-z0-9]*)+")),
    PASCAL_CASE(Regex("[A-Z][A-Za-z0-9]*")),
    NATURAL_TITLE_CASE(Regex("[A-Z][A-Za-z0-9]*( [A-Z0-9][A-Za-z0-9]*)*"));

    /** Whether [s] is written in this style. */
    fun match(s: String): Boolean = pattern.matches(s)

    internal fun split(s: String): List<String> = when (this) {
        KEBAB_CASE -> s.split('-')
        SNAKE_CASE -> s.split('_')
        NATURAL_TITLE_CASE -> s.split(' ')
        // A run of capitals is one word: "HTTPServer" is "HTTP" and "Server".
        CAMEL_CASE, PASCAL_CASE -> s.split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])"))
    }

    internal fun join(words: List<String>): String {
        fun cap(w: String) = w.replaceFirstChar { it.uppercaseChar() }
        return when (this) {
            KEBAB_CASE -> words.joinToString("-") { it.lowercase() }
            SNAKE_CASE -> words.joinToString("_") { it.lowercase() }
            // Only the first word is lower-cased whole, and later words keep their inner capitals.
            // "HTTPServer" goes to kebab as "http-server", and that comes back to Pascal as
            // "HttpServer".
            CAMEL_CASE -> words.mapIndexed { i, w -> if (i == 0) w.lowercase() else cap(w) }.joinToString("")
            PASCAL_CASE -> words.joinToString("") { cap(it) }
            NATURAL_TITLE_CASE -> words.joinToString(" ") { cap(it) }
        }
    }
}

/** Splits this identifier into its words, read in [style]. */
fun String.splitByStyle(style: CasingStyle): List<String> = style.split(this)

/** Joins words into one identifier written in [style]. */
fun List<String>.joinWithCasingStyle(style: CasingStyle): String = style.join(this)

/**
 * Rewrites this identifier in [target], detecting the style it is written in, e.g. "fooBar" to
 * "foo-bar" or "FooBar" to "Foo Bar".
 *
 * @throws IllegalArgumentException if the identifier is in no known style.
 */
fun String.toCasingStyle(target: CasingStyle): String {
    // The source style is the first match in declaration order.
    val source = CasingStyle.values().firstOrNull { it.match(this) }
        ?: throw IllegalArgumentException("'$this' is not written in a known casing style")
    return target.join(source.split(this))
}
