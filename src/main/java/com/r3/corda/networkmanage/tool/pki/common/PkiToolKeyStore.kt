package com.r3.corda.networkmanage.tool.pki.common

import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/** A key store, local or in an HSM, that the tool reads signing keys and certificates from. */
abstract class PkiToolKeyStore(val name: String) {
    abstract val provider: Provider

    abstract fun getCertificateAndKeyPair(keyAlias: String, keyPassword: String): CertificateAndKeyPair

    abstract fun contains(keyAlias: String): Boolean

    /** A certificate of this store whose subject is [principal], or null. */
    abstract fun findCertificateByPrincipal(principal: X500Principal): X509Certificate?
}

/** Replaces whatever [keyStore] holds under [alias] with [privateKey] and its [chain]. */
fun addOrReplaceKey(keyStore: KeyStore, alias: String, privateKey: PrivateKey, password: CharArray?, chain: Array<X509Certificate>) {
    // Any old entry under the alias is removed first, so only the new key and chain remain under
    // it.
    if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
    keyStore.setKeyEntry(alias, privateKey, password, chain)
}
