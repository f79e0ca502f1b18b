/*
 * Holds signing-key settings whose key lives in an HSM key store carried by the config; closing it
 * logs off that store's provider.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.corda.networkmanage.tool.pki.common.PKIToolHsmKeyStore

data class HsmSigningKeyConfig(
        override val alias: String,
        override val algorithm: String,
        val keyStore: PKIToolHsmKeyStore
) : SigningKeyConfig(alias, algorithm) {

    override fun close() {
        keyStore.provider.logoff()
    }

}
