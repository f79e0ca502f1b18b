/*
 * Connection details for an HSM key store: host, port, authenticating users, alias, and a
 * username-to-password map kept in insertion order.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.enm.nsconfig.common.Authentication

import java.util.LinkedHashMap

data class HsmKeyStoreConfig(
        val host: String,
        val port: Int,
        val users: List<Authentication>,
        override val keyStoreAlias: String,
        val usernameWithPassword: MutableMap<String, String> = LinkedHashMap()
): KeyStoreConfig(keyStoreAlias) {
    /**
     * For example, port 288 and host hsm1 give 288@hsm1.
     */
    fun getDevice(): String {
        return "${port}@${host}"
    }
}
