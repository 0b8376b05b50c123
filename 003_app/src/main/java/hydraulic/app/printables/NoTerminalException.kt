/*
 * User-facing error for when no supported terminal can be used.
 */
package hydraulic.app.printables

import hydraulic.utils.error.UserError

class NoTerminalException() : UserError("No supported terminal is available.")
