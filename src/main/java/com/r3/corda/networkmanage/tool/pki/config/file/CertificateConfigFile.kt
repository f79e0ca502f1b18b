/*
 * Converts an all-nullable, file-level certificate definition into a runtime key-and-certificate
 * config. The entry point, toKeyAndCertificateConfig, first builds the key config, then the
 * certificate config, then pairs them according to whether the key is local or HSM. Missing values
 * are filled in two layers: first from the template of the named Corda type, then from fixed
 * defaults such as CERT_EXPIRY_DAYS, DEFAULT_KEY_USAGES and DEFAULT_KEY_PURPOSES. A non-empty
 * default store list passed in by the caller takes precedence over a store list from the type
 * template.
 */
package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.common.CERT_EXPIRY_DAYS
import com.r3.corda.networkmanage.tool.pki.common.CordaTypeSpecification
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_PURPOSES
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_USAGES
import com.r3.corda.networkmanage.tool.pki.common.KeyPurposeEnum
import com.r3.corda.networkmanage.tool.pki.common.KeyUsageEnum
import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyAndCertificateConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyConfig
import com.r3.corda.networkmanage.tool.pki.hsm.HsmKeyAndCertificateConfig
import com.r3.corda.networkmanage.tool.pki.local.LocalKeyAndCertificateConfig

import java.net.URL

import net.corda.core.internal.CertRole

import org.bouncycastle.asn1.x500.X500Name

/**
 * Configuration file format for certificate configs
 *
 * @param key key configuration
 * @param signedBy an alias of the another certificate config for which this one will be signed by
 * @param signingKey signing key override
 * @param isSelfSigned defines whether certificate should be self-signed
 * @param includeIn the list of the key store aliases where the certificate will be included
 * @param validDays amount of the days the certificate should be valid
 * @param subject x509 certificate subject
 * @param crl CRL information
 * @param role Corda certificate role
 * @param keyUsages certificate's key usage flags
 * @param keyPurposes certificate's extended key usage flags
 * @param issuesCertificates certificate will have CA:true if true
 * @param cpsUrl cps url
 * @param authorityAccessInfo certificate ad authority and ca issuer entries
 * @param cordaTypeName identifier of corda certificate configuration type
 * @param crlDistributionUrl CRL Distribution endpoint URL
 * @param crlIssuer issuer's X500 name
 */
data class CertificateConfigFile(val key: KeyConfigFile? = null,
                                 val signedBy: String? = null,
                                 val signingKey: SigningKeyConfigFile? = null,
                                 val isSelfSigned: Boolean? = null,
                                 val includeIn: List<String>? = null,
                                 val validDays: Int? = null,
                                 val subject: String? = null,
                                 val crl: CrlConfigFile? = null,
                                 val role: CertRole? = null,
                                 val keyUsages: List<KeyUsageEnum>? = null,
                                 val keyPurposes: List<KeyPurposeEnum>? = null,
                                 val issuesCertificates: Boolean? = null,
                                 val cpsUrl: String? = null,
                                 val authorityAccessInfo: AuthorityAccessInfoConfigFile? = null,
                                 val cordaTypeName: String? = null,
                                 val crlDistributionUrl: URL? = null,
                                 val crlIssuer: X500Name? = null) {

    /**
     * Resolved once, on first access, and null when cordaTypeName is null or empty. valueOf throws
     * IllegalArgumentException for a name that matches no constant, so an unknown type fails at
     * conversion time.
     */
    private val cordaType by lazy { cordaTypeName?.takeIf { it.isNotEmpty() }?.let { CordaTypeSpecification.valueOf(it) } }

    /**
     * Returns a copy in which each null field takes the type template's value, while explicit
     * values always win. For includeIn, a non-empty defaultCertificatesStores replaces the
     * template's list: with includeIn null, defaults ["a"] and a template list of ["b"], the
     * result is ["a"]. crlDistributionUrl and crlIssuer have no template fallback. cordaTypeName
     * is not copied, so the copy resolves no Corda type of its own.
     */
    private fun withDefaultCordaTypeValues(defaultCertificatesStores: List<String>): CertificateConfigFile {
        val cordaTypeConfig = cordaType?.certificateConfigurationFile
        return CertificateConfigFile(
                key = key ?: cordaTypeConfig?.key,
                signedBy = signedBy ?: cordaTypeConfig?.signedBy,
                signingKey = signingKey ?: cordaTypeConfig?.signingKey,
                isSelfSigned = isSelfSigned ?: cordaTypeConfig?.isSelfSigned,
                includeIn = includeIn ?: if (defaultCertificatesStores.isEmpty()) cordaTypeConfig?.includeIn else defaultCertificatesStores,
                validDays = validDays ?: cordaTypeConfig?.validDays,
                subject = subject ?: cordaTypeConfig?.subject,
                crl = crl ?: cordaTypeConfig?.crl,
                role = role ?: cordaTypeConfig?.role,
                keyUsages = keyUsages ?: cordaTypeConfig?.keyUsages,
                keyPurposes = keyPurposes ?: cordaTypeConfig?.keyPurposes,
                issuesCertificates = issuesCertificates ?: cordaTypeConfig?.issuesCertificates,
                cpsUrl = cpsUrl ?: cordaTypeConfig?.cpsUrl,
                authorityAccessInfo = authorityAccessInfo ?: cordaTypeConfig?.authorityAccessInfo,
                crlDistributionUrl = crlDistributionUrl,
                crlIssuer = crlIssuer
        )
    }

    private fun toCertificateConfig(certificateAlias: String,
                                     keyAlias: String?,
                                     defaultKeyStores: List<String>,
                                     keyStores: Map<String, KeyStoreConfig>,
                                     defaultPassword: String?,
                                     defaultCertificatesStores: List<String>): CertificateConfig {
        val default = withDefaultCordaTypeValues(defaultCertificatesStores)
        // With neither signingKey nor signedBy set, the certificate is signed by the key under its
        // own alias.
        val signingKeyConfigFile = default.signingKey ?: SigningKeyConfigFile(default.signedBy ?: certificateAlias)
        val signingKeyConfig = signingKeyConfigFile.toSigningKeyConfig(defaultPassword, defaultKeyStores, keyStores)
        // isSelfSigned, when not set explicitly, compares the signing alias with the key alias.
        // For alias "root" with no signedBy and key alias "root", the result is true. For alias
        // "inter" with signedBy "root", the result is false. subject has no fixed default, so it
        // must come from the file or from the type template.
        return CertificateConfig(
                signingKey = signingKeyConfig,
                isSelfSigned = default.isSelfSigned ?: (signingKeyConfigFile.alias == keyAlias),
                includeIn = default.includeIn ?: emptyList(),
                validDays = default.validDays ?: CERT_EXPIRY_DAYS,
                subject = X500Name(default.subject),
                crl = default.crl?.toCrlConfig(),
                role = default.role,
                keyUsages = default.keyUsages ?: DEFAULT_KEY_USAGES,
                keyPurposes = default.keyPurposes ?: DEFAULT_KEY_PURPOSES,
                issuesCertificates = default.issuesCertificates ?: true,
                cpsUrl = default.cpsUrl,
                authorityAccessInfo = default.authorityAccessInfo?.toAuthorityAccessInfoConfig(),
                alias = certificateAlias,
                crlDistributionPoint = default.crlDistributionUrl,
                crlIssuer = default.crlIssuer
        )
    }

    /**
     * Validates and assembles the complete config for one certificate alias. The key config is
     * built first because its alias feeds the self-signed check in toCertificateConfig.
     */
    fun toKeyAndCertificateConfig(certificateAlias: String,
                                  defaultCertificatesStores: List<String>,
                                  defaultKeyStores: List<String>,
                                  defaultPassword: String?,
                                  keyStores: Map<String, KeyStoreConfig>): KeyAndCertificateConfig<*> {
        // If no key section is present, a key named after the certificate alias is synthesized.
        val keyConfigFile = key ?: KeyConfigFile(certificateAlias, retrieveKeyIncludeIn(defaultKeyStores))
        val keyConfig = keyConfigFile.toKeyConfig(certificateAlias, defaultKeyStores, defaultPassword, keyStores)
        val certificateConfig = toCertificateConfig(certificateAlias, keyConfig.alias, defaultKeyStores, keyStores, defaultPassword, defaultCertificatesStores)
        // Any KeyConfig subtype other than local or HSM is rejected with IllegalArgumentException.
        return when (keyConfig) {
            is LocalKeyConfig -> LocalKeyAndCertificateConfig(keyConfig, certificateConfig)
            is HsmKeyConfig -> HsmKeyAndCertificateConfig(keyConfig, certificateConfig)
            else -> throw IllegalArgumentException("Unknown key configuration type: $keyConfig")
        }
    }

    /**
     * Supplies the store list for a synthesized key. When caller defaults exist, an empty list is
     * returned here and the type template's list is not consulted.
     */
    private fun retrieveKeyIncludeIn(defaultKeyStores: List<String>): List<String> =
        if (defaultKeyStores.isNotEmpty()) {
            emptyList()
        } else {
            // The non-null assertion throws NullPointerException if the Corda type's template
            // defines no key section. Without a Corda type, the result is an empty list.
            cordaType?.let { it.certificateConfigurationFile.key!!.includeIn } ?: emptyList()
        }
}
