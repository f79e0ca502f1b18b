/*
 * Sealed base for key settings, exposing key generation, lookup of the stored certificate and key
 * pair, cleanup and the JCA provider to use.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.enm.logging.LoggingContext

import java.security.KeyPair
import java.security.Provider

import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair

sealed class KeyConfig(
        open val alias: String,
        open val password: String = ""
) {

    abstract fun generateKey(ctx: LoggingContext): KeyPair

    abstract fun close()

    abstract fun findSingleCertificateAndKeyPair(): CertificateAndKeyPair

    abstract val provider: Provider

}

/**
 * Local keys map their configured scheme name through Crypto, while HSM keys always yield the
 * ECDSA secp256r1 SHA-256 signature name.
 */
fun KeyConfig.findAlgorithm(): String {
    return when (this) {
        is LocalKeyConfig -> Crypto.findSignatureScheme(algorithm).signatureName
        is HsmKeyConfig -> Crypto.ECDSA_SECP256R1_SHA256.signatureName
    }
}
