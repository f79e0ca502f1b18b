/*
 * Wraps a password-protected key store file and uses the Bouncy Castle provider. The file is
 * opened on first use, and after that all lookups and updates share the one loaded store.
 * updateKeyAndCertificate writes only aliases that are not yet present.
 */
package com.r3.corda.networkmanage.tool.pki.common

import com.r3.enm.logging.LoggingContext
import java.nio.file.Path
import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.jce.provider.BouncyCastleProvider

class PKIToolLocalKeyStore(private val file: Path,
                           private val password : String,
                           name: String) : PkiToolKeyStore(name) {

    /**
     * The file is not read until a method first needs it, so a bad file or a wrong password shows
     * up at that call rather than at construction.
     */
    private val keyStore: X509KeyStore by lazy {
        X509KeyStore.fromFile(file, password, true)
    }

    override val provider: Provider = Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)

    override fun getCertificateAndKeyPair(keyAlias: String, keyPassword: String): CertificateAndKeyPair {
        return keyStore.getCertificateAndKeyPair(keyAlias, keyPassword)
    }

    override fun contains(keyAlias: String): Boolean {
        return keyStore.contains(keyAlias)
    }

    fun updateKeyAndCertificate(keyPair: KeyPair,
                                keyAlias: String,
                                keyPassword: String,
                                certificateChain: List<X509Certificate>,
                                ctx: LoggingContext) {
        // An existing alias is never overwritten, so running the tool again leaves earlier keys
        // and chains as they are.
        if (keyStore.contains(keyAlias)) {
            ctx.console.info(
                    """Key and certificate under key alias `$keyAlias`already exist in the local store aliased `$name`.
                    |Skipping this key store update.""".trimMargin())
        } else {
            keyStore.update {
                addOrReplaceKey(internal, keyAlias, keyPair.private, keyPassword.toCharArray(), certificateChain.toTypedArray())
            }
            ctx.console.info("Key certificate updated under the key alias `$keyAlias` in the local stores.")
        }
    }

    override fun findCertificateByPrincipal(principal: X500Principal): X509Certificate? {
        keyStore.aliases().iterator().forEach {certAlias ->
            val keyStoreCertificate = try { keyStore.getCertificate(certAlias) } catch (e: IllegalArgumentException) { null } catch (e: IllegalStateException) { null }
            if (keyStoreCertificate != null) {
                if (keyStoreCertificate.subjectX500Principal == principal) {
                    return keyStoreCertificate
                }
            }
            // Every certificate in each chain is compared as well, so an issuer found only inside
            // another key's chain can still be returned. The first match in alias order wins.
            keyStore.getCertificateChain(certAlias).forEach {
                if (it.subjectX500Principal == principal) {
                    return it
                }
            }
        }
        return null
    }
}
