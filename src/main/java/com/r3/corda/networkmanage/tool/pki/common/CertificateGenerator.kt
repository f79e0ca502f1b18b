/*
 * Builds a CA certificate for a certificate configuration and a given public key by passing the
 * configuration's subject, validity, key usages, key purposes, role, authority access info and CPS
 * URL to HsmX509Utilities.createCaCertificate. The signer's certificate, key pair, signature
 * algorithm and crypto service go in with them. CRL distribution URL and CRL issuer come from the
 * signer's optional CRL data and are null when it has none.
 */
package com.r3.corda.networkmanage.tool.pki.common

import com.r3.corda.networkmanage.tool.pki.config.runtime.CertificateConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsutils.HsmX509Utilities
import java.security.PublicKey
import java.security.cert.X509Certificate

/**
 * Generates a certificate with this certificate configuration and [publicKey], signed by the data from [signerData].
 */
fun CertificateConfig.generateCertificate(publicKey: PublicKey, signerData: SignerData,
                                          ctx: LoggingContext): X509Certificate {
    // Generate the certificate
    val certificate = HsmX509Utilities.createCaCertificate(
            subject = subject,
            issuer = signerData.certificate,
            issuerKeyPair = signerData.keyPair,
            signatureScheme = signerData.signatureAlgorithm,
            publicKey = publicKey,
            validDays = validDays,
            cryptoService = signerData.provider,
            isSigningAuthorityCert = issuesCertificates,
            keyUsages = parseKeyUsages(keyUsages),
            keyPurposes = parseKeyPurposes(keyPurposes),
            role = role,
            authorityInformationAccess = authorityAccessInfo?.let { authorityAccessInfo ->
                HsmX509Utilities.AuthorityInformationAccess(ocspUrl = authorityAccessInfo.ocspUrl, caIssuerUrl = authorityAccessInfo.issuerCertUrl)
            },
            cpsUri = cpsUrl,
            crlDistributionUrl = signerData.crl?.distributionPoint?.toString(),
            crlIssuer = signerData.crl?.issuer
    )

    ctx.console.info("Certificate for $subject created.")
    // apply logs the full certificate text at debug level and then returns the same certificate,
    // so the return value is unchanged.
    return certificate.apply { ctx.console.debug("Certificate generated: $this") }
}
