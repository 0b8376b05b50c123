/*
 * Adapts the app-wide and Linux config, the target machine and the Linux signing keys to the
 * ConfigAccess interface that the Linux package contents builder reads. Most properties are set
 * once from appConfig or linux when the object is built. compressionLevel and pgpSigner are
 * getters, so they read linux and keys again on each access. toString gives a readable summary of
 * these settings.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.cryptography.PGPClearSigner
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import java.net.URI

@LinuxMachineScope
open class LinuxConfigAccess(
    appConfig: AppConfig,
    linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys
) : LinuxPackageContentsBuilder.ConfigAccess {

    override val prefix = linux.prefix
    override val installPath = linux.installPath
    override val linux = linux
    override val fsname = appConfig.fsname
    override val longFsname = appConfig.longFsname
    override val longFsnameDir = appConfig.longFsnameDir
    override val displayName = appConfig.displayName
    override val rdnsName = appConfig.rdnsName
    override val vendor = appConfig.vendor
    override val version = appConfig.version
    override val revision = appConfig.revision
    override val http = appConfig.http
    /**
     * The repository base URL comes from the app's site config, not from the Linux section.
     */
    override val repoBaseURL = appConfig.site.baseURL
    override val urlSchemes = appConfig.urlSchemes
    override val debianDistro = linux.distribution

    override val compressionLevel: AppConfig.CompressionLevel
        get() = linux.compressionLevel

    override val pgpSigner: PGPClearSigner
        get() = keys.signer

    override fun toString(): String {
        // Lines of linux.toString() that are blank are dropped before they go into the template,
        // and the final joinToLines trims every line, which removes the source indentation of the
        // raw string and of the embedded config text.
        return """
        Package will be compressed at level $compressionLevel for $machine
    
        Prefix: $prefix
        Install Path: $installPath
        Long Fsname: $longFsname
        Long Fsname Dir: $longFsnameDir
        RDNS Name: $rdnsName
        Vendor: $vendor
        Version: $versionString
        Contact email: ${linux.contactEmail}
        URL schemes: ${urlSchemes.joinToString()}
        Debian distro: $debianDistro
        
        ## All Linux related settings
        
        ${linux.toString().splitToLineSequence().filterNot { it.isBlank() }.joinToLines()}
        
        ## HTTP
        
        $http
    """.splitToLineSequence().joinToLines { it.trim() }
    }
}
