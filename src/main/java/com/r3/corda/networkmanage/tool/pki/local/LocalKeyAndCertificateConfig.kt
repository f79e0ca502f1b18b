/*
 * Generates or reuses a locally stored key and certificate for one configured entry. The key and
 * its certificate chain are installed into every key store listed for it, and the certificate is
 * published to the shared certificate stores. If a CRL is configured, it is signed with the
 * resulting private key. The top-level chain builder follows issuer links through the tool's key
 * stores and falls back to the certificate stores when no key store holds the issuer.
 */
package com.r3.corda.networkmanage.tool.pki.local

import com.r3.corda.networkmanage.common.signer.LocalSigner
import com.r3.corda.networkmanage.common.utils.buildRemainingCertChain
import com.r3.corda.networkmanage.tool.pki.common.generateCertificate
import com.r3.corda.networkmanage.tool.pki.common.generateCrl
import com.r3.corda.networkmanage.tool.pki.common.PKIToolLocalKeyStore
import com.r3.corda.networkmanage.tool.pki.common.PkiToolKeyStore
import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyAndCertificateConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyConfig
import com.r3.enm.logging.LoggingContext

import java.security.KeyPair
import java.security.cert.X509Certificate

import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair
import net.corda.nodeapi.internal.crypto.X509KeyStore

data class LocalKeyAndCertificateConfig(
        override val key: LocalKeyConfig,
        override val certificate: CertificateConfig
) : KeyAndCertificateConfig<LocalKeyConfig>(key, certificate) {

    override fun generate(keyStores: Collection<PkiToolKeyStore>, certificates: List<KeyAndCertificateConfig<*>>, certificatesStores: Map<String, X509KeyStore>, ctx: LoggingContext) {
        val keyStoresContainingKey = key.keyStoresContainingKey()
        // The chosen pair is kept because the CRL step below signs with its private key.
        val certAndKeyPair = if (keyStoresContainingKey.isNotEmpty()) {
            ctx.console.info("""Key aliased `${key.alias}` already exists in one of the target key stores: ${keyStoresContainingKey.map { it.name }}.
                    |Skipping the key and certificate generation.
                    |Retrieving existing key and certificate for further processing.""".trimMargin())
            key.findSingleCertificateAndKeyPair().also {
                val certChain = buildCertificateChain(it.certificate, keyStores, certificatesStores.values)
                // Even when the key already exists, every store in includeIn is passed to
                // updateKeyAndCertificate with a freshly built chain, including stores that do not
                // yet hold it.
                updateKeyStoresWithKeyAndCertificate(it.keyPair, key.alias, key.password, certChain, key.includeIn, ctx)
                updateCertificatesStoresWithCertificate(it.certificate, certificatesStores, ctx)
            }
        } else {
            val keyPair = key.generateKey(ctx)
            val signerData = getSignerData(keyStores, certificates - this, keyPair)
            val cert = certificate.generateCertificate(keyPair.public, signerData, ctx)
            val certChain = buildCertificateChain(cert, keyStores, certificatesStores.values)
            updateKeyStoresWithKeyAndCertificate(keyPair, key.alias, key.password, certChain, key.includeIn, ctx)
            CertificateAndKeyPair(cert, keyPair).also { updateCertificatesStoresWithCertificate(it.certificate, certificatesStores, ctx, true) }
        }
        certificate.crl?.let { crlParameters ->
            val signer = LocalSigner.AuthenticatedLocalSigner(listOf(certAndKeyPair.certificate), certAndKeyPair.keyPair.private)
            crlParameters.generateCrl(signer, ctx)
        }
    }

    /**
     * Applies the same key, alias, password and chain to each store in turn; an empty collection
     * does nothing.
     */
    private fun updateKeyStoresWithKeyAndCertificate(keyPair: KeyPair, keyAlias: String, keyPassword: String, certificateChain: List<X509Certificate>, keyStoresToIncludeIn: Collection<PKIToolLocalKeyStore>, ctx: LoggingContext) =
            keyStoresToIncludeIn.forEach { it.updateKeyAndCertificate(keyPair, keyAlias, keyPassword, certificateChain, ctx) }

}

fun buildCertificateChain(certificate: X509Certificate, keyStores: Collection<PkiToolKeyStore>, certificatesStores: Collection<X509KeyStore>): List<X509Certificate> {
    return when {
        // Equal issuer and subject marks a self-signed root, which ends the recursion with a
        // one-element list.
        certificate.issuerX500Principal == certificate.subjectX500Principal -> listOf(certificate)
        else -> {
            // Key stores are searched in iteration order, and the first one holding a certificate
            // for the issuer's principal is used.
            keyStores.forEach { keyStore ->
                val parent = keyStore.findCertificateByPrincipal(certificate.issuerX500Principal)
                if (parent != null) {
                    // Because forEach is inline, this return leaves buildCertificateChain itself
                    // and skips the fallback. For a leaf issued by an intermediate that a
                    // self-signed root issued, all held in key stores, the result is [leaf,
                    // intermediate, root].
                    return listOf(certificate) + buildCertificateChain(parent, keyStores, certificatesStores)
                }
            }
            // Reached only when no key store knows the issuer; the rest of the chain then comes
            // from buildRemainingCertChain over the certificate stores.
            buildRemainingCertChain(certificate, certificatesStores)
        }
    }
}
