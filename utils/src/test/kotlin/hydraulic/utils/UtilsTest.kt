/*
 * JUnit 5 tests of casing conversion, version ordering, typed URL parsing, missing-file name
 * suggestions and quote-aware splitting. Each test builds its own inputs and compares the results
 * with fixed expected values, so the tests share no state and can run in any order. Only the file
 * test touches the disk, through a temporary directory that JUnit supplies to that test.
 */
package hydraulic.utils

import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Path
import kotlin.io.path.createFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class UtilsTest {
    @Test
    fun `identifiers change casing style from the style they are in`() {
        assertEquals("foo-bar", "fooBar".toCasingStyle(CasingStyle.KEBAB_CASE))
        assertEquals("Foo Bar", "FooBar".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        assertEquals("IO", "IO".toCasingStyle(CasingStyle.NATURAL_TITLE_CASE))
        assertEquals("MyAppId", "my-app-id".toCasingStyle(CasingStyle.PASCAL_CASE))
        assertThrows<IllegalArgumentException> { "not an_identifier!".toCasingStyle(CasingStyle.KEBAB_CASE) }
    }

    @Test
    fun `versions compare by number and ignore trailing zeros`() {
        assertTrue(ComparableVersion("10.15") > ComparableVersion("10.9"))
        // "11.0.0" drops its trailing zero parts down to ["11"], so both versions have equal parts
        // and compare as equal.
        assertEquals(ComparableVersion("11"), ComparableVersion("11.0.0"))
        // The parts are [1, 0, beta] against [1, 0, 1]; "beta" is text, and text ranks below
        // numbers.
        assertTrue(ComparableVersion("1.0-beta") < ComparableVersion("1.0.1"))
    }

    @Test
    fun `user URLs get https and need a host`() {
        assertEquals("https://example.com/x", UserInput.url("example.com/x").toString())
        assertEquals("http://localhost:8080/", UserInput.url("http://localhost:8080/").toString())
        // Whether the URI fails to parse or parses without a host, the user sees a UserError.
        assertThrows<UserError> { UserInput.url("https://") }
    }

    @Test
    fun `a missing file suggests the closest name beside it`(@TempDir dir: Path) {
        dir.resolve("conveyor.conf").createFile()
        assertEquals("conveyor.conf", ExtendedNoSuchFileException(dir.resolve("conveyr.conf"), null).mostSimilarFileName)
        assertNull(ExtendedNoSuchFileException(dir.resolve("zzzzzzzzzzzz"), null).mostSimilarFileName)
    }

    @Test
    fun `quoted words keep their spaces`() {
        // The second value of each pair marks a quoted word; the quotes are stripped, and the
        // double space yields no empty word.
        assertEquals(listOf("A=1" to false, "npx" to false, "a b" to true, "c" to false), splitQuoted("A=1 npx 'a b'  c"))
        assertThrows<IllegalArgumentException> { splitQuoted("'open") }
    }
}
