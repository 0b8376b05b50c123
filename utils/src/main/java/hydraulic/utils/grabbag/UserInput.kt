package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException

/** Reads values typed by users. */
object UserInput {
    /** A URL as a user may type it: "example.com/x" means "https://example.com/x". */
    @JvmStatic
    fun url(text: String): URI {
        val withScheme = if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://").containsMatchIn(text)) text else "https://$text"
        val uri = try {
            URI(withScheme.trim())
        } catch (e: URISyntaxException) {
            throw UserError("'$text' isn't a valid URL: ${e.reason}")
        }
        if (uri.host == null) throw UserError("'$text' isn't a valid URL: it has no host name.")
        return uri
    }
}
