/*
 * Resolves a user-supplied signing key entry into a runtime signing key config. An entry without a
 * group becomes a local key holding an algorithm and password. An entry with a group becomes an
 * HSM key bound to a named HSM key store from the supplied map. That store's device, together with
 * the group and specifier, feeds createProvider, and the resulting provider is wrapped with the
 * store as the key's HSM key store.
 */
package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_SPECIFIER
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_SIGNATURE_ALGORITHM
import com.r3.corda.networkmanage.tool.pki.common.PKIToolHsmKeyStore
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmSigningKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalSigningKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.SigningKeyConfig

import net.corda.core.crypto.Crypto

data class SigningKeyConfigFile(
        val alias: String,
        val algorithm: String? = null,
        val password: String? = null,
        val group: String? = null,
        val specifier: Int? = null,
        val keyStore: String? = null
) {

    fun toSigningKeyConfig(
            defaultPassword: String?,
            defaultKeyStores: List<String>,
            keysStores: Map<String, KeyStoreConfig>
    ): SigningKeyConfig {
        // Both a null and an empty group select the local path, so `group!!` in the HSM branch
        // cannot fail.
        return if (group.isNullOrEmpty()) {
            // The password falls back to defaultPassword and then to an empty string. Unlike the
            // key store conversion, a missing password does not fail here.
            val pwd = password ?: defaultPassword ?: ""
            LocalSigningKeyConfig(alias, defaultAlgorithm(algorithm), pwd)
        } else {
            // HSM key store needs to be defined in the key store configuration.
            // We can either use an explicitly declared instance, look up a default one or, alternatively,
            // we use the fact that if there is only one defined
            val hsmKeyStoreAlias = if (keyStore != null) {
                val hsmKeyStore = keysStores[keyStore] ?: throw IllegalArgumentException("The key store configuration aliased `${keyStore}` for the HSM signing key cannot be found")
                if (hsmKeyStore !is HsmKeyStoreConfig) throw IllegalArgumentException("The key store configuration aliased `${keyStore}` is not of the HSM type")
                keyStore
            } else if (defaultKeyStores.size == 1) {
                val defaultKeyStore = defaultKeyStores.first()
                val hsmKeyStore = keysStores[defaultKeyStore] ?: throw IllegalArgumentException("""Cannot find the signing key store configuration for the HSM signing key.
                        |Using default key store: $defaultKeyStore""".trimMargin())
                if (hsmKeyStore !is HsmKeyStoreConfig) throw IllegalArgumentException("The key store configuration aliased `${defaultKeyStore}` is not of the HSM type")
                defaultKeyStore
            } else {
                throw IllegalArgumentException("""Cannot find a valid key store configuration for the HSM signing key within the default key store configurations.
                        | Default key store configurations = $defaultKeyStores. Specify the key store explicitly in the
                        | `signingKey` section.
                    """.trimMargin()
                )
            }
            // The cast cannot fail, because whichever branch chose the alias already checked that
            // it maps to an HsmKeyStoreConfig.
            val hsmKeyStore = keysStores[hsmKeyStoreAlias] as HsmKeyStoreConfig
            // A missing specifier falls back to DEFAULT_KEY_SPECIFIER.
            val provider = createProvider(group!!, specifier ?: DEFAULT_KEY_SPECIFIER, hsmKeyStore.getDevice())
            HsmSigningKeyConfig(alias, defaultAlgorithm(algorithm), PKIToolHsmKeyStore(provider, hsmKeyStore, hsmKeyStoreAlias))
        }
    }

    /**
     * Returns the signatureName of the scheme found for the given name. It returns
     * DEFAULT_SIGNATURE_ALGORITHM when algorithm is null or the scheme's signatureName is null.
     */
    private fun defaultAlgorithm(algorithm: String?): String {
        algorithm?.run {
            Crypto.findSignatureScheme(algorithm).signatureName?.run { return this }
        }

        return DEFAULT_SIGNATURE_ALGORITHM
    }
}
