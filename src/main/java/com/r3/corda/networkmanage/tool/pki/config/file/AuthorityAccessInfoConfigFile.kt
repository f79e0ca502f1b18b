package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.config.runtime.AuthorityAccessInfoConfig

/** Configuration file format for a certificate's OCSP and CA issuer addresses. */
data class AuthorityAccessInfoConfigFile(val ocspUrl: String, val issuerCertUrl: String? = null) {
    /**
     * Passes both addresses through unchanged; a missing issuer address stays null.
     */
    fun toAuthorityAccessInfoConfig(): AuthorityAccessInfoConfig = AuthorityAccessInfoConfig(ocspUrl, issuerCertUrl)
}
