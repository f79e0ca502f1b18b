/*
 * Describes one key held in an HSM and creates or loads it through the key store named in
 * includeIn. The provider is taken lazily from that key store. generateKey has the HSM create the
 * key from the configured attributes, then reads it back by alias, the same way
 * findSingleCertificateAndKeyPair loads an existing key. close logs the provider off, so it
 * belongs after all key work.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import CryptoServerCXI.CryptoServerCXI

import CryptoServerJCE.CryptoServerProvider

import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_CURVE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_EXPORT
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_GEN_MECHANISM
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_OVERRIDE
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_SPECIFIER
import com.r3.corda.networkmanage.tool.pki.common.DEFAULT_KEY_STORE_EXTERNAL
import com.r3.corda.networkmanage.tool.pki.common.PKIToolHsmKeyStore
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsutils.HsmX509Utilities

import java.security.KeyPair
import java.security.cert.X509Certificate

import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair

data class HsmKeyConfig(
        val group: String,
        val specifier: Int = DEFAULT_KEY_SPECIFIER,
        override val alias: String,
        val storeExternal: Boolean = DEFAULT_KEY_STORE_EXTERNAL,
        val override: Int = DEFAULT_KEY_OVERRIDE,
        val export: Int = DEFAULT_KEY_EXPORT,
        val curve: String = DEFAULT_CURVE,
        val genMechanism: Int = DEFAULT_KEY_GEN_MECHANISM,
        val includeIn: PKIToolHsmKeyStore
): KeyConfig(alias) {
    /**
     * Resolved on first use, so building the config does not touch the HSM.
     */
    override val provider: CryptoServerProvider by lazy {
        this.includeIn.provider
    }

    override fun close() {
        provider.logoff()
    }

    /**
     * Checks only the alias, not whether the stored key matches these attributes.
     */
    fun existsInKeyStore(): Boolean {
        return this.includeIn.contains(this.alias)
    }

    override fun generateKey(ctx: LoggingContext): KeyPair{
        val keyAttr = CryptoServerCXI.KeyAttributes()
        keyAttr.algo = 4
        keyAttr.group = this.group
        keyAttr.specifier = this.specifier
        keyAttr.export = this.export
        keyAttr.name = this.alias
        keyAttr.curve = this.curve
        val ks = this.includeIn.keyStore

        ctx.console.info("Generating key ${this.alias}: ${keyAttr}")
        // The key is created inside the HSM. It is then read back below, so the alias must be
        // visible in the key store after generation.
        provider.cryptoServer.generateKey(this.override, keyAttr, this.genMechanism)
        ctx.console.info("${this.alias} key generated")

        val key = HsmX509Utilities.retrievePrivateKey(this.alias, ks, null)
        // KeyStore.getCertificate returns null for an unknown alias, so a missing entry fails here
        // with an exception.
        val publicKey = ks.getCertificate(this.alias).publicKey
        // The stored public key passes through cleanEcdsaPublicKey before it is paired with the
        // HSM private key.
        return KeyPair(HsmX509Utilities.cleanEcdsaPublicKey(publicKey), key)
    }

    override fun findSingleCertificateAndKeyPair(): CertificateAndKeyPair {
        return this.includeIn.keyStore.let { ks ->
            val key = HsmX509Utilities.retrievePrivateKey(this.alias, ks, null)
            // The cast throws if the alias is missing or holds a certificate that is not X.509.
            val cert = ks.getCertificate(this.alias) as X509Certificate
            val publicKey = cert.publicKey
            CertificateAndKeyPair(cert, KeyPair(HsmX509Utilities.cleanEcdsaPublicKey(publicKey), key))
        }
    }
}
