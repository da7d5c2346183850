package com.drabeza.playkids.pkxd.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.drabeza.playkids.pkxd.utils.CipherHandler.Companion.TransformationAsymmetric
import com.drabeza.playkids.pkxd.utils.CipherHandler.Companion.TransformationSymmetric
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey

/**
 * Suppressed because putEncryptionKey uses commit(), which writes synchronously.
 */
@SuppressLint("ApplySharedPref")
class EncryptionHandler(val context: Context) {

    companion object {
        /**
         * This single alias names both the keystore symmetric key and the RSA key pair.
         */
        const val Key = "key"

        const val AlgorithmAES = "AES"
    }

    // Hold preferences parameters
    private val SharedPreferenceName = "pkxd"
    private val SecretKey = "secret_key"

    // Reference to keystore wrapper instance
    private val keyStoreWrapper = KeyStoreHandler(context)

    /**
     * Must run before encrypt or decrypt. Otherwise the key lookup can return null, and
     * Cipher.init rejects a null key.
     */
    fun init() {
        createKey()
    }

    private fun createKey() {
        createAndroidSymmetricKey()
    }

    fun encrypt(data: String): String {
        return encryptWithAndroidSymmetricKey(data)
    }

    fun decrypt(data: String): String {
        return decryptWithAndroidSymmetricKey(data)
    }

    /**
     * Creates an Android Keystore symmetric key in the AndroidKeyStore directory,
     * unless one already exists.
     */
    private fun createAndroidSymmetricKey() {
        // A key is created only when the lookup returns null, so repeated init calls keep reusing
        // the same alias.
        if (keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key) == null) {
            keyStoreWrapper.createAndroidKeyStoreSymmetricKey(Key)
        }
    }

    /**
     * Encrypts a string using an Android key in the AndroidKeyStore directory.
     * @param data is the string to be encrypted.
     * @return String representing the encrypted string.
     */
    private fun encryptWithAndroidSymmetricKey(data: String): String {
        // A new CipherHandler is made per call, so no Cipher state is shared between calls.
        val cipher = CipherHandler(TransformationSymmetric)
        val key = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key)
        return cipher.encrypt(data, key)
    }

    /**
     * Decrypts a string using an Android key in the AndroidKeyStore directory.
     * @param data is the string to be decrypted.
     * @return String representing the decrypted string.
     */
    private fun decryptWithAndroidSymmetricKey(data: String): String {
        val cipher = CipherHandler(TransformationSymmetric)
        val key = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key)
        return cipher.decrypt(data, key)
    }

    /**
     * Default symmetric key abstractions, with the key wrapped by an RSA key pair.
     */
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class,
        IllegalBlockSizeException::class)
    /**
     * This is keyed on whether the RSA pair exists, not on the stored preference. Once the pair
     * exists, no new AES key is generated or stored.
     */
    private fun createDefaultSymmetricKey() {
        // Generate a unique RSA key pair for app
        if (keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key) == null) {
            val secretKey = keyStoreWrapper.generateDefaultSymmetricKey()
            val keyPair = keyStoreWrapper.createAndroidKeyStoreAsymmetricKey(Key)

            // Now, we need to wrap the generated secret key using our RSA key-pair
            val rsaCipher = CipherHandler(TransformationAsymmetric)
            // The public key wraps the key here; only the matching private key in the keystore can
            // unwrap it later.
            val encryptedKeyBase64Encoded = rsaCipher
                .wrapKey(secretKey, keyPair.public)

            // Store the wrapped key data in preferences
            putEncryptionKey(encryptedKeyBase64Encoded)
        }
    }

    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class)
    private fun encryptWithDefaultSymmetricKey(data: String): String {

        // Read the key pair and the wrapped key data
        val keyPair = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key)
        // Requires createDefaultSymmetricKey to have stored the wrapped key first; otherwise !!
        // throws NullPointerException.
        val encryptedKeyBase64Encoded = getEncryptionKey()!!

        // Decrypt the key
        val rsaCipher = CipherHandler(TransformationAsymmetric)
        // The AES key is unwrapped on every call. Only its RSA-wrapped Base64 form persists, in
        // preferences "pkxd" under "secret_key".
        val encryptedKey = rsaCipher.unwrapKey(encryptedKeyBase64Encoded, AlgorithmAES, Cipher.SECRET_KEY,
            keyPair?.private) as SecretKey

        // Encrypt data using the encryptedKey
        val cipher = CipherHandler(TransformationSymmetric)
        return cipher.encrypt(data, encryptedKey)
    }

    @Throws(InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class)
    private fun decryptWithDefaultSymmetricKey(data: String): String {

        // Read the key pair and the wrapped key data
        val keyPair = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key)
        // Same precondition as encryption: the wrapped key must already be stored.
        val encryptedKeyBase64Encoded = getEncryptionKey()!!

        // Decrypt the key
        val rsaCipher = CipherHandler(TransformationAsymmetric)
        val encryptedKey = rsaCipher.unwrapKey(encryptedKeyBase64Encoded, AlgorithmAES, Cipher.SECRET_KEY,
            keyPair?.private) as SecretKey

        // Decrypt data using the encryptedKey
        val cipher = CipherHandler(TransformationSymmetric)
        return cipher.decrypt(data, encryptedKey)
    }

    // Store key using preferences
    private fun getEncryptionKey(): String? {
        val preferences: SharedPreferences? = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)

        return if (preferences != null) {
            preferences.getString(SecretKey, null)
        } else {
            null
        }
    }

    private fun putEncryptionKey(key: String) {
        val preferences: SharedPreferences? = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)

        // commit() blocks until written, so the wrapped key is persisted before
        // createDefaultSymmetricKey returns.
        preferences?.edit()?.putString(SecretKey, key)?.commit()
    }
}
