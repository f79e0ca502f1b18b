/*
 * Runs the tool on configs with crl blocks and checks the CRL files it writes. Each file is signed
 * by its certificate's key and carries the configured validity, revocations and issuing
 * distribution point, with the indirect flag only where it was asked for. A certificate without
 * its own crl block gets a CRL distribution point that names its issuer's CRL. The second test
 * runs the tool as a separate process to show that missing CRL data stops the run before any key
 * store is written, unless --ignore-missing-crl turns the error into a warning.
 */
package com.r3.corda.networkmanage.tool.pki

import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant
import javax.security.auth.x500.X500Principal

class CrlTest {
    @TempDir
    lateinit var dir: Path

    private fun crl(name: String) = loadCrl(dir.resolve(name))

    /**
     * The extension bytes come wrapped in an OCTET STRING; parseExtensionValue unwraps them before
     * IssuingDistributionPoint decodes the structure.
     */
    private fun issuingDistributionPoint(crl: X509CRL) =
            IssuingDistributionPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(crl.getExtensionValue(Extension.issuingDistributionPoint.id)))

    @Test
    fun `the certificates with a crl block write signed CRL files`() {
        // defaultKeyStores = [local] sends every type's key into keys.jks instead of a per-type
        // file. The local store has no password of its own, so it takes defaultPassword, which
        // matches loadKeyStore's default "password". Serial numbers are given both as a string and
        // as a number.
        val config = dir.config("""
            defaultPassword = "password"
            defaultKeyStores = [local]
            keyStores { local { file = "$dir/keys.jks" } }
            certificatesStores { network-root-truststore { file = "$dir/trust.jks" } }
            certificates {
                "::CORDA_ROOT" { crl { crlDistributionUrl = "http://crl.example.com/root", filePath = "$dir/root.crl", validDays = 30 } }
                "::CORDA_SUBORDINATE" {
                    crl {
                        crlDistributionUrl = "http://crl.example.com/subordinate", filePath = "$dir/subordinate.crl"
                        revocations = [
                            { certificateSerialNumber = "1234", dateInMillis = 1600000000000, reason = KEY_COMPROMISE },
                            { certificateSerialNumber = 5678, dateInMillis = 1600000000000, reason = SUPERSEDED }
                        ]
                    }
                }
                "::CORDA_TLS_CRL_SIGNER" { crl { crlDistributionUrl = "http://crl.example.com/tls", filePath = "$dir/tls.crl", indirectIssuer = true } }
                "::CORDA_IDENTITY_MANAGER" {}
            }
            """)
        runTool("-f", config)
        val keys = loadKeyStore(dir.resolve("keys.jks"))
        // The root's chain is its own self-signed certificate alone; single() fails on anything
        // longer.
        val root = keys.chain("cordarootca").single()
        val subordinate = keys.chain("cordasubordinateca").first()

        val rootCrl = crl("root.crl")
        rootCrl.verify(root.publicKey)
        assertEquals(root.subjectX500Principal, rootCrl.issuerX500Principal)
        // nextUpdate is set about 30 days after writing, and by now slightly less remains, so
        // toDays truncates to 29; 30 is allowed for when no time has measurably passed.
        assertTrue(Duration.between(Instant.now(), rootCrl.nextUpdate.toInstant()).toDays() in 29..30)
        // With no revocations configured, the root CRL still lists exactly serial 1.
        assertEquals(listOf(BigInteger.ONE), rootCrl.revokedCertificates.map { it.serialNumber })

        val subordinateCrl = crl("subordinate.crl")
        subordinateCrl.verify(subordinate.publicKey)
        // The string "1234" and the number 5678 both end up as BigInteger serials, each with its
        // own reason code.
        assertEquals(mapOf(BigInteger.valueOf(1234) to CRLReason.KEY_COMPROMISE, BigInteger.valueOf(5678) to CRLReason.SUPERSEDED),
                subordinateCrl.revokedCertificates.associate { it.serialNumber to it.revocationReason })
        assertTrue(issuingDistributionPoint(subordinateCrl).toString().contains("http://crl.example.com/subordinate"))
        assertFalse(issuingDistributionPoint(subordinateCrl).isIndirectCRL)
        // Only the TLS CRL signer sets indirectIssuer, so only its CRL is marked indirect.
        assertTrue(issuingDistributionPoint(crl("tls.crl")).isIndirectCRL)

        val identityManager = keys.chain("cordaidentitymanagerca").first()
        // The identity manager type has no crl block, yet its certificate carries exactly one
        // distribution point, and that point names the subordinate's CRL.
        val point = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(identityManager.getExtensionValue(Extension.cRLDistributionPoints.id)))
                .distributionPoints.single()
        assertTrue(point.distributionPoint.toString().contains("http://crl.example.com/subordinate"))
        // The point's crlIssuer is compared with the subordinate CRL's issuer by re-encoding its
        // directory name as an X500Principal.
        assertEquals(subordinateCrl.issuerX500Principal, X500Principal(point.crlIssuer.names.single().name.toASN1Primitive().encoded))

        val written = Files.readAllBytes(dir.resolve("subordinate.crl"))
        runTool("-f", config)
        // A second run over the same config leaves subordinate.crl unchanged byte for byte.
        assertTrue(written.contentEquals(Files.readAllBytes(dir.resolve("subordinate.crl"))))
    }

    @Test
    fun `certificates without CRL information stop the run unless it is ignored`() {
        val config = dir.config("""
            certificates { "::CORDA_ROOT" {}, "::CORDA_SUBORDINATE" {}, "signer::CORDA_TLS_CRL_SIGNER" {} }
            """)
        // runMain starts a new JVM with the temp folder as its working directory, so the relative
        // key-stores folder would be created here.
        val (exitCode, output) = runMain(dir, "-f", config)
        assertEquals(1, exitCode)
        assertTrue(output.contains("ERROR: Certificates aliased"), output)
        // Each offending certificate is named as written in the config, with alias and type
        // together.
        assertTrue(output.contains("::CORDA_SUBORDINATE") && output.contains("signer::CORDA_TLS_CRL_SIGNER"), output)
        // A failed check leaves nothing written.
        assertTrue(!Files.exists(dir.resolve("key-stores")))

        val (ignoredExitCode, ignoredOutput) = runMain(dir, "-f", config, "--ignore-missing-crl")
        assertEquals(0, ignoredExitCode, ignoredOutput)
        assertTrue(ignoredOutput.contains("WARNING: Certificates aliased"), ignoredOutput)
        assertTrue(Files.exists(dir.resolve("key-stores/corda-subordinate-keys.jks")))
    }
}
