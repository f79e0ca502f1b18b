/*
 * Holds settings for a software key kept in one or more local key stores, using the Bouncy Castle
 * provider. New keys are generated from the configured signature scheme name. An existing key is
 * looked up across the listed stores by alias and password.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.corda.networkmanage.tool.pki.common.PKIToolLocalKeyStore
import com.r3.corda.networkmanage.tool.pki.common.PkiToolKeyStore
import com.r3.enm.logging.LoggingContext

import java.security.KeyPair
import java.security.Provider

import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair

import org.bouncycastle.jce.provider.BouncyCastleProvider

data class LocalKeyConfig(
        override val alias: String,
        val includeIn: List<PKIToolLocalKeyStore>,
        val algorithm: String,
        override val password: String
) : KeyConfig(alias, password) {

    /**
     * Resolved once when the instance is built, so every call on this instance uses the same
     * provider.
     */
    override val provider: Provider = Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)

    override fun generateKey(ctx: LoggingContext): KeyPair = Crypto.generateKeyPair(Crypto.findSignatureScheme(algorithm)).also {
        ctx.console.info("New key pair named $alias has been generated.")
    }

    /**
     * Local stores hold no session, so there is nothing to release.
     */
    override fun close() {}

    /**
     * Returns a new list of the includeIn stores that hold the alias, in includeIn order, or an
     * empty list if none do.
     */
    fun keyStoresContainingKey(): Collection<PkiToolKeyStore> = includeIn.filterTo(mutableListOf()) { it.contains(alias) }

    /**
     * The key must be in at least one store, and the stores that hold it must hold the same key, so
     * the choice of store is never ambiguous; it is taken from the first.
     */
    override fun findSingleCertificateAndKeyPair(): CertificateAndKeyPair {
        return with(keyStoresContainingKey()) {
            if (isEmpty()) {
                throw IllegalArgumentException("Key aliased `$alias` is not present in any of the key stores.")
            }
            // Each matching store is read here and again below; distinct compares public keys by
            // equality, so two stores holding the same key pass while two holding different keys
            // fail.
            if (map { it.getCertificateAndKeyPair(alias, password).keyPair.public }.distinct().size > 1) {
                throw IllegalArgumentException("Key aliased `$alias` is present in more than one key stores with different keys.")
            }
            first().getCertificateAndKeyPair(alias, password)
        }
    }

}
