package hydraulic.conveyor.mac

import com.typesafe.config.Config
import com.typesafe.config.ConfigObject
import hydraulic.conveyor.app.xmlEscape
import hydraulic.utils.error.UserError
import org.w3c.dom.Element
import java.nio.file.Path
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

/** Renders config as Apple XML property lists, the form of Info.plist and entitlements. */
object ConfigAsPList {
    /** [config] as an XML plist whose top-level dict holds its keys in sorted order, nested levels indented by [indent] spaces. */
    fun asApplePList(config: Config, indent: Int): String = asApplePList(config.root(), indent)
}

/** [obj] as an XML plist; see [ConfigAsPList.asApplePList]. */
fun asApplePList(obj: ConfigObject, indentChars: Int): String = renderPList(obj.unwrapped(), " ".repeat(indentChars))

/**
 * An XML plist of [value], built of maps (dicts, keys sorted), lists (arrays), strings, booleans,
 * whole and fractional numbers and byte arrays (data), each level indented by one more [indent].
 */
fun renderPList(value: Any, indent: String): String = buildString {
    // Every output starts with the same XML declaration, DOCTYPE and plist header, whatever the
    // root value is.
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
    append("<plist version=\"1.0\">\n")
    fun line(depth: Int, text: String) = append(indent.repeat(depth)).append(text).append('\n')
    fun write(v: Any?, depth: Int) {
        when (v) {
            is Map<*, *> -> {
                line(depth, "<dict>")
                // Keys are compared as strings, so the output is the same whatever order the map
                // iterates in.
                for (key in v.keys.map { it.toString() }.sorted()) {
                    // A null value drops its key too, since a <key> with no value after it is not
                    // a valid dict entry.
                    val item = v[key] ?: continue
                    line(depth + 1, "<key>${key.xmlEscape()}</key>")
                    write(item, depth + 1)
                }
                line(depth, "</dict>")
            }
            is List<*> -> {
                line(depth, "<array>")
                // Null array items are dropped because a plist has no null value.
                v.filterNotNull().forEach { write(it, depth + 1) }
                line(depth, "</array>")
            }
            is Boolean -> line(depth, if (v) "<true/>" else "<false/>")
            is Int, is Long, is Short, is Byte -> line(depth, "<integer>$v</integer>")
            is Number -> line(depth, "<real>$v</real>")
            is ByteArray -> line(depth, "<data>${Base64.getEncoder().encodeToString(v)}</data>")
            else -> line(depth, "<string>${v.toString().xmlEscape()}</string>")
        }
    }
    write(value, 0)
    append("</plist>\n")
}

/**
 * Reads an XML plist into plain values: dicts become maps (in file order), arrays lists, integers
 * longs, reals doubles, and dates and data (Base64) strings. Binary plists are refused.
 */
fun parsePList(file: Path): Any? {
    val factory = DocumentBuilderFactory.newInstance().apply {
        // The DOCTYPE names Apple's DTD by URL: it is never fetched.
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        isIgnoringComments = true
    }
    val document = try {
        factory.newDocumentBuilder().parse(file.toFile())
    } catch (e: Exception) {
        // Any parse failure is reported this way, including a binary plist, which is not XML.
        throw UserError("$file is not an XML property list (binary plists can be converted with `plutil -convert xml1`).", e)
    }
    // Only element children count, so whitespace text and comments between tags are ignored.
    fun children(e: Element) = (0 until e.childNodes.length).map { e.childNodes.item(it) }.filterIsInstance<Element>()
    // Dict children alternate key, value. associate keeps file order, and a repeated key keeps its
    // last value. Data loses its line breaks so split Base64 reads as one string.
    fun read(e: Element): Any? = when (e.tagName) {
        "dict" -> children(e).chunked(2).associate { (key, value) -> key.textContent to read(value) }
        "array" -> children(e).map { read(it) }
        "true" -> true
        "false" -> false
        "integer" -> e.textContent.trim().toLong()
        "real" -> e.textContent.trim().toDouble()
        "data" -> e.textContent.filterNot { it.isWhitespace() }
        else -> e.textContent
    }
    // The plist element must hold exactly one value, else the result is null.
    return children(document.documentElement).singleOrNull()?.let { read(it) }
}
