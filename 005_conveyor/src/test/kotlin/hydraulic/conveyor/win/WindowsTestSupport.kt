package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.RootEntropy
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals

/** An app config over the built-in defaults, building for Windows, with a fresh root key and a self-signed certificate. */
internal fun windowsAppConfig(timestampingServer: String = "http://127.0.0.1:1/", extra: String = ""): AppConfig {
    // Each call makes a new root, so every config has its own keys and certificate.
    val root = RootEntropy.generate()
    // [extra] comes after the app block, so its keys override the ones set here.
    val config = ConfigFactory.parseString(
        """
        app {
          fsname = test-app, long-fsname = test-app, long-fsname-dir = test-app, display-name = "Test App"
          rdns-name = com.example.test-app, version = "1.0", machines = [ windows.amd64 ], signing-key = root
          site { base-url = "http://localhost/", host = localhost }
          windows {
            timestamping-server = "$timestampingServer"
            certificate = "self-signed by CN=Test Publisher, O=Example, L=Somewhere"
            manifests.version-quad = "1.0.0.0"
          }
        }
        $extra
        """
    ).withFallback(ConfigFactory.parseResources(AppConfig::class.java.classLoader, "hydraulic/conveyor/app/defaults.conf")).resolve()
    // Whatever is asked, the lambda answers with the generated root and null.
    return AppConfig(config) { root to null }
}

/** The resource tree of [exe] as the binutils dumper reads it: names and ids of types, resources and languages, and each leaf's size. */
internal fun peResources(exe: Path): List<String> {
    // Needs the MinGW objdump on the PATH; stderr is merged so a failure shows its message.
    val process = ProcessBuilder("x86_64-w64-mingw32-objdump", "-p", exe.toString()).redirectErrorStream(true).start()
    val lines = process.inputStream.bufferedReader().readLines()
    // All output is read before waiting, so a full pipe can't block the process.
    assertEquals(0, process.waitFor(), lines.joinToString("\n"))
    return lines.mapNotNull { line ->
        when {
            "Entry: name:" in line -> line.substringAfter("]: ").substringBefore(",")
            "Entry: ID:" in line -> line.substringAfter("ID: ").substringBefore(",").removePrefix("0x").toInt(16).toString()
            "Leaf:" in line -> line.substringAfter("Size: 0x").substringBefore(",").toInt(16).toString()
            else -> null
        }
    }
}
