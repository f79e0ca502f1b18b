package com.r3.corda.networkmanage.tool.pki.config.runtime

/** The key that signs a certificate, found by [alias]; [algorithm] is the JCA signature name. */
abstract class SigningKeyConfig(
        open val alias: String,
        open val algorithm: String,
        open val password: String = ""
) {
    /** Ends the session that the key was used in, if any. */
    abstract fun close()
}

/** A signing key in one of the local key stores. */
data class LocalSigningKeyConfig(
        override val alias: String,
        override val algorithm: String,
        override val password: String
) : SigningKeyConfig(alias, algorithm, password) {
    /**
     * A key read from a local store has no session to end. Callers can still call close on any
     * signing key.
     */
    override fun close() {}
}
