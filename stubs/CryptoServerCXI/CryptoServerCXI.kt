// Stand-in for the HSM vendor's CXI interface: it generates EC keys into the key files of the HSM
// stand-in (see CryptoServerJCE.CryptoServerProvider).
package CryptoServerCXI

import CryptoServerJCE.CryptoServerProvider
import CryptoServerJCE.ENTRY_PASSWORD
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Date

/** Key generation on the device of [provider]. */
class CryptoServerCXI(private val provider: CryptoServerProvider) {

    /** The attributes of a key to generate. */
    class KeyAttributes {
        var algo: Int = 0
        var group: String? = null
        var specifier: Int = 0
        var export: Int = 0
        var name: String? = null
        var curve: String? = null

        override fun toString() = "KeyAttributes(algo=$algo, group=$group, specifier=$specifier, export=$export, name=$name, curve=$curve)"
    }

    /**
     * Generates an EC key pair on the named curve under [KeyAttributes.name], stored with a self-signed
     * placeholder certificate. A name that exists is refused unless [flags] is not 0.
     */
    fun generateKey(flags: Int, attributes: KeyAttributes, mechanism: Int) {
        val name = requireNotNull(attributes.name) { "The key to generate has no name" }
        val group = attributes.group ?: provider.keyGroup
        provider.keys(group, save = true) { keys ->
            require(flags != 0 || !keys.containsAlias(name)) { "The key $name already exists in the HSM group $group" }
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec(if (attributes.curve == "NIST-P256") "secp256r1" else attributes.curve))
            val keyPair = generator.generateKeyPair()
            val subject = X500Name("CN=$name")
            val certificate = JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                    Date(), Date(System.currentTimeMillis() + 86_400_000), subject, keyPair.public)
                    .build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)))
            keys.setKeyEntry(name, keyPair.private, ENTRY_PASSWORD, arrayOf(certificate))
        }
    }
}
