/*
 * Wraps a software private key and its certificate chain as an authenticated signer. The
 * certificate it reports is the chain's head, and each contentSigner call builds a new Bouncy
 * Castle signer whose algorithm follows the key's algorithm name.
 */
package com.r3.corda.networkmanage.common.signer

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** Signers whose key is held in software. */
object LocalSigner {
    /** Signs with [privateKey], whose certificate heads [certChain]. */
    class AuthenticatedLocalSigner(private val certChain: List<X509Certificate>, private val privateKey: PrivateKey) : Signer.AuthenticatedSigner {
        /**
         * The chain must not be empty, or first() throws NoSuchElementException.
         */
        override val certificate: X509Certificate get() = certChain.first()

        override fun contentSigner(): ContentSigner {
            // RSA keys sign with SHA-256 and Ed25519/EdDSA keys use plain Ed25519. Any other
            // algorithm name falls through to SHA256withECDSA.
            val algorithm = when (privateKey.algorithm) {
                "RSA" -> "SHA256withRSA"
                "Ed25519", "EdDSA" -> "Ed25519"
                else -> "SHA256withECDSA"
            }
            return JcaContentSignerBuilder(algorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(privateKey)
        }
    }
}
