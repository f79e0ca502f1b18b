package com.r3.corda.networkmanage.hsm.signer

import CryptoServerJCE.CryptoServerProvider
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsutils.HsmX509Utilities
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.security.cert.X509Certificate

/** Signers whose key is held in an HSM. */
object HsmSigner {
    /**
     * Signs with the HSM key under [keyAlias], through [provider]; its certificate is the one stored with
     * that key in the HSM.
     */
    class AuthenticatedHsmSigner(private val provider: CryptoServerProvider,
                                 private val keyAlias: String,
                                 private val certificatesStores: List<X509KeyStore>,
                                 private val ctx: LoggingContext) : Signer.AuthenticatedSigner {
        /**
         * The HSM key store is opened on first use, not at construction, and then reused by both
         * members.
         */
        private val keyStore by lazy { HsmX509Utilities.getAndInitializeKeyStore(provider) }

        /**
         * An alias with no certificate makes this cast throw.
         */
        override val certificate: X509Certificate get() = keyStore.getCertificate(keyAlias) as X509Certificate

        override fun contentSigner(): ContentSigner {
            ctx.console.info("Signing with the HSM key `$keyAlias`...")
            // The private key is fetched from the HSM anew on every call.
            val privateKey = HsmX509Utilities.retrievePrivateKey(keyAlias, keyStore, null)
            // The signature algorithm is fixed to that of ECDSA_SECP256R1_SHA256 whatever the key,
            // and signing goes through the HSM provider.
            return JcaContentSignerBuilder(Crypto.ECDSA_SECP256R1_SHA256.signatureName).setProvider(provider).build(privateKey)
        }
    }
}
