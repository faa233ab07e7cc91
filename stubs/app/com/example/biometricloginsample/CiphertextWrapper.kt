// Stand-in for the biometric login sample's CiphertextWrapper (com.example.biometricloginsample),
// which no registry serves; written from its callers.
package com.example.biometricloginsample

/**
 * An AES-GCM ciphertext with the IV it was made with; stored in the prefs through Gson.
 */
data class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)
