package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue
import hydraulic.config.*

/**
 * File types the app opens: a list of extensions and an optional MIME type. In config either an
 * object `{ extensions = [...], mime-type = ... }` or a string: an extension (`.txt`) or a MIME type.
 */
class FileAssociation(val extensions: List<String>, val mimeType: String?) {
    // Reads the object form; FileAssociationConfig strips the leading dot from each extension.
    constructor(obj: Config) : this(FileAssociationConfig(obj).extensions, FileAssociationConfig(obj).mimeType)

    open class FileAssociationConfig(obj: Config) {
        // Extensions are kept without a leading dot, so `.txt` and `txt` give the same entry; no
        // key gives an empty list.
        val extensions: List<String> by obj.optAndConvertOr(emptyList()) { list: List<String> -> list.map { it.removePrefix(".") } }
        val mimeType: String? by obj.opt(preread = true)
    }

    override fun toString() = "FileAssociation(extensions=$extensions, mimeType=$mimeType)"

    companion object {
        /** Reads the string form: a MIME type if it holds a '/', else an extension. */
        fun fromConfigValue(v: ConfigValue): FileAssociation {
            val s = v.unwrapped().toString()
            // E.g. "text/plain" gives a MIME type with no extensions, and ".txt" gives the
            // extension "txt".
            return if ('/' in s) FileAssociation(emptyList(), s) else FileAssociation(listOf(s.removePrefix(".")), null)
        }
    }
}
