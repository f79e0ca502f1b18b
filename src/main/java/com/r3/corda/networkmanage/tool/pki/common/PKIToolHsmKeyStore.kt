/*
 * Wraps a key store held in an HSM and reached through a CryptoServerProvider. initialise must run
 * first. It authenticates the configured users and records their passwords in the shared config
 * map. It then opens the key store, which every other method and the lazy provider read. Lookups
 * scan the store's aliases. updateCertificate rewrites one key's chain in place and keeps its
 * private key.
 */
package com.r3.corda.networkmanage.tool.pki.common

import CryptoServerJCE.CryptoServerProvider
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.tool.pki.config.runtime.HsmKeyStoreConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.common.Authentication
import com.r3.enm.nsconfig.common.KeyFileAuthentication
import com.r3.enm.nsconfig.common.PasswordAuthentication
import com.r3.enm.nsutils.HsmX509Utilities
import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class PKIToolHsmKeyStore(private val cryptoServerProvider: CryptoServerProvider,
                         private val keyStoreConfig: HsmKeyStoreConfig,
                         name: String) : PkiToolKeyStore(name) {

    /**
     * This is lazy and read from keyStore, so using it before initialise fails on the unset
     * lateinit field.
     */
    override val provider: CryptoServerProvider by lazy {
        keyStore.provider as CryptoServerProvider
    }

    lateinit var keyStore: KeyStore

    fun initialise(ctx: LoggingContext) {
        ctx.console.info { "Authenticating `$name` HSM key store" }
        Authenticator(
                resolvePasswords(),
                cryptoServerProvider,
                ctx = ctx
        ).connectAndAuthenticate(callback = { _, authenticatedUsers ->
            authenticatedUsers.forEach { (username, password) ->
                keyStoreConfig.usernameWithPassword[username] = password
            }
        })
        keyStore = HsmX509Utilities.getAndInitializeKeyStore(cryptoServerProvider)
    }

    /**
     * Users with a configured password pass through unchanged. Users without one get the map's
     * entry for their username, which stays null if nothing was recorded.
     */
    private fun resolvePasswords(): List<Authentication> {
        return keyStoreConfig.users.map {
            when (it) {
                is PasswordAuthentication -> if (it.password == null) {  it.copy(password = keyStoreConfig.usernameWithPassword[it.username])} else {it}
                is KeyFileAuthentication -> if (it.password == null) {it.copy(password = keyStoreConfig.usernameWithPassword[it.username])} else {it}
                else -> it
            }
        }
    }

    override fun findCertificateByPrincipal(principal: X500Principal): X509Certificate? {
        // Returns the first certificate, in alias enumeration order, whose subject equals the
        // principal. Aliases that hold no certificate are skipped.
        keyStore.aliases().iterator().forEach {
            val certificate = keyStore.getCertificate(it) as X509Certificate?
            if (certificate != null && certificate.subjectX500Principal == principal) {
                return certificate
            }
        }
        return null
    }

    override fun getCertificateAndKeyPair(keyAlias: String, keyPassword: String): CertificateAndKeyPair {
        // The private key is fetched with a null password. The non-null cast below throws if the
        // alias holds no certificate.
        val privateKey = HsmX509Utilities.retrievePrivateKey(keyAlias, keyStore, null)
        val certificate = keyStore.getCertificate(keyAlias) as X509Certificate
        val publicKey = certificate.publicKey
        return CertificateAndKeyPair(
                certificate,
                KeyPair(HsmX509Utilities.cleanEcdsaPublicKey(publicKey), privateKey)
        )
    }

    override fun contains(keyAlias: String): Boolean {
        keyStore.aliases().iterator().forEach {
            if (it == keyAlias) {
                return true
            }
        }
        return false
    }

    fun updateCertificate(certificate: X509Certificate,
                          keyAlias: String,
                          ctx: LoggingContext) {
        ctx.console.info("Updating the key `$keyAlias` certificate chain in the HSM...")
        val privateKey = HsmX509Utilities.retrievePrivateKey(keyAlias,keyStore, null)
        // The chain is replaced by the single given certificate, bound to the existing private
        // key.
        addOrReplaceKey(keyStore, keyAlias, privateKey, null, arrayOf(certificate))
        ctx.console.info("Certificate updated under the `$keyAlias` in the HSM.")
    }
}
