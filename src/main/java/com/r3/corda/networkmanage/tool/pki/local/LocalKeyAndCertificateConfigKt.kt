@file:JvmName("LocalKeyAndCertificateConfigKt")

package com.r3.corda.networkmanage.tool.pki.local

import com.r3.corda.networkmanage.common.utils.buildRemainingCertChain
import com.r3.corda.networkmanage.tool.pki.common.PkiToolKeyStore

import java.security.cert.X509Certificate

import net.corda.nodeapi.internal.crypto.X509KeyStore

/**
 * Returns the chain leaf first, root last.
 */
fun buildCertificateChain(certificate: X509Certificate, keyStores: Collection<PkiToolKeyStore>, certificatesStores: Collection<X509KeyStore>): List<X509Certificate> {
    return when {
        // A certificate whose issuer equals its subject is treated as the root and ends the
        // recursion.
        certificate.issuerX500Principal == certificate.subjectX500Principal -> listOf(certificate)
        else -> {
            // The first key store holding the issuer wins; later stores are not searched.
            keyStores.forEach { keyStore ->
                val parent = keyStore.findCertificateByPrincipal(certificate.issuerX500Principal)
                if (parent != null) {
                    return listOf(certificate) + buildCertificateChain(parent, keyStores, certificatesStores)
                }
            }
            // If no key store holds the issuer, the remaining chain is taken from the certificate
            // stores instead.
            buildRemainingCertChain(certificate, certificatesStores)
        }
    }
}
