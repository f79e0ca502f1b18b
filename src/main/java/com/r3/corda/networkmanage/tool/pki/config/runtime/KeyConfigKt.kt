@file:JvmName("KeyConfigKt")

package com.r3.corda.networkmanage.tool.pki.config.runtime

import net.corda.core.crypto.Crypto

/**
 * HSM keys always report ECDSA over secp256r1 with SHA-256; local keys map their configured
 * algorithm name to a scheme, which fails for an unknown name.
 */
fun KeyConfig.findAlgorithm(): String {
    return when (this) {
        is LocalKeyConfig -> Crypto.findSignatureScheme(algorithm).signatureName
        is HsmKeyConfig -> Crypto.ECDSA_SECP256R1_SHA256.signatureName
    }
}
