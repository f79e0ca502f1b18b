package com.r3.corda.networkmanage.tool.pki.config.file

import com.r3.corda.networkmanage.tool.pki.common.CRL_EXPIRY_DAYS
import com.r3.corda.networkmanage.tool.pki.common.EMPTY_REVOCATIONS
import com.r3.corda.networkmanage.tool.pki.config.runtime.CrlConfig
import java.net.URL
import java.nio.file.Path

/**
 * Configuration file format for the CRL that a certificate's key signs.
 *
 * @param crlDistributionUrl where the CRL is published; the certificates that this key signs point to it
 * @param filePath the file the CRL is written to
 * @param indirectIssuer whether the CRL is an indirect one
 * @param validDays how long the CRL is valid
 * @param revocations the revoked certificates
 */
data class CrlConfigFile(
        val crlDistributionUrl: URL,
        val filePath: Path,
        val indirectIssuer: Boolean = false,
        val validDays: Int = CRL_EXPIRY_DAYS,
        val revocations: List<RevocationConfigFile> = emptyList()
) {
    /**
     * An empty revocation list is swapped for EMPTY_REVOCATIONS instead of being passed on empty.
     * In CrlTest, a root CRL configured with no revocations still lists serial 1. Any other list
     * is converted entry by entry, in order.
     */
    fun toCrlConfig(): CrlConfig = CrlConfig(
            validDays = validDays,
            crlDistributionUrl = crlDistributionUrl,
            indirectIssuer = indirectIssuer,
            filePath = filePath,
            revocations = if (revocations.isEmpty()) EMPTY_REVOCATIONS else revocations.map { it.toRevocationConfig() })
}
