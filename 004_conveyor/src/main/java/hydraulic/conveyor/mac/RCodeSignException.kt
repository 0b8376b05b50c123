/*
 * Defines an exception type that carries only a message string.
 */
package hydraulic.conveyor.mac

class RCodeSignException(message: String) : Exception(message)
