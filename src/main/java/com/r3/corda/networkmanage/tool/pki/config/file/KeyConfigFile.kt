/*
 * Turns one key entry from the configuration file, whose fields are all optional, into a runtime
 * KeyConfig for either an HSM or a set of local key stores. toKeyConfig resolves the alias and
 * target store names against the given defaults and checks that every name exists in keyStores.
 * getIncludeInKeyStoresType then picks the branch by requiring all target stores to be of one
 * kind. The HSM branch fills unset settings from the DEFAULT_ constants and opens a provider for
 * its single store. The local branch maps names to key stores and resolves a password, and every
 * failed check surfaces as IllegalArgumentException.
 */
package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CURVE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_ALGORITHM
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_EXPORT
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_GEN_MECHANISM
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_GROUP
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_OVERRIDE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_SPECIFIER
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_STORE_EXTERNAL
import com.r3.corda.networkmanage.tool.pki.common.PKIToolHsmKeyStore
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyStoreConfig

/**
 * Each field left null or empty falls back to an argument of toKeyConfig or a DEFAULT_ constant.
 */
data class KeyConfigFile(
        val alias: String? = null,
        val includeIn: List<String> = emptyList(),
        val group: String? = null,
        val specifier: Int? = null,
        val storeExternal: Boolean? = null,
        val override: Int? = null,
        val export: Int? = null,
        val curve: String? = null,
        val genMechanism: Int? = null,
        val algorithm: String? = null,
        val password: String? = null
) {
    fun toKeyConfig(
            defaultAlias: String,
            defaultKeyStores: List<String>,
            defaultPassword: String?,
            keyStores: Map<String, KeyStoreConfig>
    ): KeyConfig {
        val keyAlias = this.alias ?: defaultAlias
        // A non-empty includeIn replaces defaultKeyStores entirely rather than merging; e.g.
        // includeIn = [] with defaultKeyStores = ["a", "b"] gives ["a", "b"], while both empty
        // throws.
        val notEmptyIncludeIn = if (includeIn.isEmpty()) {
            if (defaultKeyStores.isEmpty()) {
                throw IllegalArgumentException("Key stores for the the key aliased $keyAlias are not specified")
            }
            defaultKeyStores
        } else {
            includeIn
        }
        // Validating every name up front reports the first unknown alias by name before any config
        // is built.
        notEmptyIncludeIn.forEach {
            require(keyStores.containsKey(it)) {
                "Key store aliased `$it` does not exist in the provided configuration"
            }
        }
        val includeInStores = notEmptyIncludeIn.filterOutNotNull(keyStores)
        // notEmptyIncludeIn is never empty here and each name resolved, so UNDEFINED cannot come
        // back and the else branch handles only LOCAL.
        return when (getIncludeInKeyStoresType(keyAlias, includeInStores)) {
            KeyStoreType.HSM -> {
                // An HSM key lives on one device, so includeIn = ["hsm1", "hsm2"] is rejected even
                // when both are HSM stores.
                require(notEmptyIncludeIn.size == 1) {
                    """The HSM key can be generated in a single HSM,
                    |therefore specifying multiple default key stores is not allowed""".trimMargin()
                }
                val actualGroup = group ?: DEFAULT_KEY_GROUP
                val actualSpecifier = specifier ?: DEFAULT_KEY_SPECIFIER
                val actualStoreExternal = storeExternal ?: DEFAULT_KEY_STORE_EXTERNAL
                val signingKeyStoreAlias = notEmptyIncludeIn.first()
                // The cast holds because getIncludeInKeyStoresType already confirmed every target
                // store is an HsmKeyStoreConfig.
                val signingKeyStoreConfig = keyStores[signingKeyStoreAlias] as HsmKeyStoreConfig
                // The provider is built from the same resolved group, specifier and storeExternal
                // that go into HsmKeyConfig, so the connection and the key settings agree; the
                // store's device serves as the auth service.
                val hsmConnectorConfig = PKIToolHsmKeyStore(
                        createProvider(
                                group = actualGroup,
                                specifier = actualSpecifier,
                                authService = signingKeyStoreConfig.getDevice(),
                                storeExternal = actualStoreExternal
                        ),
                        signingKeyStoreConfig,
                        signingKeyStoreAlias
                )
                HsmKeyConfig(
                        group = actualGroup,
                        specifier = actualSpecifier,
                        alias = keyAlias,
                        storeExternal = actualStoreExternal,
                        override = override ?: DEFAULT_KEY_OVERRIDE,
                        export = export ?: DEFAULT_KEY_EXPORT,
                        curve = curve ?: DEFAULT_CURVE,
                        genMechanism = genMechanism ?: DEFAULT_KEY_GEN_MECHANISM,
                        includeIn = hsmConnectorConfig
                )
            }
            else -> {
                // Only this branch needs a password: the entry's own wins, then defaultPassword,
                // and if both are null the call throws.
                LocalKeyConfig(
                        alias = keyAlias,
                        includeIn = notEmptyIncludeIn.map { (keyStores[it] as LocalKeyStoreConfig).keyStore },
                        algorithm = algorithm ?: DEFAULT_KEY_ALGORITHM,
                        password = password ?: defaultPassword
                        ?: throw IllegalArgumentException("The key `password` configuration is missing and the default one is not specified")
                )
            }
        }
    }

    /**
     * Maps each name to its config in the same order, throwing on a name missing from keyStores
     * instead of dropping it.
     */
    private fun List<String>.filterOutNotNull(
            keyStores: Map<String, KeyStoreConfig>
    ): List<KeyStoreConfig> {
        return this.map {
            requireNotNull(keyStores[it]) {
                "Key store aliased $it cannot be found in the list of key stores"
            }
        }
    }

    /**
     * Classifies by the first store's type, then requires every other store to match; e.g. [HSM,
     * local] throws naming keyAlias.
     */
    private fun getIncludeInKeyStoresType(keyAlias: String, keyStores: List<KeyStoreConfig>): KeyStoreType {
        if (keyStores.isEmpty()) {
            return KeyStoreType.UNDEFINED
        }
        return when (keyStores.first()) {
            is HsmKeyStoreConfig -> {
                require(keyStores.all { it is HsmKeyStoreConfig }) {
                    "All key stores for the key inclusion need to be of the same type. Inconsistent key stores for key aliased $keyAlias"
                }
                KeyStoreType.HSM
            }
            is LocalKeyStoreConfig -> {
                require(keyStores.all { it is LocalKeyStoreConfig }) {
                    "All key stores for the key inclusion need to be of the same type. Inconsistent key stores for key aliased $keyAlias"
                }
                KeyStoreType.LOCAL
            }
            else -> throw IllegalArgumentException("Unrecognised key store configuration type")
        }
    }

    /**
     * UNDEFINED is returned only for an empty store list.
     */
    private enum class KeyStoreType {
        HSM,
        LOCAL,
        UNDEFINED
    }
}
