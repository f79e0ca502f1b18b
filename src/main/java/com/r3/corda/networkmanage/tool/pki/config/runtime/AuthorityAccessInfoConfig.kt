/*
 * Holds a certificate's required OCSP URL and optional issuer-certificate URL.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

data class AuthorityAccessInfoConfig(val ocspUrl: String, val issuerCertUrl: String?)
