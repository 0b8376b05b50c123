/*
 * Renders the given keys, when invoked, as one comma-separated line.
 */
package hydraulic.diskcache

internal class OpenedKeysMessage(
  private val openedKeys: Set<String>
) : () -> String {
  override fun invoke() = "Opened keys: ${openedKeys.joinToString()}"
}
