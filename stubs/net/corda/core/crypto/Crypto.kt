// Stand-in for the net.corda.core.crypto library class of the same name: a small replacement written
// from this project's calls, doing the real work with Bouncy Castle.
package net.corda.core.crypto

import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec

/**
 * A signature scheme that a key config names by [schemeCodeName]; [signatureName] is its JCA signature name.
 */
data class SignatureScheme(
        val schemeCodeName: String,
        val signatureName: String,
        val keyAlgorithm: String,
        val keySpec: AlgorithmParameterSpec?,
        val keySize: Int = 0
)

/** Key generation, signature schemes and security providers. */
object Crypto {
    val ECDSA_SECP256R1_SHA256 = SignatureScheme("ECDSA_SECP256R1_SHA256", "SHA256withECDSA", "EC", ECGenParameterSpec("secp256r1"))

    private val schemes = listOf(
            ECDSA_SECP256R1_SHA256,
            SignatureScheme("ECDSA_SECP256K1_SHA256", "SHA256withECDSA", "EC", ECGenParameterSpec("secp256k1")),
            SignatureScheme("RSA_SHA256", "SHA256withRSA", "RSA", null, 3072),
            SignatureScheme("EDDSA_ED25519_SHA512", "Ed25519", "Ed25519", null)
    ).associateBy { it.schemeCodeName }

    /** Registers Bouncy Castle, once. */
    fun registerProviders() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) Security.addProvider(BouncyCastleProvider())
    }

    fun findProvider(name: String): Provider {
        registerProviders()
        return Security.getProvider(name) ?: throw IllegalArgumentException("Unknown security provider $name")
    }

    fun findSignatureScheme(schemeCodeName: String): SignatureScheme =
            schemes[schemeCodeName] ?: throw IllegalArgumentException("Unsupported signature scheme $schemeCodeName")

    fun generateKeyPair(scheme: SignatureScheme): KeyPair {
        val generator = KeyPairGenerator.getInstance(scheme.keyAlgorithm, findProvider(BouncyCastleProvider.PROVIDER_NAME))
        if (scheme.keySpec != null) generator.initialize(scheme.keySpec) else if (scheme.keySize > 0) generator.initialize(scheme.keySize)
        return generator.generateKeyPair()
    }
}
