/*
 * Holds the values a download page is built from: app name, latest version, download links keyed
 * by platform, logo, languages and a base URL. The platform flags and the Debian instructions
 * depend only on which keys are present in downloadURLs ("macAmd64", "macAarch64", "appinstaller",
 * "winzip", "debian").
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import java.net.URI

data class DownloadPageParams(
    val displayName:    String,
    val latestVersion:  String,
    val downloadURLs:   Map<String, Download>,
    val logo:           String?,
    val logoSize:       Int,
    val languageCodes:  List<String>,
    val baseURL:        URI,
    val extraHeaderHTMLRaw: String,
    val generatorName:  String = ConveyorApplication.metadata.displayName,
    val showBadge:      Boolean = true
) {
    val hasMac = "macAmd64" in downloadURLs || "macAarch64" in downloadURLs
    val hasMSIX = "appinstaller" in downloadURLs
    val hasWinZip = "winzip" in downloadURLs
    /**
     * True only for a Windows zip with no MSIX: keys {"winzip"} give true, {"winzip",
     * "appinstaller"} give false.
     */
    val hasWindowsOnlyZip = hasWinZip && !hasMSIX
    val hasWindows = hasMSIX || hasWinZip
    val hasDebian = "debian" in downloadURLs

    /**
     * Puts four spaces before each line of the raw header HTML.
     */
    val extraHeaderHTML: String
        get() = extraHeaderHTMLRaw.splitToLineList().joinToLines { "    $it" }

    /**
     * Keeps the text after the last '/', so "pkgs/app_1.0.deb" gives "app_1.0.deb"; the `!!`
     * throws without a "debian" entry, so read it only after that key is checked.
     */
    private val linuxPackageFileName: String
        get() = downloadURLs["debian"]!!.url.substringAfterLast('/')

    val debianCliInstructions: List<String>
        get() =
            if ("debian" in downloadURLs) {
                // The wget target is the Debian URL resolved against baseURL, so a relative path
                // becomes an absolute download address.
                listOf(
                    "wget " + baseURL.resolve(downloadURLs["debian"]!!.url),
                    "sudo apt install ./$linuxPackageFileName",
                )
            } else {
                listOf()
            }

    data class Download(
        val url: String,
    )
}
