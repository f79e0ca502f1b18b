/*
 * Serves as the base for settings that pair a key with its certificate, leaving generation to
 * subclasses and supplying two helpers they call. getSignerData decides what signs the
 * certificate: the key itself when self-signed, or else a signing key. That signing key is found
 * either among the other configured key-and-certificate entries or, failing that, from the
 * certificate's own signing-key settings. Key stores are searched in iteration order for the first
 * one holding the signing alias, and a missing store raises IllegalArgumentException.
 * updateCertificatesStoresWithCertificate then writes the resulting certificate into each named
 * certificate store under the certificate's alias.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.corda.networkmanage.tool.pki.common.CrlData
import com.r3.corda.networkmanage.tool.pki.common.PkiToolKeyStore
import com.r3.corda.networkmanage.tool.pki.common.SignerData
import com.r3.enm.logging.LoggingContext

import java.security.KeyPair
import java.security.cert.X509Certificate

import net.corda.nodeapi.internal.crypto.X509KeyStore

import org.bouncycastle.asn1.x500.X500Name

abstract class KeyAndCertificateConfig<K : KeyConfig>(
        open val key: K,
        open val certificate: CertificateConfig
) {

    abstract fun generate(
            keyStores: Collection<PkiToolKeyStore>,
            certificates: List<KeyAndCertificateConfig<*>>,
            certificatesStores: Map<String, X509KeyStore>,
            ctx: LoggingContext)

    private fun containingAlias(keyStores: Collection<PkiToolKeyStore>, alias: String): PkiToolKeyStore? =
            keyStores.firstOrNull { it.contains(alias) }

    private fun notNullKeyStore(keyStore: PkiToolKeyStore?, keyAlias: String) = keyStore
            ?: throw IllegalArgumentException("""
                |The key store containing the signing key with alias = $keyAlias does not exist.
                |If this is an HSM key make sure you specify the key group correctly.""".trimMargin())

    protected fun getSignerData(keyStores: Collection<PkiToolKeyStore>,
                                keysAndCertificates: List<KeyAndCertificateConfig<*>>,
                                keyPair: KeyPair): SignerData {
        // A self-signed certificate is signed by its own key pair, so no issuer certificate or CRL
        // data is passed.
        return if (certificate.isSelfSigned) {
            SignerData(keyPair, key.findAlgorithm(), key.provider)
        } else {
            // An issuer configured in this same run is preferred, matched by key alias; its key is
            // read back from a store, so it must already be present in one of keyStores when this
            // is called.
            val signingKeyAndCertificate = keysAndCertificates.find { it.key.alias == certificate.signingKey.alias }
            if (signingKeyAndCertificate != null) {
                val signingKey = signingKeyAndCertificate.key
                val signingKeyAlias = signingKey.alias
                val signingKeyStore = notNullKeyStore(containingAlias(keyStores, signingKeyAlias), signingKeyAlias)
                val (signerCertificate, signerKeyPair) = signingKeyStore.getCertificateAndKeyPair(signingKey.alias, signingKey.password)
                // CRL data is attached only when the issuer's certificate config has a crl
                // section; the issuer name is taken from the signer certificate's encoded subject.
                val crlData = signingKeyAndCertificate.certificate.crl?.let { CrlData(X500Name.getInstance(signerCertificate.subjectX500Principal.encoded), it.crlDistributionUrl) }
                SignerData(signerKeyPair, signingKey.findAlgorithm(), signingKeyStore.provider, signerCertificate, crlData)
            } else {
                // When the issuer is not among the configured entries, the certificate's own
                // signingKey settings supply the alias, password and algorithm, and its
                // crlDistributionPoint and crlIssuer supply the CRL data.
                val signingKeyConfig = certificate.signingKey
                val signerKeyAlias = signingKeyConfig.alias
                val signerKeyPassword = signingKeyConfig.password
                val signerKeyAlgorithm = signingKeyConfig.algorithm
                // An HSM signing key carries its own key store, so the passed key stores are not
                // searched for it.
                val signerKeyStore: PkiToolKeyStore = if (signingKeyConfig is HsmSigningKeyConfig) {
                    signingKeyConfig.keyStore
                } else {
                    notNullKeyStore(containingAlias(keyStores, signerKeyAlias), signerKeyAlias)
                }

                val (signerCertificate, signerKeyPair) = signerKeyStore.getCertificateAndKeyPair(signerKeyAlias, signerKeyPassword)
                val crlDistributionPoint = certificate.crlDistributionPoint?.let { CrlData(certificate.crlIssuer, it) }
                SignerData(signerKeyPair, signerKeyAlgorithm, signerKeyStore.provider, signerCertificate, crlDistributionPoint)
            }
        }
    }

    /**
     * Because overwrite defaults to false, an alias already present in a store is left untouched
     * unless the caller asks otherwise. An unknown store alias in includeIn throws, and stores
     * listed before it may already have been updated.
     */
    protected fun updateCertificatesStoresWithCertificate(certificate: X509Certificate, certificatesStores: Map<String, X509KeyStore>, ctx: LoggingContext, overwrite: Boolean = false) {
        this.certificate.includeIn.forEach { certificatesStoreAlias ->
            val certificatesStore = certificatesStores[certificatesStoreAlias]
                    ?: throw IllegalArgumentException("Certificates store with `alias` = $certificatesStoreAlias cannot be found.")
            val alias = this.certificate.alias
            if (!certificatesStore.contains(alias) || overwrite) {
                certificatesStore.setCertificate(alias, certificate)
                ctx.console.info("""Certificate updated under the alias `$alias`
                                   |in the certificate store aliased `$certificatesStoreAlias`.""".trimMargin())
            } else {
                ctx.console.info("""Certificate aliased `$alias` already exists in the certificate store aliased
                                   |`$certificatesStoreAlias`. Skipping the certificate store update.""".trimMargin())
            }
        }
    }
}
