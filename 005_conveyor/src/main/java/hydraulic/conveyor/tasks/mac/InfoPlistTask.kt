/*
 * Builds an Info.plist file, starting from the signing task's plist. Sparkle update keys, URL
 * types and document types are added over it, and the map is rendered to a file that the cache
 * entry then resolves. Keys set later replace earlier ones, so the user's Sparkle options win over
 * the computed update settings.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.ConveyorBuild
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.renderPList
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import java.nio.file.Path

/**
 * The app's Info.plist: the signing Info.plist plus Sparkle's feed URL for the CPU and public
 * update key, update checks as `app.mac.updates` asks (overridden by `app.mac.sparkle-options`),
 * the URL schemes and the document types of the file associations. The result is the file.
 */
@MacMachineScope
class InfoPlistTask(
    build: ConveyorBuild,
    private val config: MacConfigAccess,
    private val keys: MacKeys,
    private val cpu: CPUArchitecture,
    private val signingInfo: SigningInfoPlistTask,
) : CachedBuildTask<Path>(build, 1) {
    /**
     * The feed, update key, update mode, options, bundle ID, schemes and associations that build
     * reads are each rendered here. A change to any of them therefore yields a different key.
     */
    override fun getCacheKey() = """
        Info.plist for $cpu
        Feed: ${config.sparkleURL(cpu)}
        Update key: ${keys.sparklePublicKeyAsString}
        Updates: ${config.updateMode}
        Sparkle options: ${config.sparkleOptions.render()}
        Bundle ID: ${config.rdnsName}
        URL schemes: ${config.urlSchemes}
        File associations: ${config.fileAssociations}
    """.trimIndent()

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve("Info.plist")

    override fun build(shell: Shell) {
        // A LinkedHashMap keeps the signing plist's key order and lets the entries below replace
        // or add keys.
        val plist = LinkedHashMap<String, Any?>(signingInfo.result.unwrapped())
        plist["SUFeedURL"] = config.sparkleURL(cpu)
        plist["SUPublicEDKey"] = keys.sparklePublicKeyAsString
        plist["SUEnableAutomaticChecks"] = config.updateMode != AppConfig.UpdatesMode.NONE
        plist["SUAutomaticallyUpdate"] = config.updateMode != AppConfig.UpdatesMode.NONE
        // Sparkle's shortest allowed interval: an aggressive app checks hourly, not daily.
        if (config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE) plist["SUScheduledCheckInterval"] = 3600
        // These are put after the computed entries, so an option such as SUScheduledCheckInterval
        // given here overrides the hourly value.
        plist.putAll(config.sparkleOptions.unwrapped())
        if (config.urlSchemes.isNotEmpty())
            plist["CFBundleURLTypes"] = listOf(mapOf("CFBundleURLName" to config.rdnsName, "CFBundleURLSchemes" to config.urlSchemes))
        val associations = config.fileAssociations
        if (associations.isNotEmpty()) {
            plist["CFBundleDocumentTypes"] = associations.map { a ->
                mapOf("CFBundleTypeRole" to "Editor", "LSHandlerRank" to "Default", "CFBundleTypeExtensions" to a.extensions.ifEmpty { null },
                    "CFBundleTypeMIMETypes" to a.mimeType?.let { listOf(it) }, "LSItemContentTypes" to a.uti?.let { listOf(it) })
            }
            // Only associations with a UTI are declared as imported types. If none has one, the
            // key is left out rather than written as an empty list.
            associations.filter { it.uti != null }.ifEmpty { null }?.let { declared ->
                plist["UTImportedTypeDeclarations"] = declared.map { a ->
                    mapOf("UTTypeIdentifier" to a.uti, "UTTypeConformsTo" to listOf("public.data"),
                        "UTTypeTagSpecification" to mapOf("public.filename-extension" to a.extensions, "public.mime-type" to a.mimeType))
                }
            }
        }
        shell.write("Info.plist", renderPList(plist, "    "))
    }
}
