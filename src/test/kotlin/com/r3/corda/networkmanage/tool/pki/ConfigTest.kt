/*
 * Checks how a PKI tool config text becomes a resolved PkiToolConfig. Each test writes the text
 * into a fresh temp folder, parses it and converts it, then inspects either the result or the
 * refusal. A certificate entry keyed "alias::TYPE" takes every setting it leaves out from that
 * Corda type, including a default key store and certificate stores that then appear in the
 * resolved maps. HSM users are checked straight after parsing, before conversion, and the refusal
 * test pins the exact IllegalArgumentException messages for references and values the conversion
 * cannot resolve.
 */
package com.r3.corda.networkmanage.tool.pki

import com.r3.corda.networkmanage.tool.pki.common.CordaTypeSpecification
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.LocalKeyStoreConfig
import com.r3.corda.networkmanage.tool.pki.config.runtime.PkiToolConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.CardReaderAuthentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import net.corda.core.internal.CertRole
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.nio.file.Paths

class ConfigTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The text is written as pki.conf in the temp folder, parsed, then converted; each call
     * overwrites the previous pki.conf.
     */
    private fun load(text: String): PkiToolConfig = parseConfigFile(Paths.get(dir.config(text))).toPkiToolConfig(true, LoggingContext())

    /**
     * Fails the test unless conversion throws IllegalArgumentException; the !! turns a
     * message-less exception into a NullPointerException rather than a null result.
     */
    private fun refusal(text: String): String = assertThrows<IllegalArgumentException> { load(text) }.message!!

    @Test
    fun `corda types fill in what a certificate leaves out`() {
        // An empty part before "::" leaves the alias to the type, so "::CORDA_ROOT" is found below
        // as cordarootca, while "myssl::CORDA_SSL_ROOT" keeps myssl as its alias.
        val config = load("""
            certificates {
                "::CORDA_ROOT" { validDays = 10 }
                "myssl::CORDA_SSL_ROOT" {}
                "::CORDA_NETWORK_MAP" { role = DOORMAN_CA }
            }
            """)
        val root = config.keysAndCertificates.getValue("cordarootca")
        assertEquals(10, root.certificate.validDays)
        assertTrue(root.certificate.isSelfSigned)
        assertEquals(listOf("network-root-truststore"), root.certificate.includeIn)
        // The config gives neither a subject nor includeIn for the root, so both values come from
        // the CORDA_ROOT type.
        assertEquals("CN=Test Root Certificate,OU=Corda,O=Example Holdings LLC,L=New York,C=US", root.certificate.subject.toString())
        val ssl = config.keysAndCertificates.getValue("myssl")
        assertEquals("myssl", ssl.key.alias)
        assertEquals(listOf("corda-ssl-trust-store"), ssl.certificate.includeIn)
        val networkMap = config.keysAndCertificates.getValue("cordanetworkmap")
        // The configured role replaces the type's role, but issuesCertificates and the signing
        // key, here the CORDA_SUBORDINATE alias, still come from the network map type.
        assertEquals(CertRole.DOORMAN_CA, networkMap.certificate.role)
        assertEquals(false, networkMap.certificate.issuesCertificates)
        assertEquals(CordaTypeSpecification.CORDA_SUBORDINATE.alias, networkMap.certificate.signingKey.alias)
        // The type also declares its own key store, named after it and placed under the relative
        // folder key-stores; the cast fails the test if that store is not a local one.
        val keyStore = config.keyStores.getValue("corda-network-map-keys") as LocalKeyStoreConfig
        assertEquals(Paths.get("key-stores/corda-network-map-keys.jks"), keyStore.file)
        assertEquals(listOf(keyStore.keyStore), (networkMap.key as LocalKeyConfig).includeIn)
        // Only the root and SSL root types contribute certificate stores; the network map entry
        // adds none.
        assertEquals(setOf("network-root-truststore", "corda-ssl-trust-store"), config.certificatesStores.keys)
        // A type name after "::" that is not a known Corda type is refused.
        assertThrows<IllegalArgumentException> { load("""certificates { "::CORDA_UNKNOWN" {} }""") }
    }

    @Test
    fun `HSM users log in by their mode`() {
        // The config is only parsed, not converted, so the users list follows the file as written:
        // the mode picks the authentication class, KEY_FILE carries its path, CARD_READER carries
        // no secret, and order is kept.
        val users = parseConfigFile(Paths.get(dir.config("""
            keyStores { hsm { host = localhost, port = 1288, users = [
                { mode = KEY_FILE, username = a, keyFilePath = "/keys/a.key" },
                { mode = CARD_READER, username = b } ] } }
            certificates {}
            """))).keyStores.getValue("hsm").users
        assertEquals(listOf(KeyFileAuthentication("a", Paths.get("/keys/a.key")), CardReaderAuthentication("b")), users)
    }

    @Test
    fun `the config's rules refuse what they cannot resolve`() {
        // A valid local store, used as the prefix of most cases below so that each case breaks a
        // single rule.
        val store = """keyStores { local { file = "$dir/keys.jks", password = pass } }"""
        assertEquals("Key store aliased `other` does not exist in the provided configuration",
                refusal("""$store, certificates { root { subject = "CN=Root", key { includeIn = [other] } } }"""))
        // The store has no password and there is no defaultPassword to fall back on.
        assertTrue(refusal("""keyStores { local { file = "$dir/keys.jks" } }, certificates {}""").startsWith("Missing key store password"))
        assertEquals("Either `file` or `host` needs to be specified", refusal("""keyStores { local { password = pass } }, certificates {}"""))
        val hsm = """hsm { host = localhost, port = 1288, users = [{ mode = PASSWORD, username = operator, password = secret }] }"""
        // Two default key stores, one of them local: defaultKeyStores must hold exactly one store,
        // and it must be an HSM one.
        assertTrue(refusal("""keyStores { $hsm, local { file = "$dir/keys.jks", password = pass } }, defaultKeyStores = [hsm, local]
                certificates {}""").startsWith("The `defaultKeyStores` needs to hold a single HSM-type key store"))
        // A key cannot be split between an HSM store and a local store.
        assertTrue(refusal("""keyStores { $hsm, local { file = "$dir/keys.jks", password = pass } }
                certificates { root { subject = "CN=Root", key { includeIn = [hsm, local] } } }""")
                .startsWith("All key stores for the key inclusion need to be of the same type"))
        // SHA1_DSA is outside the scheme table of Crypto.findSignatureScheme, and its message
        // comes through unchanged.
        assertEquals("Unsupported signature scheme SHA1_DSA",
                refusal("""$store, certificates { root { subject = "CN=Root", key { includeIn = [local] }, signingKey { alias = x, algorithm = SHA1_DSA } } }"""))
        assertEquals("Certificate store alias `trust` does not exist in the provided configuration",
                refusal("""$store, certificates { root { subject = "CN=Root", key { includeIn = [local] }, includeIn = [trust] } }"""))
        // CERTIFICATE_HOLD is refused as a revocation reason, while KEY_COMPROMISE and SUPERSEDED
        // are accepted in CrlTest.
        assertTrue(refusal("""$store, certificates { root { subject = "CN=Root", key { includeIn = [local] }
                crl { crlDistributionUrl = "http://crl.example.com", filePath = root.crl
                    revocations = [{ certificateSerialNumber = "1", dateInMillis = 0, reason = CERTIFICATE_HOLD }] } } }""")
                .startsWith("Unsupported revocation reason 'CERTIFICATE_HOLD'"))
    }
}
