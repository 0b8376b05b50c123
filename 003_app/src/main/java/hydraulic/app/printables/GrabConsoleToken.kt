/*
 * Singleton marker whose text form is empty, so printing it shows nothing.
 */
package hydraulic.app.printables

object GrabConsoleToken {
    override fun toString(): String {
        return ""
    }
}
