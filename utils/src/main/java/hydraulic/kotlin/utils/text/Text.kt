package hydraulic.kotlin.utils.text

/** The lines of this text, split at \n, \r\n or \r. */
fun String.splitToLineList(): List<String> = lines()

/** The lines of this text, split at \n, \r\n or \r. */
fun String.splitToLineSequence(): Sequence<String> = lineSequence()

/** Lower-case hex of the bytes. */
fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

/** This text with Windows (\r\n) and old Mac (\r) line endings turned into \n. */
fun CharSequence.toUNIXLineEndings(): String = toString().replace("\r\n", "\n").replace('\r', '\n')

/**
 * Splits a command line into words as a shell would: at spaces, except inside single or double
 * quotes, which are removed. Each word comes with whether any of it was quoted.
 */
fun splitQuoted(cmd: String): List<Pair<String, Boolean>> {
    val words = ArrayList<Pair<String, Boolean>>()
    val word = StringBuilder()
    var quote: Char? = null
    // This is true when any part of the word was quoted, so '' yields an empty word marked quoted.
    var quoted = false
    var inWord = false
    for (c in cmd) {
        when {
            // Inside quotes every character is literal, including spaces and the other quote mark;
            // there is no backslash escape.
            quote != null -> if (c == quote) quote = null else word.append(c)
            // A quote does not split words: a"b c"d is the single word "ab cd".
            c == '\'' || c == '"' -> { quote = c; quoted = true; inWord = true }
            c.isWhitespace() -> if (inWord) {
                words += word.toString() to quoted
                word.clear(); quoted = false; inWord = false
            }
            else -> { word.append(c); inWord = true }
        }
    }
    // A quote left open throws IllegalArgumentException instead of returning a partial word.
    require(quote == null) { "Unbalanced quotes in: $cmd" }
    if (inWord) words += word.toString() to quoted
    return words
}
