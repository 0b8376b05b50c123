/*
 * Singleton marker whose toString gives an empty string, so it prints as nothing.
 */
package hydraulic.app.printables

object ReleaseConsoleToken {
    override fun toString(): String {
        return ""
    }
}
