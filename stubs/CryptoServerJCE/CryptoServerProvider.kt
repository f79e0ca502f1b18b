// Stand-in for the HSM vendor's JCE provider, so that the project's HSM code runs without a device. It
// opens no network connection: the keys and certificates of a device and key group live in one JKS file
// under the folder named by the system property `cryptoserver.dir` (default: `hsm-standin` in the
// working directory), so they stay between runs.
package CryptoServerJCE

import CryptoServerCXI.CryptoServerCXI
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.util.Date
import java.util.Enumeration

/** The password that the stand-in keeps its key entries under; the device's callers give none. */
internal val ENTRY_PASSWORD = "cryptoserver".toCharArray()

/**
 * The provider of one device ("port@host") and key group. It offers the key store type "CryptoServer"
 * and SHA256withECDSA signing with its keys, once a user has logged in.
 */
class CryptoServerProvider(
        val device: String,
        val keyGroup: String,
        val keySpecifier: Int,
        val storeExternal: Boolean
) : Provider("CryptoServer", "1.0", "HSM stand-in for $device") {

    val cryptoServer = CryptoServerCXI(this)

    private val users = mutableSetOf<String>()

    init {
        putService(StandInService("KeyStore", "CryptoServer") { CryptoServerKeyStore(this) })
        putService(StandInService("Signature", "SHA256withECDSA") { CryptoServerSignature() })
    }

    fun logonPassword(username: String, password: String) {
        require(password.isNotEmpty()) { "The HSM refuses an empty password for $username" }
        users += username
    }

    fun logonKeyFile(username: String, keyFile: Path, password: String) {
        require(Files.isReadable(keyFile)) { "The key file $keyFile of $username cannot be read" }
        users += username
    }

    fun logonCardReader(username: String, cardReaderDevice: String) {
        users += username
    }

    fun logoff() = users.clear()

    /**
     * Runs [action] on the keys of [group], read from the group's file; with [save], the file is written
     * back afterwards.
     */
    internal fun <T> keys(group: String = keyGroup, save: Boolean = false, action: (KeyStore) -> T): T {
        check(users.isNotEmpty()) { "No user is logged in to the HSM $device" }
        val file = Paths.get(System.getProperty("cryptoserver.dir", "hsm-standin"), "$device-$group.jks")
        val keyStore = KeyStore.getInstance("JKS")
        if (Files.exists(file)) Files.newInputStream(file).use { keyStore.load(it, ENTRY_PASSWORD) } else keyStore.load(null, null)
        val result = action(keyStore)
        if (save) {
            Files.createDirectories(file.toAbsolutePath().parent)
            Files.newOutputStream(file).use { keyStore.store(it, ENTRY_PASSWORD) }
        }
        return result
    }

    private inner class StandInService(type: String, algorithm: String, private val create: () -> Any) :
            Service(this@CryptoServerProvider, type, algorithm, CryptoServerProvider::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }
}

/** The "CryptoServer" key store: the keys of the provider's device and key group. Passwords are ignored. */
class CryptoServerKeyStore(private val provider: CryptoServerProvider) : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = provider.keys { it.getKey(alias, ENTRY_PASSWORD) }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = provider.keys { it.getCertificateChain(alias) }
    override fun engineGetCertificate(alias: String): Certificate? = provider.keys { it.getCertificate(alias) }
    override fun engineGetCreationDate(alias: String): Date? = provider.keys { it.getCreationDate(alias) }
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            provider.keys(save = true) { it.setKeyEntry(alias, key, ENTRY_PASSWORD, chain) }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("The HSM takes no encoded keys")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = provider.keys(save = true) { it.setCertificateEntry(alias, cert) }
    override fun engineDeleteEntry(alias: String) = provider.keys(save = true) { it.deleteEntry(alias) }
    override fun engineAliases(): Enumeration<String> = provider.keys { it.aliases() }
    override fun engineContainsAlias(alias: String): Boolean = provider.keys { it.containsAlias(alias) }
    override fun engineSize(): Int = provider.keys { it.size() }
    override fun engineIsKeyEntry(alias: String): Boolean = provider.keys { it.isKeyEntry(alias) }
    override fun engineIsCertificateEntry(alias: String): Boolean = provider.keys { it.isCertificateEntry(alias) }
    override fun engineGetCertificateAlias(cert: Certificate): String? = provider.keys { it.getCertificateAlias(cert) }
    /** Every change is written at once, so there is nothing left to store. */
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    /** The keys are read at each call, so there is nothing to load. */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

/** SHA256withECDSA signing and verification with the HSM's keys. */
class CryptoServerSignature : SignatureSpi() {
    private val signature = Signature.getInstance("SHA256withECDSA")
    override fun engineInitVerify(publicKey: PublicKey) = signature.initVerify(publicKey)
    override fun engineInitSign(privateKey: PrivateKey) = signature.initSign(privateKey)
    override fun engineUpdate(b: Byte) = signature.update(b)
    override fun engineUpdate(b: ByteArray, off: Int, len: Int) = signature.update(b, off, len)
    override fun engineSign(): ByteArray = signature.sign()
    override fun engineVerify(sigBytes: ByteArray): Boolean = signature.verify(sigBytes)
    @Deprecated("Not offered by the HSM") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
    @Deprecated("Not offered by the HSM") override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
}
