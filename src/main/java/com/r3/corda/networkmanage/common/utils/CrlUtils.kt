package com.r3.corda.networkmanage.common.utils

import com.r3.corda.networkmanage.common.signer.Signer
import org.bouncycastle.asn1.x509.CRLNumber
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder
import java.math.BigInteger
import java.net.URL
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant
import java.util.Date

/** One entry of a certificate revocation list. */
data class Revocation(val serialNumber: BigInteger, val revocationDate: Date, val reason: CRLReason)

/** The fixed entry that a CRL with no revocations of its own holds. */
val DUMMY_CERTIFICATE_REVOCATION = Revocation(BigInteger.ONE, Date(0), CRLReason.UNSPECIFIED)

/**
 * Makes a CRL of [revocations], issued by the subject of the [signer]'s certificate and valid for [duration]
 * from now, with an issuing distribution point at [crlDistributionUrl], and signs it.
 */
fun createSignedCrl(signer: Signer.AuthenticatedSigner,
                    crlDistributionUrl: URL,
                    duration: Duration,
                    revocations: List<Revocation>,
                    indirectIssuer: Boolean): X509CRL {
    val now = Instant.now()
    val issuerCertificate = signer.certificate
    /**
     * thisUpdate and nextUpdate come from one reading of the clock, so the CRL is valid for
     * exactly [duration].
     */
    val builder = JcaX509v2CRLBuilder(issuerCertificate.subjectX500Principal, Date.from(now))
    builder.setNextUpdate(Date.from(now + duration))
    /**
     * The reason is passed as the CRLReason ordinal, which matches the X.509 reason code
     * (UNSPECIFIED = 0, KEY_COMPROMISE = 1).
     */
    revocations.forEach { builder.addCRLEntry(it.serialNumber, it.revocationDate, it.reason.ordinal) }
    val distributionPoint = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionUrl.toString())))
    builder.addExtension(Extension.authorityKeyIdentifier, false, JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuerCertificate))
    /**
     * This extension is critical. Only the indirect-CRL flag varies, taken from [indirectIssuer].
     * The other scope flags are false and no reasons are set.
     */
    builder.addExtension(Extension.issuingDistributionPoint, true, IssuingDistributionPoint(distributionPoint, false, false, null, indirectIssuer, false))
    /**
     * Every CRL made here carries CRL number 1.
     */
    builder.addExtension(Extension.cRLNumber, false, CRLNumber(BigInteger.ONE))
    return JcaX509CRLConverter().getCRL(builder.build(signer.contentSigner()))
}
