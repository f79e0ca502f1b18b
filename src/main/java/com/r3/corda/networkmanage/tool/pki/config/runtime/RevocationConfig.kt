package com.r3.corda.networkmanage.tool.pki.config.runtime

import java.security.cert.CRLReason

/** A revoked certificate, with its revocation date in milliseconds since the epoch. */
data class RevocationConfig(
        val certificateSerialNumber: String,
        val dateInMillis: Long,
        val reason: CRLReason
)
