/*
 * Turns a list of key usage flags into one Bouncy Castle KeyUsage by OR-ing their bits.
 */
package com.r3.corda.networkmanage.tool.pki.common

import org.bouncycastle.asn1.x509.KeyUsage

fun parseKeyUsages(keyUsages : List<KeyUsageEnum>): KeyUsage? {
    if (keyUsages.isEmpty()) return null
    // An empty list gives null. Repeated flags do no harm because OR keeps a bit that is already
    // set. For example, DIGITAL_SIGNATURE and KEY_CERT_SIGN give 128 or 4 = 132.
    return KeyUsage(keyUsages.map { it.value }.reduce { bitSetAcc, bitSetValue -> bitSetAcc or bitSetValue })
}

/** A key usage flag, with its Bouncy Castle KeyUsage bit as [value]. */
enum class KeyUsageEnum(val value: Int) {
    DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
    NON_REPUDIATION(KeyUsage.nonRepudiation),
    KEY_ENCIPHERMENT(KeyUsage.keyEncipherment),
    DATA_ENCIPHERMENT(KeyUsage.dataEncipherment),
    KEY_AGREEMENT(KeyUsage.keyAgreement),
    KEY_CERT_SIGN(KeyUsage.keyCertSign),
    CRL_SIGN(KeyUsage.cRLSign),
    ENCIPHER_ONLY(KeyUsage.encipherOnly),
    DECIPHER_ONLY(KeyUsage.decipherOnly)
}
