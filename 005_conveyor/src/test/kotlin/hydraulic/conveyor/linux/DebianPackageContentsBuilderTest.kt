package hydraulic.conveyor.linux

import com.typesafe.config.ConfigFactory
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.DebianPackageContentsBuilder.AptSupport
import hydraulic.cryptography.PGPClearSigner
import hydraulic.progress.IgnoreProgress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.time.Instant
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readBytes
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebianPackageContentsBuilderTest {
    @TempDir lateinit var tmp: Path

    /**
     * A fresh EC P-256 key for each test instance. Its user ID is checked in the exported keyring.
     */
    private val signer = PGPClearSigner(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair(), "dev@example.com", Instant.now())

    private val config = object : LinuxPackageContentsBuilder.ConfigAccess {
        override val prefix = "/usr"
        override val installPath = "/usr/lib/acme-hello"
        override val linux = LinuxConfig(ConfigFactory.parseString("""
            prefix = /usr, install-path = /usr/lib/acme-hello, compression-level = low, contact-email = "dev@example.com"
            distribution = focal, main-binary = bin/hello, var-lib-dir = acme-hello
            symlinks = [ "/usr/bin/hello -> /usr/lib/acme-hello/bin/hello", "data -> /var/lib/acme-hello" ]
        """))
        override val fsname = "hello"
        override val longFsname = "acme-hello"
        override val longFsnameDir = "acme/hello"
        override val displayName = "Hello World"
        override val rdnsName = "com.acme.hello"
        override val vendor = "Acme"
        override val version = "1.0"
        override val revision = 2
        override val http = HTTPServerConfig(ConfigFactory.empty())
        override val repoBaseURL = URI("https://downloads.acme.com/hello/")
        override val urlSchemes = listOf("hello")
        override val debianDistro = "focal"
        override val compressionLevel = AppConfig.CompressionLevel.LOW
        override val pgpSigner = signer
    }

    /** An app whose main program is this JVM's launcher (an ELF file needing libc and libjli), bundling a libjli.so. */
    private fun app(): Path {
        val app = (tmp / "app/bin").createDirectories().parent
        // A real ELF binary is copied so the dependency scan has real libc and libjli needs to
        // resolve.
        Path.of(System.getProperty("java.home"), "bin", "java").copyTo(app / "bin/hello", overwrite = true)
        (app / "libjli.so").writeText("bundled")
        return app
    }

    /**
     * Each index line is a path followed by comma-separated section/package names. The doc path
     * ends in libc.so.6 but isn't a library directory, so it must not add a dependency.
     */
    private fun index() = DebianIndexAccess((tmp / "Contents-amd64").apply {
        writeText("""
            usr/lib/x86_64-linux-gnu/libc.so.6                     libs/libc6
            lib/x86_64-linux-gnu/libz.so.1                         libs/zlib1g,oldlibs/zlib-old
            usr/lib/x86_64-linux-gnu/libjli.so                     java/openjdk-17-jre-headless
            usr/share/doc/libc.so.6                                doc/not-a-library
        """.trimIndent())
    })

    private fun build(apt: AptSupport, service: Boolean = false, icons: Map<Int, Path> = emptyMap()): Pair<DebianPackageContentsBuilder, Path> {
        // Each apt/service combination gets its own directory, so two builds in one test don't
        // overwrite each other.
        val dir = tmp / "deb-$apt-$service"
        return DebianPackageContentsBuilder(dir, config, app(), IgnoreProgress, CPUArchitectures.AMD64, index(), icons, apt, service).apply { build(dir) } to dir
    }

    @Test
    fun `a desktop deb holds the app, icons, desktop entry, links, apt source and key, and a control file with the library packages`() {
        val icon = (tmp / "icon-64.png").apply { writeText("png") }
        val (builder, dir) = build(AptSupport.FLAT, icons = mapOf(64 to icon))

        assertTrue((dir / "usr/lib/acme-hello/bin/hello").isExecutable())
        assertEquals("png", (dir / "usr/share/icons/hicolor/64x64/apps/com.acme.hello.png").readText())
        val desktop = (dir / "usr/share/applications/com.acme.hello.desktop").readText()
        listOf("Name=Hello World", "Exec=/usr/lib/acme-hello/bin/hello %U", "Icon=com.acme.hello", "MimeType=x-scheme-handler/hello;").forEach { assertTrue(it in desktop, it) }
        // An absolute target is kept as written, not made relative.
        assertEquals(Path.of("/usr/lib/acme-hello/bin/hello"), (dir / "usr/bin/hello").readSymbolicLink())
        assertEquals(Path.of("/var/lib/acme-hello"), (dir / "usr/lib/acme-hello/data").readSymbolicLink())

        val keyring = "/usr/share/keyrings/acme-hello-archive-keyring.gpg"
        // FLAT gives the "./" suite, and the base URL's trailing slash is dropped.
        assertEquals("deb [signed-by=$keyring] https://downloads.acme.com/hello ./\n", (dir / "etc/apt/sources.list.d/acme-hello.list").readText())
        // Dropping the leading slash is needed: dividing by an absolute path would ignore dir and
        // read the host's keyring path.
        val key = PGPPublicKeyRing((dir / keyring.drop(1)).readBytes(), JcaKeyFingerprintCalculator())
        assertEquals(listOf("dev@example.com"), key.publicKey.userIDs.asSequence().toList())
        // Listing the source file as a conffile makes dpkg keep local edits to it on upgrade.
        assertEquals("/etc/apt/sources.list.d/acme-hello.list\n", (dir / "DEBIAN/conffiles").readText())

        val control = (dir / "DEBIAN/control").readText()
        // The builder's controlFile must match what was written byte for byte.
        assertEquals(builder.controlFile, control)
        assertTrue(control.endsWith("\n"))
        // The version is version-revision, here 1.0 and 2.
        listOf("Package: acme-hello", "Version: 1.0-2", "Architecture: amd64", "Maintainer: Acme <dev@example.com>", "Description: Hello World")
            .forEach { assertTrue(it in control.lines(), it) }
        // libjli.so comes with the app, so only what the index says holds libc (and maybe zlib) is depended on.
        val depends = control.lines().single { it.startsWith("Depends: ") }.removePrefix("Depends: ").split(", ")
        assertTrue("libc6" in depends && depends.all { it in setOf("libc6", "zlib1g") }, depends.toString())
        // Without a service there are no maintainer scripts.
        assertFalse((dir / "DEBIAN/postinst").exists())

        // NESTED uses the debian/ suite. aptSource has no trailing newline, but the written .list
        // file does.
        assertEquals("deb [signed-by=$keyring] https://downloads.acme.com/hello debian/", build(AptSupport.NESTED).first.aptSource)

        // dpkg-deb checks the control file when it builds the package.
        if (Files.exists(Path.of("/usr/bin/dpkg-deb"))) {
            // --root-owner-group records files as root-owned, so no fakeroot is needed. This check
            // is skipped where dpkg-deb isn't installed.
            val process = ProcessBuilder("dpkg-deb", "--root-owner-group", "--build", dir.toString(), "$tmp/out.deb").redirectErrorStream(true).start()
            assertEquals(0, process.waitFor(), process.inputStream.readAllBytes().decodeToString())
        }
    }

    @Test
    fun `a server deb runs the app as a systemd service and has no desktop entry or apt source`() {
        val (builder, dir) = build(AptSupport.NONE, service = true)
        val unit = (dir / "lib/systemd/system/acme-hello.service").readText()
        // StateDirectory comes from var-lib-dir.
        listOf("ExecStart=/usr/lib/acme-hello/bin/hello", "StateDirectory=acme-hello", "WantedBy=multi-user.target").forEach { assertTrue(it in unit.lines(), it) }
        for (script in listOf("postinst", "prerm", "postrm")) {
            assertTrue((dir / "DEBIAN/$script").isExecutable(), script)
            // set -e makes any failing command abort the package operation.
            assertTrue((dir / "DEBIAN/$script").readText().startsWith("#!/bin/sh\nset -e\n"))
        }
        assertTrue("systemctl enable acme-hello.service" in (dir / "DEBIAN/postinst").readText())
        assertTrue("Section: net" in builder.controlFile.lines())
        // NONE writes no apt source, so nothing lands under /etc. A service writes no desktop
        // entry.
        assertFalse((dir / "usr/share/applications").exists() || (dir / "etc").exists())
    }
}
