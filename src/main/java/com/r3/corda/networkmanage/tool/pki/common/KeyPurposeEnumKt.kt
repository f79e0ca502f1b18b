package com.r3.corda.networkmanage.tool.pki.common

import org.bouncycastle.asn1.x509.KeyPurposeId

/**
 * Returns a list of key purpose ids corresponding to the given key purposes.
 */
fun parseKeyPurposes(keyPurposes: List<KeyPurposeEnum>): List<KeyPurposeId> {
    // Order and duplicates are kept as given, and an empty list maps to an empty list.
    return keyPurposes.map { it.value }
}
