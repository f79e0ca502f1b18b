package com.r3.corda.networkmanage.tool.pki.common

import org.bouncycastle.asn1.x509.KeyUsage

/**
 * An empty list gives null, not an empty KeyUsage; otherwise all bit values are ORed.
 */
fun parseKeyUsages(keyUsages : List<KeyUsageEnum>): KeyUsage? {
    if (keyUsages.isEmpty()) return null
    return KeyUsage(keyUsages.map { it.value }.reduce { bitSetAcc, bitSetValue -> bitSetAcc or bitSetValue })
}
