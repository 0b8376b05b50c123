/*
 * Checks the Config delegates req, opt, optOr and their convert forms by reading views over HOCON
 * text and comparing each property with its expected value after conversion by declared type. It
 * also checks when missing or mistyped keys throw, how file paths resolve, enum error text, and
 * removal entries in lists.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.writeText

class ConfigViewsTest {
    enum class Transport { SSH_DEB, PLAIN }

    class Inner(c: Config) {
        val x: String by c.req()
    }

    /**
     * Property names map to hyphenated keys in the test data: _teamID reads team-id and keyFile
     * reads key-file.
     */
    class Sample(c: Config) {
        val _teamID: String by c.req()
        val flag by c.req<Boolean>()
        val keyFile: Path by c.req()
        val site: URI by c.req()
        val via: Transport by c.req()
        val fallbackVia: Transport by c.optOr(Transport.PLAIN, preread = true)
        /**
         * exact-via holds the constant name PLAIN while via holds ssh-deb, so both spellings must
         * read as enum values.
         */
        val exactVia: Transport? by c.opt(preread = true)
        val languages: Set<String> by c.req()
        val excluded: List<String> by c.optOr(emptyList())
        val props: Map<String, String> by c.optOr(default = emptyMap())
        val inner: Inner? by c.opt()
        val absent: String? by c.opt()
        val nested by c.reqAndConvert(::Inner)
        val upper by c.reqAndConvert { s: String -> s.uppercase() }
        val lower: String? by c.optAndConvert(String::lowercase)
        /**
         * size is 1.9 in the data, and Number.toInt truncates it to 1.
         */
        val size: Int? by c.optAndConvert { n: Number -> n.toInt() }
        val items: List<Inner> by c.optAndConvertOr(emptyList()) { l: List<Config> -> l.map(::Inner) }
        val kinds: List<String> by c.optAndConvertOr(emptyList()) { l: List<ConfigValue> -> l.map { it.valueType().name } }
    }

    @Test
    fun `a view reads every delegate form, converting by declared type`(@TempDir dir: Path) {
        val file = dir.resolve("sub/app.conf")
        file.parent.toFile().mkdirs()
        file.writeText("""
            team-id = T1, flag = true, key-file = "keys/k.p12", site = "https://example.com/x"
            via = ssh-deb, exact-via = PLAIN, excluded = [tmp], languages = [en, fr, en], props { jna.nosys = false, b = x }
            inner.x = i, nested.x = n, upper = abc, lower = ABC, size = 1.9
            items = [{x = a}, {x = b}], kinds = [s, {a = 1}, [1]]
        """.trimIndent())
        val s = Sample(ConfigFactory.parseFile(file.toFile()).resolve())
        assertEquals("T1", s._teamID)
        assertEquals(true, s.flag)
        // key-file is relative and was read from sub/app.conf, so it resolves against sub to
        // sub/keys/k.p12.
        assertEquals(dir.resolve("sub/keys/k.p12"), s.keyFile)
        assertEquals(URI("https://example.com/x"), s.site)
        assertEquals(Transport.SSH_DEB, s.via)
        assertEquals(Transport.PLAIN, s.fallbackVia)
        assertEquals(Transport.PLAIN, s.exactVia)
        // languages lists en twice, and as a Set the duplicate collapses.
        assertEquals(setOf("en", "fr"), s.languages)
        assertEquals(listOf("tmp"), s.excluded)
        // In HOCON, props nests jna { nosys }; the map flattens it to the dotted key and gives the
        // boolean as the string false.
        assertEquals(mapOf("jna.nosys" to "false", "b" to "x"), s.props)
        assertEquals("i", s.inner?.x)
        assertNull(s.absent)
        assertEquals("n", s.nested.x)
        assertEquals("ABC" to "abc", s.upper to s.lower)
        assertEquals(1, s.size)
        assertEquals(listOf("a", "b"), s.items.map { it.x })
        // s, {a = 1} and [1] give their value type names STRING, OBJECT and LIST.
        assertEquals(listOf("STRING", "OBJECT", "LIST"), s.kinds)

        // A value that came from no file stays as written; a bad enum name names the valid ones.
        assertEquals(Path.of("rel/p"), ConfigFactory.parseString("key-file = rel/p").getFilePath("key-file"))
        val e = assertThrows<ConfigException.BadValue> { ConfigFactory.parseString("v = tcp").read<Transport>("v", Transport::class.java) }
        // The message lists the valid names in lowercase hyphenated form.
        assertEquals(true, e.message!!.contains("ssh-deb, plain"))
    }

    @Test
    fun `required keys fail at creation, optional ones when read unless preread`() {
        val missing = assertThrows<ConfigException.Missing> { Inner(ConfigFactory.parseString("y = 1")) }
        assertEquals(true, missing.message!!.contains("'x'"))

        val config = ConfigFactory.parseString("n = abc")
        // opt reads nothing at creation, so the bad value throws only when n is first read.
        val lazy = object { val n: Int? by config.opt() }
        assertThrows<ConfigException.WrongType> { lazy.n }
        // With preread the read happens during construction, so creating the object throws.
        assertThrows<ConfigException.WrongType> { object { val n: Int? by config.opt(preread = true) } }
    }

    @Test
    fun `removal entries drop themselves and the items they name`() {
        // -b removes every b, both before and after it; -d names nothing and only drops itself.
        assertEquals(listOf("a", "c"), ConfigReaders.applyItemRemovalsPrefixedWith(listOf("a", "b", "-b", "c", "-d", "b"), "-"))
    }
}
