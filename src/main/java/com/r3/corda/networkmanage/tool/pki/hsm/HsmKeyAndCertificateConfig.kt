/*
 * Generates or reuses an HSM-held key and its certificate for one configured entry, then
 * optionally issues a CRL signed through the HSM. If the key alias already exists in the target
 * store, the stored certificate is only published to the shared certificate stores. Otherwise a
 * key pair is generated, a certificate is issued for its public key, written to the HSM store and
 * published. The CRL step runs after either branch.
 */
package com.r3.corda.networkmanage.tool.pki.hsm

import com.r3.corda.networkmanage.hsm.signer.HsmSigner
import com.r3.corda.networkmanage.tool.pki.common.generateCertificate
import com.r3.corda.networkmanage.tool.pki.common.generateCrl
import com.r3.corda.networkmanage.tool.pki.common.PkiToolKeyStore
import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyAndCertificateConfig
import com.r3.enm.logging.LoggingContext

import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair
import net.corda.nodeapi.internal.crypto.X509KeyStore

data class HsmKeyAndCertificateConfig(
        override val key: HsmKeyConfig,
        override val certificate: CertificateConfig
) : KeyAndCertificateConfig<HsmKeyConfig>(key, certificate) {
    override fun generate(keyStores: Collection<PkiToolKeyStore>, certificates: List<KeyAndCertificateConfig<*>>, certificatesStores: Map<String, X509KeyStore>, ctx: LoggingContext) {
        if (key.existsInKeyStore()) {
            ctx.console.info("""Key aliased `${key.alias}` already exists in the target key store aliased `${key.includeIn.name}`.
                |Skipping the key and certificate generation.
                |Retrieving existing key and certificate for further processing.""".trimMargin())
            // The found pair is not kept; only its certificate is pushed into the certificate
            // stores.
            key.findSingleCertificateAndKeyPair().also { updateCertificatesStoresWithCertificate(it.certificate, certificatesStores, ctx) }
        } else {
            val keyPair = key.generateKey(ctx)
            // Subtracting this entry keeps it out of the configurations handed to getSignerData.
            val signerData = getSignerData(keyStores, certificates - this, keyPair)
            val hsmCert = certificate.generateCertificate(keyPair.public, signerData, ctx)
            key.includeIn.updateCertificate(hsmCert, key.alias, ctx)
            CertificateAndKeyPair(hsmCert, keyPair).also { updateCertificatesStoresWithCertificate(it.certificate, certificatesStores, ctx, true) }
        }
        certificate.crl?.let { crlParameters ->
            val signer = HsmSigner.AuthenticatedHsmSigner(key.provider, key.alias, certificatesStores.values.toList(), ctx = ctx)
            crlParameters.generateCrl(signer, ctx)
        }
    }
}
