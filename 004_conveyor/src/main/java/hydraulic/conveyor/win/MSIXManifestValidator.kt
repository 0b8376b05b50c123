package hydraulic.conveyor.win

import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.utils.error.UserError
import java.io.StringReader
import java.net.URI
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger
import org.w3c.dom.ls.LSResourceResolver
import org.xml.sax.SAXParseException

/**
 * Validates the generated AppxManifest file and throws [UserError] if it's invalid with a nice explanation.
 * Returns the manifest unchanged when it is valid.
 */
fun validateMSIXManifest(manifest: String): String {
    // The whole manifest is logged first, so a failed validation can be matched against the exact
    // text.
    Logger.debug { "Validating MSIX manifest:\n$manifest" }
    val validator = withTimingInfo("Loading XSD schemas for manifest validation") {
        val factory = SchemaFactory.newDefaultInstance().apply {
            // Schema imports are resolved from the bundled schemas by namespace; unknown
            // namespaces yield null and fall back to default resolution.
            resourceResolver = LSResourceResolver { _, namespaceURI, _, _, _ ->
                XSDSchemas.namespaceToSchemaResource[URI(namespaceURI)]?.let{ value ->
                    LSInputImpl(namespaceURI, value)
                }
            }
            // The manifest schemas use large maxOccurs values that exceed the JDK's default limit,
            // which would otherwise reject them.
            this.setProperty("http://www.oracle.com/xml/jaxp/properties/maxOccurLimit", 100_000)
        }
        val schemas = XSDSchemas.namespaceToSchemaResource.entries.map {
            sourceOfString(it.key.toString(), it.value)
        }
        // Compiling the schemas is the slow part, so it is timed separately from validation.
        factory.newSchema(schemas.toTypedArray()).newValidator()
    }

    return try {
        withTimingInfo("Validating manifest XML") {
            // Errors will result in an exception being thrown.
            validator.validate(sourceOfString("manifest", manifest))
            manifest
        }
    } catch (e: SAXParseException) {
        val lineNo = e.lineNumber
        // SAX line numbers start at 1.
        val line = manifest.splitToLineList().getOrNull(lineNo - 1) ?: ""
        throw UserError("Windows AppX manifest failed validation: ${e.localizedMessage}:\nLine ${lineNo}, column ${e.columnNumber}: $line")
    }
}

/** Runs [block] and logs at debug level how long it took, also when it fails. */
private inline fun <T> withTimingInfo(message: String, block: () -> T): T {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        val millis = (System.nanoTime() - start) / 1_000_000
        org.tinylog.Logger.debug(Supplier { "$message [finished, took $millis msec]" })
    }
}

private fun sourceOfString(name: String, content: String): StreamSource {
    val reader = StringReader(content)
    // Marking the start lets the reader be reset, so the parser can reread the first bytes after
    // sniffing the encoding.
    reader.mark(8)
    return object : StreamSource(reader, name) {}
}
