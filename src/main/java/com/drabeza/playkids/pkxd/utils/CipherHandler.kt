package com.drabeza.playkids.pkxd.utils

import android.util.Base64
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec

/**
 * One Cipher per instance, re-initialised by every method. Cipher is not thread-safe, so an
 * instance must not be used from several threads at once.
 */
class CipherHandler(transformation: String) {

    companion object {
        const val TransformationSymmetric = "AES/CBC/PKCS7Padding"
        const val TransformationAsymmetric = "RSA/ECB/PKCS1Padding"

        const val IvSeparator = "]"
    }

    private val cipher: Cipher = Cipher.getInstance(transformation)

    /**
     * Encrypts the given value using the given `key`.
     * @param data is the value to be encrypted.
     * @param key to be used on encryption.
     */
    fun encrypt(data: String, key: Key?): String {
        // Encrypting without an IV spec makes the provider pick a fresh random IV, which is then
        // read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Output is "<base64 IV>]<base64 ciphertext>". ']' is outside the Base64 alphabet, so the
        // split in decrypt is unambiguous. DEFAULT also adds line breaks inside each part.
        val iv = Base64.encodeToString(cipher.iv, Base64.DEFAULT) + IvSeparator
        return iv + Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.DEFAULT)
    }

    /**
     * Decrypts the given value using the given `key`.
     * @param data is the value to be decrypted.
     * @param key to be used on decryption.
     */
    fun decrypt(data: String, key: Key?): String {

        val values = data.split(IvSeparator.toRegex())

        // Exactly one separator is required. Missing or extra separators are rejected before the
        // cipher is touched.
        if (values.size != 2) {
            throw IllegalArgumentException("No IV with it.")
        }

        val encodedIv = values[0]
        val encodedData = values[1]

        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(Base64.decode(encodedIv, Base64.DEFAULT)))
        // Kotlin's String(ByteArray) and toByteArray both use UTF-8, so text round-trips
        // unchanged.
        return String(cipher.doFinal(Base64.decode(encodedData, Base64.DEFAULT)))
    }

    /**
     * Wraps a key for secure storage.
     * @param keyToBeWrapped is the key that must be securely stored.
     * @param keyToWrapWith is the key we're use to wrap `keyToBeWrapped`.
     */
    @Throws(InvalidKeyException::class, IllegalBlockSizeException::class)
    fun wrapKey(keyToBeWrapped: Key, keyToWrapWith: Key?): String {
        cipher.init(Cipher.WRAP_MODE, keyToWrapWith)
        return Base64.encodeToString(cipher.wrap(keyToBeWrapped), Base64.DEFAULT)
    }

    /**
     * Unwraps a securely stored key for usage.
     * @param wrappedKeyData is the wrapped key data to be unwrapped.
     * @param algorithm is the algorithm to use when rebuilt the unwrapped key.
     * @param wrappedKeyType is the type of the wrapped key.
     * @param keyToUnWrapWith is the key we're use to unwrap `wrappedKeyData`.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun unwrapKey(wrappedKeyData: String, algorithm: String, wrappedKeyType: Int, keyToUnWrapWith: Key?): Key {
        val encryptedKeyData = Base64.decode(wrappedKeyData, Base64.DEFAULT)
        cipher.init(Cipher.UNWRAP_MODE, keyToUnWrapWith)
        // The raw key is rebuilt as the given algorithm and type, e.g. "AES" with
        // Cipher.SECRET_KEY.
        return cipher.unwrap(encryptedKeyData, algorithm, wrappedKeyType)
    }
}
