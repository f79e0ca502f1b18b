package com.r3.corda.networkmanage.tool.pki.config.file

import com.fasterxml.jackson.annotation.JsonProperty
import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateStoreConfig
import java.nio.file.Path

/**
 * Configuration file format for a certificate store; in the config file, [storePath] is written `file`.
 */
data class CertificateStoreConfigFile(
        @JsonProperty("file") val storePath: Path,
        val password: String? = null
) {
    /** The store's own password wins over [defaultPassword]; with neither, the store is refused. */
    fun toCertificateStoreConfig(defaultPassword: String?): CertificateStoreConfig {
        // Only a null password falls through: the store's own password wins, then defaultPassword,
        // and with neither the store is refused.
        val storePassword = password ?: defaultPassword
                ?: throw IllegalArgumentException("Missing certificate store password configuration for $storePath and the default password has not been specified.")
        // The path is kept exactly as written in the config.
        return CertificateStoreConfig(storePath, storePassword)
    }
}
