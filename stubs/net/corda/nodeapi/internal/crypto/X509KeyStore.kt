// Stand-in for the net.corda.nodeapi.internal.crypto library classes that this project calls: a JKS
// file of keys and X.509 certificates, on the JDK's KeyStore.
package net.corda.nodeapi.internal.crypto

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate

/** A certificate with the key pair of its subject. */
data class CertificateAndKeyPair(val certificate: X509Certificate, val keyPair: KeyPair)

/** A JKS key store kept in [path] under [storePassword]. */
class X509KeyStore(val internal: KeyStore, private val storePassword: String, private val path: Path) {
    companion object {
        /** Loads [path]; with [createNew], a missing file gives an empty store that [save] creates. */
        fun fromFile(path: Path, storePassword: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = KeyStore.getInstance("JKS")
            if (Files.exists(path)) {
                Files.newInputStream(path).use { keyStore.load(it, storePassword.toCharArray()) }
            } else {
                require(createNew) { "Key store $path does not exist" }
                keyStore.load(null, null)
            }
            return X509KeyStore(keyStore, storePassword, path)
        }
    }

    fun contains(alias: String): Boolean = internal.containsAlias(alias)

    fun aliases(): List<String> = internal.aliases().toList()

    fun getCertificate(alias: String): X509Certificate =
            internal.getCertificate(alias) as? X509Certificate ?: throw IllegalArgumentException("No certificate under the alias $alias")

    /** The chain of a key entry; a certificate entry has none. */
    fun getCertificateChain(alias: String): List<X509Certificate> =
            internal.getCertificateChain(alias)?.map { it as X509Certificate } ?: emptyList()

    fun getCertificateAndKeyPair(alias: String, keyPassword: String): CertificateAndKeyPair {
        val certificate = getCertificate(alias)
        val privateKey = internal.getKey(alias, keyPassword.toCharArray()) as? PrivateKey
                ?: throw IllegalArgumentException("No private key under the alias $alias")
        return CertificateAndKeyPair(certificate, KeyPair(certificate.publicKey, privateKey))
    }

    fun setCertificate(alias: String, certificate: X509Certificate) = internal.setCertificateEntry(alias, certificate)

    /** Runs [action] on this store, then saves it. */
    fun update(action: X509KeyStore.() -> Unit) {
        action()
        save()
    }

    fun save() {
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(path).use { internal.store(it, storePassword.toCharArray()) }
    }
}
