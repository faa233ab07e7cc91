package com.beldaren.remonlineowner.model.sources.local

import androidx.biometric.BiometricPrompt
import javax.crypto.Cipher

/**
 * The session, the fingerprint sign-in and the app's own flags, kept on the device.
 */
interface ISettingsDataSource {
    fun getAccessToken(): String
    fun getRefreshToken(): String
    fun encryptTokensPair()
    fun setTempLoginPass(login: String, pass: String)
    fun getTempLoginPass(): Pair<String, String>
    fun setTokensPair(access: String, refresh: String)
    fun getLoginPassDecrypted(authResult: BiometricPrompt.AuthenticationResult)
    fun getLoginPassDecryptedTest(): Pair<String, String>
    fun getCipherForEncryption(): Cipher
    fun getCipherForDecryption(): Cipher
    fun setCipher(authResult: BiometricPrompt.AuthenticationResult?)
    fun desecureCredentials()
    fun secureCredentials()
    fun setDeviceToken(token: String)
    fun getDeviceToken(): String
    fun checkPush(): Int
    fun setOTP(otp: String, enabled: Boolean?)
    fun getOldOTP(): String
    fun getOTP(): String
    fun isAuthenticated(): Boolean
    fun offerFingerprint(offer: Boolean)
    fun setFingerprintAuth(finger: Boolean)
    fun getFingerPrintUsage(): Boolean
    fun doOfferFingerprint(): Int
    fun getPushNeeded(): Boolean
    fun clearPush()
    fun checkUpdateOffered(): Boolean
    fun setUpdateOffered()
    fun checkForceUpdate(): Boolean
    fun setForceUpdate()
    fun clearAll()
    fun clearCipher()
    fun canBiometrics(): Boolean
    fun getUserId(): String
    fun setUserId(userId: String)
    fun getLang(): String

    companion object {
        /** The fingerprint offer: never shown yet, to be shown, or answered. */
        const val FINGERPRINT_NOT_ASKED = 0
        const val FINGERPRINT_OFFER = 1
        const val FINGERPRINT_NOT_OFFER = 2

        /** What a two-factor push asks: confirm a sign-in, or switch two-factor on or off. */
        const val PUSH_CONFIRM_ENTRANCE = 0
        const val PUSH_CONFIRM_ENABLE = 1
        const val PUSH_CONFIRM_DISABLE = 2
    }
}
