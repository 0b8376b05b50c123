/*
 * Checks URL scheme names: verify fails on a trailing ":" or "://", or on any character other than
 * letters, digits, '-' and '.', e.g. "my_app" reports "_".
 */
package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError.Companion.verify

object UrlSchemeValidator: (List<String>) -> Unit {
    override fun invoke(schemes: List<String>) {
        for (s in schemes) {
            verify(!s.endsWith(":") && !s.endsWith("://"), "URL schemes must be specified without a : or :// suffix (${s}).")
            val invalidChars = s.filter { !it.isLetterOrDigit() && it != '-' && it != '.' }
            verify(invalidChars.isEmpty(), "URL scheme ${s} contains invalid character(s) '${invalidChars}'")
        }
    }
}
