package hydraulic.conveyor.win

import java.net.URI

/** The XML schemas of the AppX manifest namespaces the manifest renderer writes, by target namespace. */
object XSDSchemas {
    private val files = listOf("foundation", "uap", "rescap", "desktop", "virtualization")

    val namespaceToSchemaResource: Map<URI, String> by lazy {
        files.associate { name ->
            val text = XSDSchemas::class.java.getResourceAsStream("schemas/$name.xsd")!!.use { it.readBytes().decodeToString() }
            URI(Regex("targetNamespace=\"([^\"]+)\"").find(text)!!.groupValues[1]) to text
        }
    }
}
