/*
 * Converts one user-supplied key store entry into a runtime key store configuration. A set `file`
 * gives a local store, and a set `host` with no file gives an HSM store. Anything else is rejected
 * with IllegalArgumentException.
 */
package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyStoreConfig
import com.r3.enm.nsconfig.common.Authentication

import java.nio.file.Path

/**
 * DTO representing the key store configuration provided by a user
 * for a key store aliased with the key name in the 'keyStores' collection.
 */
data class KeyStoreConfigFile(
        val file: Path? = null,
        val password: String? = null,
        val host: String? = null,
        val port: Int? = null,
        val users: List<Authentication> = emptyList()
) {
    fun toKeyStoreConfig(keyStoreAlias: String, defaultPassword: String?): KeyStoreConfig {
        return if (file != null) {
            // An explicit password wins over the default, so file set, password null and
            // defaultPassword "x" yields "x". If both are null, the conversion fails.
            val keyStorePassword = password ?: defaultPassword ?: throw IllegalArgumentException("Missing key store password configuration and the default password has not been specified.")
            LocalKeyStoreConfig(file, keyStorePassword, keyStoreAlias)
        } else if (host != null) {
            val hsmPort = port ?: throw IllegalArgumentException("HSM port needs to be specified")
            // `users` defaults to an empty list, so an HSM entry that omits users is rejected
            // here.
            if (users.isEmpty()) throw IllegalArgumentException("At least one authentication configuration needs to be specified for the HSM key store configuration")
            HsmKeyStoreConfig(host, hsmPort, users, keyStoreAlias)
        } else {
            throw IllegalArgumentException("Either `file` or `host` needs to be specified")
        }
    }
}
