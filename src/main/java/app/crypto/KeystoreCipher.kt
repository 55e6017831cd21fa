package app.crypto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * Provides encryption/decryption capabilities using the android keystore system.
 */
class KeystoreCipher constructor(
    context: Context,
    val logger: Logger? = null,
    val alias: String? = KEY_ALIAS
) {
    interface Logger {
        fun log(format: String, vararg args: Any)
    }

    interface ErrorListener {
        fun onError(error: Exception)
    }

    private val store: SharedPreferences by lazy {
        context.applicationContext.getSharedPreferences("crypto", Context.MODE_PRIVATE)
    }
    
    // generate an rsa key pair to encrypt the aes key
    // (will be invalid after 30 years)
    // note: if the stored preferences are missing or invalid (then the local keys
    // are destroyed and the creation is retried
    private val key: SecretKey by lazy {
        try {
            // If loading or creating the key throws, listeners are told, the stored wrapped key is
            // dropped and creation runs once more. A second failure escapes the lazy block
            // uncached, so the next use of key tries again.
            this.createOrLoadKey(context)
        } catch (e: Exception) {
            notifyErrorListeners(e)
            // remove the previous key from the store
            clearStoredKey()
            // retry creating the key
            this.createOrLoadKey(context)
        }
    }

    private val errorListeners = mutableListOf<ErrorListener>()

    fun addErrorListener(errorListener: ErrorListener) {
        errorListeners.add(errorListener)
    }

    /**
     * Decrypts the given input using the stored aes key
     * @param text Base 64 encoded data
     * @return Decrypted string
     */
    fun decryptString(text: String): String {
        val encryptedBytes: ByteArray?
        try {
            encryptedBytes = Base64.decode(
                text,
                Base64.DEFAULT
            )
            // String(bytes) and toByteArray() both use the platform default charset, so
            // encryptString and decryptString round-trip.
            return String(
                this.decrypt(
                    AES_ALGORITHM,
                    this.key,
                    encryptedBytes
                )
            )
        } catch (e: Exception) {
            notifyErrorListeners(e)
        }

        // Any failure, including bad Base64, ends up as an empty string after notifying listeners.
        // Callers cannot tell it apart from an encrypted empty string.
        return ""
    }

    /**
     * Encrypts the given value using the stored aes key
     * @param text String value to encrypt
     * @return Base 64 encoded encrypted string
     */
    fun encryptString(text: String): String {
        try {
            // generate the encrypted data (encoded in base 64 in preferences)
            return Base64.encodeToString(
                this.encrypt(
                    AES_ALGORITHM,
                    this.key,
                    text.toByteArray()
                ),
                Base64.DEFAULT
            )
        } catch (e: Exception) {
            notifyErrorListeners(e)
        }

        return ""
    }

    private fun notifyErrorListeners(e: Exception) {
        // Listeners run synchronously on the calling thread, in the order they were added.
        for (errorListener in errorListeners) {
            errorListener.onError(e)
        }
    }

    /**
     * @param context Application context
     * @return The aes key, loaded or newly generated
     */
    @Throws(Exception::class)
    @SuppressLint("ApplySharedPref")
    private fun createOrLoadKey(context: Context): SecretKey {
        // Both the keystore entry and the stored wrapped key must exist to reuse the key. If
        // either is missing, a new pair and AES key replace them, and strings encrypted earlier
        // can no longer be decrypted.
        val ks = KeyStore.getInstance(
            PROVIDER
        )
        // An AndroidKeyStore instance must be loaded with null before its entries can be queried.
        ks.load(null)

        // resolve aes key, generating a new pair (rsa to wrap the aes key) and aes key
        // if they don't exist
        if (ks.containsAlias(KEY_ALIAS) && this.store.contains(KEY_ALIAS)) {
            // load the keystore private key
            val privateKey = ks.getKey(KEY_ALIAS, null)

            // load the preference stored encrypted aes key
            val encryptedKeyString = this.store.getString(KEY_ALIAS, null)

            val encryptedKey = Base64.decode(encryptedKeyString, Base64.DEFAULT)

            // decrypt the aes key
            val aesKey = this.decrypt(RSA_TRANSFORMATION, privateKey, encryptedKey)

            return SecretKeySpec(aesKey, AES_ALGORITHM)
        } else {
            // remove the key from the store (if present)
            ks.deleteEntry(KEY_ALIAS)

            // generate rsa key pair
            val rsaKeyPair = this.generateRsaKeyPair(context)

            // generate the aes key
            val aesKey = this.generateAesKey()

            // encrypt the aes key with the rsa key pair
            val encryptedAesKey = encrypt(RSA_TRANSFORMATION, rsaKeyPair.public, aesKey.encoded)

            // store the encrypted aes key in the preferences
            val encodedEncryptedAesKey = Base64.encodeToString(encryptedAesKey, Base64.DEFAULT)

            // commit writes synchronously, so the wrapped key is on disk before the new key is
            // used to encrypt anything.
            this.store.edit()
                .putString(KEY_ALIAS, encodedEncryptedAesKey)
                .commit()

            return aesKey
        }
    }

    /**
     * Only the preferences entry is removed. The next createOrLoadKey then sees it missing and
     * deletes and regenerates the keystore pair as well.
     */
    private fun clearStoredKey() {
        store.edit()
            .remove(KEY_ALIAS)
            .commit()
    }

    /**
     * @param context Application context
     * @return Generated key pair
     */
    @Throws(Exception::class)
    private fun generateRsaKeyPair(context: Context): KeyPair {
        // generate the start end times for the key
        val start = Calendar.getInstance()
        val end = Calendar.getInstance()
        // Validity runs 30 years from creation.
        end.add(Calendar.YEAR, 30)

        // KeyGenParameterSpec needs API 23; older versions need the older KeyPairGeneratorSpec.
        val spec: AlgorithmParameterSpec = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // below android m
            KeyPairGeneratorSpec.Builder(context).setAlias(KEY_ALIAS)
                .setSubject(X500Principal("CN=" + KEY_ALIAS)) // date range of validity
                .setSerialNumber(BigInteger.TEN).setStartDate(start.time).setEndDate(end.time).build()
        } else {  // android m and above
            // The padding allowed here must match RSA_TRANSFORMATION, or the keystore refuses to
            // decrypt the wrapped AES key.
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_DECRYPT // purpose
            ).setCertificateSerialNumber(BigInteger.TEN) // serial number used for the self-signed certificate of the generated key pair
                .setCertificateSubject(X500Principal("CN=" + KEY_ALIAS))
                // date range of the certificate validity, used for the self-signed certificate of the generated pair
                .setKeyValidityStart(start.time).setKeyValidityEnd(end.time)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setUserAuthenticationRequired(
                    false
                ).build()
        }

        // Generating through this provider stores the pair in the keystore under KEY_ALIAS.
        val kpGenerator: KeyPairGenerator = KeyPairGenerator.getInstance(
            RSA_ALGORITHM,
            PROVIDER
        )
        kpGenerator.initialize(spec)

        return kpGenerator.generateKeyPair()
    }

    @Throws(Exception::class)
    private fun generateAesKey(): SecretKey {
        val sr: SecureRandom = SecureRandom()
        val keyGenerator: KeyGenerator = KeyGenerator.getInstance(AES_ALGORITHM)
        keyGenerator.init(
            KEY_SIZE,
            sr
        )
        return keyGenerator.generateKey()
    }

    @Throws(Exception::class)
    private fun encrypt(
        @Suppress("SameParameterValue") algorithm: String,
        key: Key,
        plainText: ByteArray
    ): ByteArray {
        val cipher: Cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(plainText)
    }

    @Throws(Exception::class)
    private fun decrypt(
        @Suppress("SameParameterValue") algorithm: String,
        key: Key,
        encrypted: ByteArray
    ): ByteArray {
        val cipher: Cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(encrypted)
    }

    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        /**
         * The same name keys both the keystore entry and the preferences entry.
         */
        private const val KEY_ALIAS = "crypto_key"
        private const val RSA_ALGORITHM = "RSA"
        private const val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        private const val AES_ALGORITHM = "AES"
        /**
         * In bits.
         */
        private const val KEY_SIZE = 256
    }
}
