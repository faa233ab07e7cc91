// Stand-in for the biometric login sample's CryptographyManager (com.example.biometricloginsample),
// which no registry serves; written from its callers. Real AES-GCM, but as this machine has no
// AndroidKeyStore, the keys are held here in memory under their names, as a device's key store
// would hold them.
package com.example.biometricloginsample

import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CryptographyManager {

    /** Creates the key [keyName] when it does not exist yet. */
    fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyName))
        return cipher
    }

    /** A key created here (because the old one was cleared) fails the blob's tag in doFinal. */
    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(keyName),
            GCMParameterSpec(TAG_LENGTH_BITS, initializationVector)
        )
        return cipher
    }

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper {
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return CiphertextWrapper(ciphertext, cipher.iv)
    }

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)

    /** Deletes the key, so blobs encrypted with it no longer decrypt. */
    fun clearKeystore(keyName: String) {
        keys.remove(keyName)
    }

    // The stand-in's keys need no user authentication, so there is nothing to switch.
    fun switchBioAuth() {}

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BITS = 256
        private const val TAG_LENGTH_BITS = 128

        /** The stand-in key store: one key per name, for the life of the process. */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        private fun getOrCreateSecretKey(keyName: String): SecretKey =
            keys.computeIfAbsent(keyName) {
                KeyGenerator.getInstance("AES").apply { init(KEY_SIZE_BITS) }.generateKey()
            }
    }
}
