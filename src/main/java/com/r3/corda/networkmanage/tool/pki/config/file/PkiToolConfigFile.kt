package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.common.CORDA_TYPE_SEPARATOR
import com.r3.corda.networkmanage.tool.pki.common.CordaTypeSpecification
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CORDA_KEY_STORE_PASSWORD
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CORDA_NETWORK_TRUST_STORE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CORDA_NETWORK_TRUST_STORE_CONFIG_FILE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CORDA_SSL_TRUST_STORE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CORDA_SSL_TRUST_STORE_CONFIG_FILE
import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.PkiToolConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ValidationError
import com.r3.enm.nsdefaults.NetworkServicesExitFlags

/**
 * A class representing the structure of the config file of the PKI tool.
 *
 * @param defaultPassword The default password to use as the keystore password, if not specified.
 * @param defaultKeyStores List of keystore aliases that will be used for looking for public keys.
 * @param defaultCertificatesStores List of certificate store aliases for storing generated certificates, that will be used
 *                                  in the case where the the [CertificateConfigFile.includeIn] field is set to null.
 * @param keyStores A map of key store aliases together with the configuration for the key stores.
 * @param certificatesStores A map of certificate-store aliases together with the corresponding configuration.
 * @param certificates A map of certificate aliases with corresponding configuration.
 */
data class PkiToolConfigFile(
        val defaultPassword: String?,
        val defaultKeyStores: List<String> = emptyList(),
        val defaultCertificatesStores: List<String> = emptyList(),
        val keyStores: Map<String, KeyStoreConfigFile> = emptyMap(),
        val certificatesStores: Map<String, CertificateStoreConfigFile> = emptyMap(),
        val certificates: Map<String, CertificateConfigFile>) {
    /**
     * Key stores pointed by the Corda type specifications.
     */
    private val cordaTypeDefaultKeyStores: Map<String, KeyStoreConfig> by lazy {
        // valueOf throws IllegalArgumentException if cordaTypeName names no
        // CordaTypeSpecification.
        certificates.values
                .filter { it.cordaTypeName != null }
                .map { certificateConfig ->
                    val cordaType = CordaTypeSpecification.valueOf(certificateConfig.cordaTypeName!!)
                    // Without a default password the specification's own key store configuration
                    // is used unchanged.
                    val keyStoreConfigFile = if (defaultPassword == null) {
                        cordaType.keyStoreConfigFile
                    } else {
                        // The default password has been specified and it has to be inserted into the key store configuration.
                        cordaType.keyStoreConfigFile.copy(password = defaultPassword)
                    }
                    // Fails with a null-pointer error if the Corda type's certificate
                    // configuration has no key; the key store is registered under the first
                    // includeIn alias of that key.
                    val key = cordaType.certificateConfigurationFile.key!!
                    val keyStoreAlias = key.includeIn.first()
                    // Two Corda types sharing a key store alias collapse into one entry in toMap,
                    // the later one winning.
                    keyStoreAlias to keyStoreConfigFile.toKeyStoreConfig(keyStoreAlias, defaultPassword)
                }
                .toMap()
    }

    /**
     * Certificate stores pointed by the Corda type specifications.
     */
    private val cordaTypeDefaultCertificatesStores: Map<String, CertificateStoreConfig> by lazy {
        val result = mutableMapOf<String, CertificateStoreConfig>()
        certificates.values
                .filter { it.cordaTypeName != null }
                .forEach { certificateConfig ->
                    val cordaType = CordaTypeSpecification.valueOf(certificateConfig.cordaTypeName!!)
                    // A null includeIn adds no certificate store for this Corda type; only the
                    // first alias in the list decides which default store is created.
                    cordaType.certificateConfigurationFile.includeIn?.let { includeIn ->
                        when (includeIn.first()) {
                            DEFAULT_CORDA_SSL_TRUST_STORE -> {
                                // Several Corda types can point at the same trust store, so the
                                // store is built once and later entries for the same alias are
                                // ignored.
                                if (!result.containsKey(DEFAULT_CORDA_SSL_TRUST_STORE)) {
                                    val sslTrustStoreConfigFile = if (defaultPassword == null) {
                                        DEFAULT_CORDA_SSL_TRUST_STORE_CONFIG_FILE
                                    } else {
                                        // The default password has been specified and it has to be inserted into the key store configuration.
                                        DEFAULT_CORDA_SSL_TRUST_STORE_CONFIG_FILE.copy(password = defaultPassword)
                                    }
                                    result[DEFAULT_CORDA_SSL_TRUST_STORE] = sslTrustStoreConfigFile.toCertificateStoreConfig(defaultPassword)
                                }
                            }
                            DEFAULT_CORDA_NETWORK_TRUST_STORE -> {
                                if (!result.containsKey(DEFAULT_CORDA_NETWORK_TRUST_STORE)) {
                                    val networkTrustStoreConfigFile = if (defaultPassword == null) {
                                        DEFAULT_CORDA_NETWORK_TRUST_STORE_CONFIG_FILE
                                    } else {
                                        // The default password has been specified and it has to be inserted into the key store configuration.
                                        DEFAULT_CORDA_NETWORK_TRUST_STORE_CONFIG_FILE.copy(password = defaultPassword)
                                    }
                                    result[DEFAULT_CORDA_NETWORK_TRUST_STORE] = networkTrustStoreConfigFile.toCertificateStoreConfig(defaultPassword)
                                }
                            }
                            else -> {
                                // A Corda type may only point at one of the two known trust stores.
                                throw IllegalStateException("""Corda type specification has to have the `includeIn`
                        |attribute of the certificate configuration specified to
                        |be either network-root-truststore or corda-ssl-trust-store""".trimMargin())
                            }
                        }
                    }
                }
        // Empty when no certificate names a Corda type or none maps to a known trust store.
        result
    }

    /**
     * The function converting the [PkiToolConfigFile] instance into the an instance needed for the PKI tool runtime.
     *
     * @param ignoreCrlMissing Whether or not to ignore the lack of proper CRL distribution point setup across the certificate
     *                         hierarchy. The setup with no CRL distribution point is not suitable for production environment.
     *
     * @return An instance of [PkiToolConfig].
     */
    fun toPkiToolConfig(ignoreCrlMissing: Boolean, ctx: LoggingContext): PkiToolConfig {
        // An explicit keyStores map replaces the Corda type defaults entirely rather than merging
        // with them.
        val keyStoreConfigs: Map<String, KeyStoreConfig> = if (keyStores.isEmpty()) {
            cordaTypeDefaultKeyStores
        } else {
            keyStores.mapValues { (keyStoreAlias, keyStoreConfigFile) -> keyStoreConfigFile.toKeyStoreConfig(keyStoreAlias, defaultPassword) }
        }
        validateDefaultKeyStores(keyStoreConfigs)
        // As with key stores, any configured certificate store disables all Corda type default
        // stores.
        val certificatesStoresConfigs: Map<String, CertificateStoreConfig> = if (certificatesStores.isEmpty()) {
            cordaTypeDefaultCertificatesStores
        } else {
            certificatesStores.mapValues { (_, value) -> value.toCertificateStoreConfig(defaultPassword) }
        }

        // Checking whether or not `includeIn` attribute refers to the right certificate store.
        val keyAndCertificates = certificates.mapValues { (certificateAlias, keyAndCertificateConfigFile) ->
            keyAndCertificateConfigFile.includeIn?.forEach { certificateStoreAlias ->
                if (!certificatesStoresConfigs.containsKey(certificateStoreAlias)) {
                    // Aliases are checked against the resolved stores, so a default trust store
                    // from a Corda type counts as existing.
                    throw IllegalArgumentException("Certificate store alias `$certificateStoreAlias` does not exist in the provided configuration")
                }
            }

            keyAndCertificateConfigFile.toKeyAndCertificateConfig(
                    certificateAlias,
                    defaultCertificatesStores,
                    defaultKeyStores,
                    defaultPassword ?: DEFAULT_CORDA_KEY_STORE_PASSWORD,
                    keyStoreConfigs)
        }
        val config = PkiToolConfig(keyStoreConfigs, keyAndCertificates, certificatesStoresConfigs)
        // Checking whether the CRL configuration has been provided to the PKI ToolCLI.
        validateCrlConfiguration(config)?.run {
            // With the flag set, the error is downgraded to a warning and the config is still
            // returned.
            if (ignoreCrlMissing) {
                ctx.console.warn(msg)
                ctx.console.info("Ignoring the CRL config missing warning. Generating non-production PKI deployment...")
            } else {
                // Without the ignore flag a missing CRL setup ends the process with the
                // ValidationError exit code.
                exitOnError(this, ctx)
            }
        }
        return config
    }

    /**
     * Declared Nothing so callers need no return path; the throw only runs if System.exit returns,
     * for example when exit is blocked.
     */
    private fun exitOnError(error: ValidationError, ctx: LoggingContext): Nothing {
        ctx.console.error(error.msg)
        System.exit(NetworkServicesExitFlags.ValidationError.ordinal)
        throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
    }

    /**
     * Checks whether or not every certificate has been provided with a CRL in a consistent way meaning that
     * as far as the key-hierarchy goes, one of the following is true:
     *  1/ All keys are provided with CRL
     *  2/ All signing keys of the certificates are provided with CRL.
     *
     *  The function checks the case (2) and returns nothing but a warning.
     */
    private fun validateCrlConfiguration(config: PkiToolConfig): ValidationError? {
        // All the keys and certificates provided in the configuration.
        val keyAndCertificates = config.keysAndCertificates.values
        // All certificates (and keys) with a provided CRL.
        val crlSigningKeysAliases = keyAndCertificates.filter { it.certificate.crl != null }.map { it.key.alias }
        // Selecting all certificates that do not have CRL configured but their signing key is not acting as a CRL-signing key either.
        val invalidAliases = mutableSetOf<String>()
        // Certificates whose key signs a CRL are skipped, as they already carry CRL information.
        keyAndCertificates.filter { it.key.alias !in crlSigningKeysAliases }
                .forEach { kC ->
                    if (kC.certificate.isSelfSigned ||
                            kC.certificate.crlDistributionPoint != null ||
                            kC.certificate.signingKey.alias in crlSigningKeysAliases) {
                        // The certificate needs no CRL of its own.
                    } else {
                        // Reached only when the certificate is not self-signed, has no
                        // distribution point and its signing key is not a CRL-signing key.
                        invalidAliases.add(kC.certificate.alias)
                    }
                }

        return if (invalidAliases.isEmpty()) {
            null
        } else {
            val result = invalidAliases.map { alias ->
                val cordaTypeName = certificates[alias]?.cordaTypeName
                if (cordaTypeName != null) {
                    // Reporting "::type" when the alias equals the type's own alias, and
                    // "alias::type" otherwise, e.g. "myroot::ROOT_CA" for a renamed alias.
                    if (alias != CordaTypeSpecification.valueOf(cordaTypeName).alias) {
                        "$alias$CORDA_TYPE_SEPARATOR$cordaTypeName"
                    } else {
                        CORDA_TYPE_SEPARATOR + cordaTypeName
                    }
                } else {
                    alias
                }
            }

            ValidationError("""Certificates aliased `$result` has no CRL information configured.
                |The output of the PKI Tool execution is not suitable for the production deployment.
                |If the there is no CRL support required and the certificate hierarchy is going to be used
                |in a non-production deployment, please use --ignore-missing-crl flag during the PKI Tool execution.
                |More information can be found at http://docs.example""".trimMargin())
        }
    }

    /**
     * Checks whether or not the key stores with the type of HSM, that have been provided as the default key stores are valid.
     * They are only valid, if there is a single such entry or all entries are of Local-type.
     */
    private fun validateDefaultKeyStores(parsedKeyStores: Map<String, KeyStoreConfig>) {
        if (defaultKeyStores.isEmpty()) return
        val singleHsm = defaultKeyStores.size == 1
        // An empty list or unknown alias fails the Local check, so two or more entries must all
        // resolve to LocalKeyStoreConfig; a single entry passes whatever its type.
        val allLocal = defaultKeyStores.all { parsedKeyStores[it] is LocalKeyStoreConfig }
        require(singleHsm || allLocal) { """The `defaultKeyStores` needs to hold a single HSM-type key store
                |or all the elements need to be of Local-type""".trimMargin() }
    }
}
