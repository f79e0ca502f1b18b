/*
 * Builds X.509 v3 CA certificates whose issuer key may live behind an HSM provider. It also opens
 * a provider's CryptoServer key store, pulls a private key from it, and rebuilds an EC public key
 * as a Bouncy Castle key object. createCaCertificate assembles the certificate with Bouncy
 * Castle's builder and adds each optional extension only when its argument is set. It then signs
 * the certificate through whichever provider it is given, so the issuer's private key is used
 * where that provider holds it.
 */
package com.r3.enm.nsutils

import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess as AuthorityInformationAccessExtension
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.CertificatePolicies
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.PolicyInformation
import org.bouncycastle.asn1.x509.PolicyQualifierInfo
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Date

/** X.509 certificates made with keys that may live in an HSM. */
object HsmX509Utilities {
    /** The extension that carries a certificate's [CertRole], by name (an OID of the UUID arc 2.25). */
    private val CERT_ROLE_OID = ASN1ObjectIdentifier("2.25.311850633175812723846949831108041925723")

    /**
     * Used as the policy identifier of the certificate policies extension whenever a CPS URI is
     * given.
     */
    private val ANY_POLICY = ASN1ObjectIdentifier("2.5.29.32.0")

    /** OCSP responder and CA issuer addresses for the authority information access extension. */
    data class AuthorityInformationAccess(val ocspUrl: String, val caIssuerUrl: String?)

    /**
     * Makes an X.509 v3 certificate for [publicKey], issued by [issuer] (or by [subject] itself when null)
     * and signed with the private key of [issuerKeyPair] through [cryptoService].
     */
    fun createCaCertificate(subject: X500Name,
                            issuer: X509Certificate?,
                            issuerKeyPair: KeyPair,
                            signatureScheme: String,
                            publicKey: PublicKey,
                            validDays: Int,
                            cryptoService: Provider,
                            isSigningAuthorityCert: Boolean,
                            keyUsages: KeyUsage?,
                            keyPurposes: List<KeyPurposeId>,
                            role: CertRole?,
                            authorityInformationAccess: AuthorityInformationAccess?,
                            cpsUri: String?,
                            crlDistributionUrl: String?,
                            crlIssuer: X500Name?): X509Certificate {
        // A null issuer makes the certificate self-signed under subject. Otherwise the issuer name
        // is rebuilt from the encoded principal, so its DER form is kept as it is.
        val issuerName = issuer?.let { X500Name.getInstance(it.subjectX500Principal.encoded) } ?: subject
        val now = Instant.now()
        val extensionUtils = JcaX509ExtensionUtils()
        // The serial is random and non-negative, below 2^64. The validity runs from now to now
        // plus validDays; for example, 365 days gives a notAfter one year later. basicConstraints
        // is critical and carries the CA flag from isSigningAuthorityCert. The authority key
        // identifier comes from the issuer's public key. For a self-signed certificate whose
        // issuerKeyPair holds publicKey, both key identifiers derive from the same key.
        val builder = JcaX509v3CertificateBuilder(issuerName, BigInteger(64, SecureRandom()), Date.from(now),
                Date.from(now + Duration.ofDays(validDays.toLong())), subject, publicKey)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(isSigningAuthorityCert))
                .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey))
                .addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerKeyPair.public))
        // Key usage is added as critical, and only when given.
        keyUsages?.let { builder.addExtension(Extension.keyUsage, true, it) }
        // An empty purpose list leaves out the extended key usage extension.
        if (keyPurposes.isNotEmpty()) builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(keyPurposes.toTypedArray()))
        // The role is stored by its enum name as a UTF-8 string under the role OID, non-critical.
        role?.let { builder.addExtension(CERT_ROLE_OID, false, DERUTF8String(it.name)) }
        // The OCSP address is always included when this argument is set; listOfNotNull drops the
        // CA issuer entry when its URL is null.
        authorityInformationAccess?.let { aia ->
            val descriptions = listOfNotNull(
                    AccessDescription(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, aia.ocspUrl)),
                    aia.caIssuerUrl?.let { AccessDescription(AccessDescription.id_ad_caIssuers, GeneralName(GeneralName.uniformResourceIdentifier, it)) })
            builder.addExtension(Extension.authorityInfoAccess, false, AuthorityInformationAccessExtension(descriptions.toTypedArray()))
        }
        // This adds a single policy entry that carries the CPS URI as its qualifier.
        cpsUri?.let {
            builder.addExtension(Extension.certificatePolicies, false, CertificatePolicies(PolicyInformation(ANY_POLICY, DERSequence(PolicyQualifierInfo(it)))))
        }
        // This adds one distribution point at the URL. When crlIssuer is set, that point also
        // names the CRL issuer.
        crlDistributionUrl?.let { url ->
            val pointName = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, url)))
            val point = DistributionPoint(pointName, null, crlIssuer?.let { GeneralNames(GeneralName(it)) })
            builder.addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(point)))
        }
        // Signing goes through cryptoService, so the issuer key may sit in an HSM. signatureScheme
        // must be a name that this provider supports.
        val signer = JcaContentSignerBuilder(signatureScheme).setProvider(cryptoService).build(issuerKeyPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    /** The provider's "CryptoServer" key store, loaded. */
    fun getAndInitializeKeyStore(provider: Provider): KeyStore =
            KeyStore.getInstance("CryptoServer", provider).apply { load(null, null) }

    /**
     * Returns the key under alias, or throws IllegalArgumentException when the entry is missing or
     * not a private key. HsmSigner passes a null password.
     */
    fun retrievePrivateKey(alias: String, keyStore: KeyStore, password: CharArray?): PrivateKey =
            keyStore.getKey(alias, password) as? PrivateKey ?: throw IllegalArgumentException("No private key under the alias $alias")

    /** The same EC public key, as a Bouncy Castle key object. */
    fun cleanEcdsaPublicKey(publicKey: PublicKey): PublicKey =
            KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME).generatePublic(X509EncodedKeySpec(publicKey.encoded))
}
