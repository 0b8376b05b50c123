/*
 * Warns once when a config section has a nested key of the same name, listing each doubled path,
 * e.g. "mac.mac.inputs".
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.bulletedList

fun Config.copyPasteErrorCheck(subPath: String) {
    if (hasPath(subPath)) {
        val list = getConfig(subPath).entrySet().map { (path, _) -> "$subPath.$subPath.$path" }
        PrintUtils.warnOnce("Your `${subPath}` config object has an `${subPath}` subkey, this is likely a mistake:\n${list.bulletedList()}")
    }
}
