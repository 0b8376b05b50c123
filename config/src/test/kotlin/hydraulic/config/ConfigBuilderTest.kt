/*
 * Checks derive and put through buildConfig. Computed values feed substitutions in the base
 * config, the first derivation of a target wins, and only the computed values are returned.
 */
package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConfigBuilderTest {
    @Test
    fun `derive fills only unset targets from present sources and returns only computed values`() {
        val base = ConfigFactory.parseString("""
            vendor = "Acme Inc.", fsname = tool, display = "Given"
            long = ${'$'}{vendor-fsname}"-x"
        """.trimIndent())
        val extras = base.buildConfig("Calculated") {
            "vendor".derive("vendor-fsname") { it.lowercase().replace(" ", "-").filterNot { c -> c == '.' } }
            // The base has no vendor-fsname key. Once derive puts "acme-inc" (lowercased, space to
            // hyphen, dot dropped), partial resolves long.
            assertEquals("acme-inc-x", partial.getString("long"))   // substitution resolved from a computed value
            "vendor".derive("long-dir") { "$it/1" }
            "fsname".derive("long-dir") { "$it/2" }                 // first derivation wins
            "fsname".derive("display") { it }                       // target set in base
            "missing".derive("other") { it }                        // no source
            "fsname".derive("none") { null }                        // no result
            put("machines", listOf("b", "a"))
        }
        // Only the three computed keys appear, sorted. display, other and none were skipped.
        assertEquals(
            "long-dir = Acme Inc./1\nmachines = [\"b\",\"a\"]\nvendor-fsname = acme-inc",
            ConfigUtilities.renderToFlatProperties(extras)
        )
        // Each computed value's origin is the builder's description.
        assertEquals("Calculated", extras.getValue("machines").origin().description())

        val unresolved = ConfigFactory.parseString("url = ${'$'}{nowhere}")
        // Reading the unresolved source through partial throws, and buildConfig lets the exception
        // through.
        assertThrows<ConfigException.NotResolved> { unresolved.buildConfig("c") { "url".derive("host") { it } } }
    }
}
