package com.r3.corda.networkmanage.tool.pki.common

import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.DUMMY_CERTIFICATE_REVOCATION
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.corda.networkmanage.tool.pki.config.runtime.CrlConfig
import com.r3.enm.logging.LoggingContext
import net.corda.core.internal.exists
import org.apache.commons.io.FileUtils
import java.math.BigInteger
import java.time.Duration
import java.util.Date

/**
 * Generates a certificate revocation list with this CRL configuration, signed-off by [signer].
 * The resulting CRL is stored in the specified file path.
 */
fun CrlConfig.generateCrl(signer: Signer.AuthenticatedSigner, ctx: LoggingContext) {
    // An existing CRL file is never overwritten. A rerun keeps the old file even if the
    // revocations in the config have changed, so the file must be removed to regenerate it.
    if (filePath.exists()) {
        ctx.console.info("The CRL file with under file path: $filePath already exists. Skipping the CRL file generation.")
        // Returning here means the signer is never asked for a content signer, so no key is used.
        return
    }
    val revocations = this
            .revocations
            .let { revocationConfigs ->
                if(revocationConfigs.isEmpty()) {
                    ctx.console.info("Generating an empty CRL...")
                    // With no configured revocations, the list passed to createSignedCrl still has
                    // exactly one entry, the dummy revocation.
                    listOf(DUMMY_CERTIFICATE_REVOCATION)
                }
                else {
                    ctx.console.info("Generating the CRL with the following revocations:")
                    // Date takes milliseconds since the epoch, so dateInMillis must be in
                    // milliseconds, not seconds.
                    revocationConfigs.map { revocationConfig ->
                        Revocation(
                                serialNumber = BigInteger(revocationConfig.certificateSerialNumber),
                                revocationDate = Date(revocationConfig.dateInMillis),
                                reason = revocationConfig.reason
                        ).apply {
                            // Each revocation is logged through the data class toString, with its
                            // serial number, date and reason.
                            ctx.console.info(this.toString())
                        }
                    }
                }
            }

    // Initialise the CRL info and generate the revocation list
    // For example, validDays = 3650 gives a duration of 87,600 hours.
    val duration = Duration.ofDays(validDays.toLong())
    // The file is written only after signing succeeds. If signing throws, no file is left behind,
    // so the exists check does not skip the next run.
    val revocationList = createSignedCrl(signer, crlDistributionUrl, duration, revocations, indirectIssuer)

    // Store the revocation list into a file
    FileUtils.writeByteArrayToFile(filePath.toFile(), revocationList.encoded)
    // The file holds the DER encoding of the CRL.
    ctx.console.info("The CRL has been generated and stored in $filePath")
}
