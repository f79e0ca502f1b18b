/*
 * Runs the tool with no config, with a config, and with a missing config file, then checks the key
 * stores and trust stores it writes. Without a config the tool writes five Corda-type key stores
 * under key-stores and a trust store under trust-stores, all chaining to one test root. With a
 * config, the store passwords, key algorithm, basic constraints and extended key usage follow the
 * settings given.
 */
package com.r3.corda.networkmanage.tool.pki

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class PkiToolCommandTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a run without a config file writes the default hierarchy`() {
        // With no arguments, the default hierarchy goes into the new JVM's working directory, the
        // temp folder.
        val (exitCode, output) = runMain(dir)
        assertEquals(0, exitCode, output)
        mapOf("corda-tls-crl-signer-keys" to "cordatlscrlsigner", "corda-root-keys" to "cordarootca",
                "corda-subordinate-keys" to "cordasubordinateca", "corda-identity-manager-keys" to "cordaidentitymanagerca",
                "corda-network-map-keys" to "cordanetworkmap").forEach { (file, alias) ->
            val chain = loadKeyStore(dir.resolve("key-stores/$file.jks")).chain(alias)
            assertEquals("Test Root Certificate", chain.last().cn)
            // Checks each certificate against the next one's key; a one-certificate chain has no
            // pairs to check.
            chain.zipWithNext { certificate, issuer -> certificate.verify(issuer.publicKey) }
        }
        // The default trust store opens with trustpass, not the default key store password, and
        // holds only the root and the TLS CRL signer.
        val trustStore = loadKeyStore(dir.resolve("trust-stores/network-root-truststore.jks"), "trustpass")
        assertEquals(setOf("cordarootca", "cordatlscrlsigner"), trustStore.aliases().toList().toSet())
    }

    @Test
    fun `a run from a config file writes its key stores and certificate stores`() {
        // The ca store takes defaultPassword "secret" and service uses its own "other"; root has
        // no CRL information, so --ignore-missing-crl keeps the run going.
        runTool("--config-file", dir.config("""
            defaultPassword = "secret"
            keyStores { ca { file = "$dir/ca.jks" }, service { file = "$dir/service.jks", password = "other" } }
            certificatesStores { trust { file = "$dir/trust.jks" } }
            certificates {
                root { subject = "CN=Root, O=Example, C=GB", key { includeIn = [ca] }, includeIn = [trust] }
                tls {
                    subject = "CN=TLS, O=Example, C=GB", signedBy = root, issuesCertificates = false
                    keyUsages = [DIGITAL_SIGNATURE], keyPurposes = [SERVER_AUTH]
                    crlDistributionUrl = "http://crl.example.com/root"
                    key { includeIn = [service], algorithm = RSA_SHA256, password = "keypass" }
                }
            }
            """), "--ignore-missing-crl")
        val tls = loadKeyStore(dir.resolve("service.jks"), "other").chain("tls")
        assertEquals(listOf("TLS", "Root"), tls.map { it.cn })
        assertEquals("RSA", tls.first().publicKey.algorithm)
        // issuesCertificates = false leaves the certificate without a CA basic constraint, which
        // Java reports as -1.
        assertEquals(-1, tls.first().basicConstraints)
        // SERVER_AUTH shows up as the certificate's single extended key usage OID.
        assertEquals(listOf("1.3.6.1.5.5.7.3.1"), tls.first().extendedKeyUsage)
        assertTrue(loadKeyStore(dir.resolve("trust.jks"), "secret").containsAlias("root"))
    }

    @Test
    fun `a missing config file is refused`() {
        // The file name is resolved in the temp folder, where no such file exists.
        val (exitCode, output) = runMain(dir, "-f", "missing.conf")
        assertNotEquals(0, exitCode)
        assertTrue(output.contains("missing.conf does not exist"), output)
    }
}
