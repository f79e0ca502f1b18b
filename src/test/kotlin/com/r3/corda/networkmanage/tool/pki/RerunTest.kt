/*
 * Runs the tool repeatedly over key stores left by earlier runs. Existing keys are reused and
 * copied into stores newly listed for them, and the trust store gains both certificates. A later
 * config can sign with a key it does not define by finding it in a declared store. Two stores that
 * hold different keys under one alias are refused.
 */
package com.r3.corda.networkmanage.tool.pki

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

class RerunTest {
    @TempDir
    lateinit var dir: Path

    /**
     * includeIn is spliced into root's key list; sub's key always goes to one, and
     * defaultCertificatesStores puts every certificate into trust.jks.
     */
    private fun rootConfig(includeIn: String) = dir.config("""
        defaultPassword = "password"
        keyStores { one { file = "$dir/one.jks" }, two { file = "$dir/two.jks" } }
        certificatesStores { trust { file = "$dir/trust.jks" } }
        defaultCertificatesStores = [trust]
        certificates {
            root { subject = "CN=Root, O=Example, C=GB", key { includeIn = [$includeIn] } }
            sub { subject = "CN=Sub, O=Example, C=GB", signedBy = root, key { includeIn = [one] }, crlDistributionUrl = "http://crl.example.com/root" }
        }
        """)

    @Test
    fun `a rerun reuses the keys and hands them to newly listed key stores`() {
        runTool("-f", rootConfig("one"))
        val root = loadKeyStore(dir.resolve("one.jks")).getCertificate("root")
        // Adding two copies the existing root entry instead of making a new key, so both stores
        // hold the same certificate.
        runTool("-f", rootConfig("one, two"))
        assertEquals(root, loadKeyStore(dir.resolve("two.jks")).getCertificate("root"))
        // The key is now in both stores, and a third run reads it from them.
        runTool("-f", rootConfig("one, two"))
        assertEquals(listOf("Sub", "Root"), loadKeyStore(dir.resolve("one.jks")).chain("sub").map { it.cn })
        assertEquals(root, loadKeyStore(dir.resolve("one.jks")).getCertificate("root"))
        assertEquals(setOf("root", "sub"), loadKeyStore(dir.resolve("trust.jks")).aliases().toList().toSet())
        // Another key under the same alias in a listed store makes the choice ambiguous: refused.
        Files.delete(dir.resolve("two.jks"))
        // With two.jks gone and only two listed, this run leaves two.jks holding a root key that
        // differs from the one in one.jks.
        runTool("-f", rootConfig("two"))
        // CommandLine.run wraps the tool's exception in ExecutionException, so the message is read
        // from the cause.
        val refusal = assertThrows<CommandLine.ExecutionException> { runTool("-f", rootConfig("one, two")) }
        assertEquals("Key aliased `root` is present in more than one key stores with different keys.", refusal.cause?.message)
    }

    @Test
    fun `a signing key from outside the config is found in its key stores`() {
        runTool("-f", rootConfig("one"))
        // sub is not defined here: the signing key is looked up by alias in the declared stores,
        // one.jks holds it, and so the issued chain continues through sub to root.
        runTool("-f", dir.config("""
            defaultPassword = "password"
            keyStores { one { file = "$dir/one.jks" }, three { file = "$dir/three.jks" } }
            certificates {
                issued {
                    subject = "CN=Issued, O=Example, C=GB", key { includeIn = [three] }
                    signingKey { alias = sub, password = "password", algorithm = ECDSA_SECP256R1_SHA256 }
                    crlDistributionUrl = "http://crl.example.com/sub", crlIssuer = "CN=Sub, O=Example, C=GB"
                }
            }
            """, "issued.conf"))
        val chain = loadKeyStore(dir.resolve("three.jks")).chain("issued")
        assertEquals(listOf("Issued", "Sub", "Root"), chain.map { it.cn })
        // Each certificate must verify with its issuer's key, which shows that sub's key signed
        // issued.
        chain.zipWithNext { certificate, issuer -> certificate.verify(issuer.publicKey) }
    }
}
