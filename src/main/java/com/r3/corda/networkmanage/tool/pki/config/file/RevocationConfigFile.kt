/*
 * Turns a user-supplied revocation entry into a runtime revocation config. Any CRL reason outside
 * the supported set is rejected before the config is built.
 */
package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.common.SUPPORTED_REVOCATION_REASONS
import com.r3.corda.networkmanage.tool.pki.config.runtime.RevocationConfig

import java.security.cert.CRLReason

data class RevocationConfigFile(
        val certificateSerialNumber: String,
        val dateInMillis: Long,
        val reason: CRLReason
) {
    fun toRevocationConfig(): RevocationConfig {
        // `require` throws IllegalArgumentException, and the message lists the allowed reasons.
        require(reason in SUPPORTED_REVOCATION_REASONS) { "Unsupported revocation reason '$reason', allowed values: $SUPPORTED_REVOCATION_REASONS" }
        return RevocationConfig(certificateSerialNumber, dateInMillis, reason)
    }
}
