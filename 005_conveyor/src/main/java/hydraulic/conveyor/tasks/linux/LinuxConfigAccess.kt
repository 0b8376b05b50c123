package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence

/**
 * Exposes config file nodes as properties for easy access. The values are read from the
 * app config once, when this object is constructed.
 */
@LinuxMachineScope
open class LinuxConfigAccess(
    appConfig: AppConfig,
    linux: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys,
) : LinuxPackageContentsBuilder.ConfigAccess {
    /**
     * Most values below are copied once at construction, so later changes to the config views are
     * not seen here.
     */
    override val prefix = linux.prefix
    override val installPath = linux.installPath
    override val linux = linux
    override val fsname = appConfig.fsname
    override val longFsname = appConfig.longFsname
    override val longFsnameDir = appConfig.longFsnameDir
    override val rdnsName = appConfig.rdnsName
    override val vendor = appConfig.vendor
    override val version = appConfig.version
    override val revision = appConfig.revision
    override val http = appConfig.http
    override val repoBaseURL = appConfig.site.baseURL
    override val urlSchemes = appConfig.urlSchemes
    /**
     * These two are getters, not stored values, so they are read from linux and keys on every
     * access.
     */
    override val compressionLevel get() = linux.compressionLevel
    override val pgpSigner get() = keys.signer

    /**
     * Every line is trimmed after interpolation, so the multi-line linux dump and http text lose
     * their indentation too.
     */
    override fun toString(): String =
        """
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
        
        ## All Linux related settings
        
        ${linux.toString().splitToLineSequence().filterNot { it.contains("contactEmail") }.joinToLines()}
        
        ## HTTP
        
        $http
    """.splitToLineSequence().joinToLines { it.trim() }
}
