package com.r3.corda.networkmanage.tool.pki.common

import org.bouncycastle.asn1.x500.X500Name
import java.net.URL

/**
 * Carries the CRL metadata that must be used during certificate creation.
 */
data class CrlData(
        val issuer: X500Name?,
        val distributionPoint: URL)
