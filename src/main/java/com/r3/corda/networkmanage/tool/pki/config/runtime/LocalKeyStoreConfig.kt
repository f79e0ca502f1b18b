package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.corda.networkmanage.tool.pki.common.PKIToolLocalKeyStore
import java.nio.file.Path

/** A JKS key store file; every key that goes into it shares its [keyStore]. */
data class LocalKeyStoreConfig(
        val file: Path,
        val password: String,
        override val keyStoreAlias: String
) : KeyStoreConfig(keyStoreAlias) {
    /**
     * Declared in the body, so equals and hashCode ignore it; two equal configs can hold different
     * store objects.
     */
    val keyStore = PKIToolLocalKeyStore(file, password, keyStoreAlias)
}
