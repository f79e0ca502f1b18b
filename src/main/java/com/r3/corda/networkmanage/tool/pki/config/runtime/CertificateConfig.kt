/*
 * Describes one certificate to produce: its signing key, subject, alias, validity period, key
 * usages and purposes, and optional CRL, role, CPS URL and authority-access settings.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.corda.networkmanage.tool.pki.common.CERT_EXPIRY_DAYS
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_PURPOSES
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_USAGES
import com.r3.corda.networkmanage.tool.pki.common.KeyPurposeEnum
import com.r3.corda.networkmanage.tool.pki.common.KeyUsageEnum
import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.x500.X500Name
import java.net.URL

/**
 * Only signingKey, isSelfSigned, subject and alias must be given. validDays, keyUsages and
 * keyPurposes default to the shared constants from the common package, includeIn defaults to an
 * empty list and issuesCertificates to true. Every other field defaults to null, which marks that
 * setting as absent.
 */
data class CertificateConfig(
        val signingKey: SigningKeyConfig,
        val isSelfSigned: Boolean,
        val includeIn: List<String> = emptyList(),
        val validDays: Int = CERT_EXPIRY_DAYS,
        val subject: X500Name,
        val crl: CrlConfig? = null,
        val role: CertRole? = null,
        val keyUsages: List<KeyUsageEnum> = DEFAULT_KEY_USAGES,
        val keyPurposes: List<KeyPurposeEnum> = DEFAULT_KEY_PURPOSES,
        val issuesCertificates: Boolean = true,
        val cpsUrl: String? = null,
        val authorityAccessInfo: AuthorityAccessInfoConfig? = null,
        val alias: String,
        val crlDistributionPoint: URL? = null,
        val crlIssuer: X500Name? = null
)
