/*
 * Runtime settings for building a certificate revocation list and where it is written.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import java.net.URL
import java.nio.file.Path

data class CrlConfig(
        val validDays: Int,
        val crlDistributionUrl: URL,
        val indirectIssuer: Boolean,
        val filePath: Path,
        val revocations: List<RevocationConfig>
)
