package com.r3.corda.networkmanage.tool.pki.common

import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * What a certificate is signed with: the signer's key pair, signature algorithm and provider, the signer's
 * certificate (none for a self-signed one) and the signer's CRL data.
 */
data class SignerData(
        val keyPair: KeyPair,
        val signatureAlgorithm: String,
        val provider: Provider,
        val certificate: X509Certificate? = null,
        val crl: CrlData? = null)
