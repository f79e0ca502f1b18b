package com.r3.corda.networkmanage.common.utils

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.security.cert.X509Certificate

/**
 * Returns [certificate] followed by the issuers that [certificatesStores] hold for it, up to a self-signed one
 * or the first issuer that none of them holds.
 */
fun buildRemainingCertChain(certificate: X509Certificate, certificatesStores: Collection<X509KeyStore>): List<X509Certificate> {
    // A certificate whose issuer equals its subject is taken as self-signed and ends the chain.
    if (certificate.issuerX500Principal == certificate.subjectX500Principal) return listOf(certificate)
    val issuer = certificatesStores.asSequence()
            .flatMap { store -> store.aliases().asSequence().map { store.getCertificate(it) } }
            .firstOrNull { it.subjectX500Principal == certificate.issuerX500Principal }
    // When no store holds the issuer, the chain stops at this certificate without error. The first
    // match across the stores wins.
    return listOf(certificate) + (issuer?.let { buildRemainingCertChain(it, certificatesStores) } ?: emptyList())
}
