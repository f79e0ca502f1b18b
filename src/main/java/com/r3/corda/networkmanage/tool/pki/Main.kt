/*
 * Starts the PKI command-line tool by registering crypto providers, setting up the OPS, AUDIT and
 * DEV logger configs, and then letting picocli run PkiToolCommand with the arguments. It also
 * orders key and certificate configs so that each signed certificate comes after its signer, found
 * by matching the signing key alias to a key alias.
 */
package com.r3.corda.networkmanage.tool.pki

import com.r3.corda.networkmanage.tool.pki.config.runtime.KeyAndCertificateConfig
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig
import com.r3.enm.logging.LoggingContext
import net.corda.core.crypto.Crypto
import picocli.CommandLine

fun main(args: Array<String>) {
    Crypto.registerProviders()
    initLogging()
    CommandLine.run(PkiToolCommand(ctx = LoggingContext()), *args)
}
/** Orders keys and certificates by their dependencies */
fun <T : KeyAndCertificateConfig<*>> sortCertificates(keysAndCertificates: Collection<T>, result: MutableList<T>): List<T> =
        keysAndCertificates.apply { forEach { if (!result.contains(it)) sortCertificates(it, this, result) } }.let { result }
/**
 * Recurses into the signer first. If no config matches the signing alias, the certificate is
 * simply appended.
 */
private fun <T : KeyAndCertificateConfig<*>> sortCertificates(keyAndCertificate: T, keysAndCertificates: Collection<T>, result: MutableList<T>) {
    val certificate = keyAndCertificate.certificate
    if (!certificate.isSelfSigned) {
        // The signer goes in first, so that every certificate follows the one that signs it
        keysAndCertificates.find { certificate.signingKey.alias == it.key.alias }?.run { sortCertificates(this, keysAndCertificates, result) }
        if (!result.contains(keyAndCertificate)) result += keyAndCertificate
    } else {
        // Each self-signed root is inserted at index 0, so if there are several roots they end up
        // in reverse order of discovery.
        if (!result.contains(keyAndCertificate)) result.add(0, keyAndCertificate)
    }
}
private fun initLogging() {
    LoggingConfig(LoggerType.OPS, emptySet())
    LoggingConfig(LoggerType.AUDIT, emptySet())
    LoggingConfig(LoggerType.DEV, emptySet())
}
