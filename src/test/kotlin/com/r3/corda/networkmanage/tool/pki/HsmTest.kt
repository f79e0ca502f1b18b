/*
 * Runs the tool twice against an HSM key store whose key files are kept under the temp folder. The
 * first run generates root and sub in the HSM and puts service's key in a local JKS. The second
 * config names only the HSM and signs a new certificate with the root key already there, asking
 * once for the missing password. The test then logs on to the HSM itself to verify the whole
 * hierarchy and the sub's CRL.
 */
package com.r3.corda.networkmanage.tool.pki

import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.enm.nsutils.HsmX509Utilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.security.cert.X509Certificate

class HsmTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The argument is spliced in after the username: ", password = secret" gives the user a
     * password, while an empty string leaves the password to be asked for.
     */
    private fun hsmStore(password: String) = """
        hsm { host = localhost, port = 1288, users = [{ mode = PASSWORD, username = operator $password }] }
        """

    @Test
    fun `keys are generated and used in the HSM`() {
        // The HSM provider reads this property to decide where its one-JKS-per-device-and-group
        // files go, so this test's HSM keys live in its temp folder.
        System.setProperty("cryptoserver.dir", dir.resolve("hsm").toString())
        runTool("-f", dir.config("""
            defaultPassword = "password"
            defaultKeyStores = [hsm]
            keyStores { ${hsmStore(", password = secret")}, local { file = "$dir/local.jks" } }
            certificatesStores { trust { file = "$dir/trust.jks" } }
            certificates {
                root { subject = "CN=HSM Root, O=Example, C=GB", includeIn = [trust] }
                sub {
                    subject = "CN=HSM Subordinate, O=Example, C=GB", signedBy = root
                    crl { crlDistributionUrl = "http://crl.example.com/sub", filePath = "$dir/sub.crl" }
                }
                service { subject = "CN=Service, O=Example, C=GB", signedBy = sub, key { includeIn = [local] } }
            }
            """))
        // The second config leaves the password out: it is asked for once, for both HSM key stores.
        val input = System.`in`
        val output = System.out
        val printed = ByteArrayOutputStream()
        try {
            // One line of input answers exactly one prompt; the finally block restores both
            // streams for later tests.
            System.setIn(ByteArrayInputStream("secret\n".toByteArray()))
            System.setOut(PrintStream(printed, true))
            // root is not defined in this config; it is found by alias in that group of the hsm
            // store, which is the same group read back below.
            runTool("-f", dir.config("""
                defaultPassword = "password"
                keyStores { ${hsmStore("")} }
                certificates {
                    further {
                        subject = "CN=Further, O=Example, C=GB", key { includeIn = [hsm] }
                        signingKey { alias = root, group = PKI.TOOL.DEFAULT.HSM.GROUP, keyStore = hsm }
                        crlDistributionUrl = "http://crl.example.com/root"
                    }
                }
                """, "further.conf"))
        } finally {
            System.setIn(input)
            System.setOut(output)
        }
        assertEquals(1, Regex("Enter the HSM password").findAll(printed.toString()).count(), printed.toString())
        // No "Generating key" line appears for root or sub, so the second run reused them.
        assertFalse(printed.toString().contains("Generating key root") || printed.toString().contains("Generating key sub"))

        // The provider refuses any key access until a user has logged on, so the logon must come
        // before the key store is read.
        val provider = createProvider("PKI.TOOL.DEFAULT.HSM.GROUP", 1, "1288@localhost").apply { logonPassword("operator", "secret") }
        val hsm = HsmX509Utilities.getAndInitializeKeyStore(provider)
        val (root, sub, further) = listOf("root", "sub", "further").map { hsm.getCertificate(it) as X509Certificate }
        root.verify(root.publicKey)
        sub.verify(root.publicKey)
        // further was signed with the root key created in the first run.
        further.verify(root.publicKey)
        val service = loadKeyStore(dir.resolve("local.jks")).chain("service")
        // service's local entry holds the full chain up to the HSM root, and the next line shows
        // its own certificate was signed by the sub's HSM key.
        assertEquals(listOf("Service", "HSM Subordinate", "HSM Root"), service.map { it.cn })
        service.first().verify(sub.publicKey)
        val crl = loadCrl(dir.resolve("sub.crl"))
        crl.verify(sub.publicKey)
    }
}
