package com.r3.corda.networkmanage.tool.pki.config.runtime

import com.r3.enm.logging.LoggingContext

import java.security.KeyPair
import java.security.Provider

import net.corda.nodeapi.internal.crypto.CertificateAndKeyPair

/**
 * Sealed so that findAlgorithm can match every subtype exhaustively. The password defaults to
 * empty when none is given.
 */
sealed class KeyConfig(
        open val alias: String,
        open val password: String = ""
) {

    abstract fun generateKey(ctx: LoggingContext): KeyPair

    abstract fun close()

    abstract fun findSingleCertificateAndKeyPair(): CertificateAndKeyPair

    abstract val provider: Provider

}
