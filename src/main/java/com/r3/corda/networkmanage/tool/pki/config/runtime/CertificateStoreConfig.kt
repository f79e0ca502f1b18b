/*
 * Pairs a keystore file path with its password so the store can be opened.
 */
package com.r3.corda.networkmanage.tool.pki.config.runtime

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

data class CertificateStoreConfig(val file: Path, val password: String) {
    /**
     * Reloads from the file on every call and passes createNew = true.
     */
    fun loadStore(): X509KeyStore = X509KeyStore.fromFile(file, password, createNew = true)
}
