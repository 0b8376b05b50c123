package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.RootEntropy

/** An app config over the built-in defaults, building for Windows, with a fresh root key and a self-signed certificate. */
internal fun windowsAppConfig(timestampingServer: String = "http://127.0.0.1:1/", extra: String = ""): AppConfig {
    val root = RootEntropy.generate()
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
    return AppConfig(config) { root to null }
}
