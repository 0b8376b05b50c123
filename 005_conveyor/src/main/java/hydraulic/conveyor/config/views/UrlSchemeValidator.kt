package hydraulic.conveyor.config.views

import hydraulic.utils.error.UserError.Companion.verify

object UrlSchemeValidator: (List<String>) -> Unit {
    override fun invoke(schemes: List<String>) {
        for (s in schemes) {
            // Checking ":" alone also covers "://" since that ends in ':'.
            verify(!s.endsWith(":") && !s.endsWith("://"), "URL schemes must be specified without a : or :// suffix (${s}).")
            // Anything but letters, digits, '-' and '.' is collected, so "my_app+x" reports "_+".
            val s2 = s.filter { !it.isLetterOrDigit() && it != '-' && it != '.' }.toString()
            verify(s2.isEmpty(), "URL scheme ${s} contains invalid character(s) '${s2}'")
        }
    }
}
