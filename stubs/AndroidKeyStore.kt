// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name keeping AES keys
// in memory, for MasterKey and Tink (load, containsAlias, getKey; KeyGenerator "AES"). Tests install() it first.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1", "in memory") {
    init { put("KeyStore.AndroidKeyStore", Store::class.java.name); put("KeyGenerator.AES", Generator::class.java.name) }

    companion object {
        val keys = HashMap<String, Key>()
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore()) }
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = TODO()
        override fun engineInit(keySize: Int, random: SecureRandom?) = TODO()
        /**
         * Only the spec's alias is read. Every key is 256-bit whatever size the spec asks for, and
         * it is held as plain bytes in memory. Android Keystore instead honours the spec, keeps
         * keys on the device and never exposes their bytes.
         */
        override fun engineGenerateKey() = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    /** The rest of KeyStoreSpi is abstract; nothing calls it. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineIsKeyEntry(alias: String): Boolean = TODO()
        override fun engineIsCertificateEntry(alias: String): Boolean = TODO()
        override fun engineAliases() = TODO()
        override fun engineSize(): Int = TODO()
        override fun engineDeleteEntry(alias: String) = TODO()
        override fun engineGetCertificate(alias: String) = TODO()
        override fun engineGetCertificateChain(alias: String) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineGetCreationDate(alias: String) = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = TODO()
    }
}
