/*
 * Renders MSIX AppX manifests with MSIXManifestRenderer from a test Windows config, one app id,
 * two file associations and one excluded folder, and checks the XML as text. The render helper
 * builds the renderer with validation on by default. The first test checks launchers, integrations
 * and capabilities. The second checks that validation rejects bad settings with a UserError that
 * names the offending value, and that the same settings render once validation is off.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.config.views.FileAssociation
import hydraulic.conveyor.win.MSIXManifestRenderer.Launcher
import hydraulic.utils.error.UserError
import javax.security.auth.x500.X500Principal
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MSIXManifestTest {
    private val publisher = X500Principal("CN=Test Publisher")

    private fun render(extra: String = "", validate: Boolean = true, launchers: List<Launcher> = listOf(Launcher("bin/app.exe", true))): String {
        val windows = windowsAppConfig(extra = extra).windows!!
        return MSIXManifestRenderer(windows.manifests.msix, validate, true, listOf("TestApp"),
            listOf(FileAssociation(listOf("tst", "test"), "application/x-test"), FileAssociation(emptyList(), "text/only-mime")), listOf("LocalAppData\\Temp")
        ).render(publisher, launchers)
    }

    @Test
    fun `the manifest lists the launchers and the app's integrations, and validates`() {
        // The first launcher, flagged true, becomes the main application with id TestApp and gets
        // "app" as its parameter. The second becomes Appapp and is hidden from the app list.
        val xml = render(launchers = listOf(Launcher("updatecheck.exe", true, "app"), Launcher("bin/app.exe", false)))
        for (expected in listOf(
            """<Identity Name="com.example.test-app" Publisher="CN=Test Publisher" Version="1.0.0.0" ProcessorArchitecture="x64"/>""",
            """<Application Id="TestApp" Executable="updatecheck.exe" EntryPoint="Windows.FullTrustApplication" uap10:Parameters="app">""",
            """<Application Id="Appapp" Executable="bin\app.exe"""", """AppListEntry="none"""",
            """<desktop:StartupTask TaskId="StartOnLogin" Enabled="true" DisplayName="Test App"/>""",
            """<uap:Protocol Name="testapp"/>""",
            """<uap:FileType ContentType="application/x-test">.tst</uap:FileType>""", """.test</uap:FileType>""",
            """<virtualization:ExcludedDirectory>$(KnownFolder:LocalAppData)\Temp</virtualization:ExcludedDirectory>""",
            """<rescap:Capability Name="runFullTrust"/>""",
        )) assertTrue(xml.contains(expected), "$expected in\n$xml")
        assertFalse(xml.contains("only-mime"))
        // Only the main application has the extensions.
        assertTrue(xml.substringAfter("Appapp").contains("<Extensions>").not())
    }

    @Test
    fun `invalid manifests are rejected with the line at fault, unless validation is off`() {
        // Each pair is a bad setting and a fragment that the error message must contain.
        for ((config, message) in listOf(
            "app.windows.manifests.msix.version-quad = \"1.0.0\"" to "Version",
            "app.windows.manifests.msix.extensions-xml = \"\"\"<uap:Extension Category=\"windows.protocol\"><uap:Protocol Name=\"Not valid\"/></uap:Extension>\"\"\"" to "Not valid",
            "app.windows.manifests.msix.capabilities = [ nonsense ]" to "nonsense",
            "app.windows.manifests.msix.background-color = \"#12\"" to "#12",
        )) {
            val e = assertThrows<UserError>(config) { render(config) }
            assertTrue(e.message.startsWith("Windows AppX manifest failed validation") && e.message.contains(message), e.message)
            // With validation off, the same config must render without throwing.
            render(config, validate = false)
        }
    }
}
