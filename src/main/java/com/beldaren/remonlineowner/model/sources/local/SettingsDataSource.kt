/*
 * Holds the app's session state: access and refresh tokens in shared preferences, a temporary
 * login and password, and OTP data in memory, plus a biometric-protected encrypted copy of the
 * credentials. setCipher joins the in-memory tokens, and the login and password when a login is
 * set, with separator strings, encrypts the result through CryptographyManager and stores the JSON
 * CiphertextWrapper under prefs_creds. getLoginPassDecrypted reads that entry back, decrypts it
 * with the cipher from getCipherForDecryption and splits it into the same fields. The in-memory
 * fields hold whatever was last read, set or decrypted, and isAuthenticated looks only at them.
 * clearAll removes session keys from preferences, keeping the device token, and deletes the
 * keystore key.
 */
package com.beldaren.remonlineowner.model.sources.local

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.example.biometricloginsample.CiphertextWrapper
import com.example.biometricloginsample.CryptographyManager
import com.google.gson.Gson
import com.beldaren.remonlineowner.R
import javax.crypto.Cipher
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class SettingsDataSource @Inject constructor(private val context: Context) : ISettingsDataSource {

    private val prefsName = context.getString(R.string.prefs_name)
    private var cryptographyManager = CryptographyManager()
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    private val accessTokenName = context.getString(R.string.prefs_acess_token)
    private val refreshTokenName = context.getString(R.string.prefs_refresh_token)

    /**
     * In-memory copies that getAccessToken, getRefreshToken, setTokensPair, getLoginPassDecrypted
     * and clearAll overwrite; setCipher encrypts whatever they hold at the time of the call.
     */
    private var accessToken = ""
    private var refreshToken = ""
    private var tempLogin = ""
    private var tempPass = ""
    private var otp = ""
    private var oldOTP = ""
    /**
     * Null means setOTP has not supplied a value since creation or the last clearAll; checkPush
     * maps null to its own result.
     */
    private var enabledTwoFactor: Boolean? = null

    /**
     * The cipher most recently created by getCipherForEncryption or getCipherForDecryption.
     */
    private lateinit var cipherFinger: Cipher


    init {
        Timber.d("Finger! Initting settings datasource")
    }

    override fun getAccessToken(): String {
        // Reads preferences on each call and overwrites the cached value, so a missing key yields
        // "" and isAuthenticated then returns false.
        accessToken = sharedPrefs.getString(accessTokenName, null) ?: ""
        return accessToken
    }

    override fun getRefreshToken(): String {
        refreshToken = sharedPrefs.getString(refreshTokenName, null) ?: ""
        return refreshToken
    }

    override fun encryptTokensPair() {
        // Passing null makes setCipher use a freshly initialized encryption cipher instead of one
        // from a biometric result.
        setCipher(null)
    }

    private fun clearTokensPair() {
        sharedPrefs.edit()
                .remove(accessTokenName)
                .remove(refreshTokenName)
                .apply()
    }

    /**
     * Kept only in memory; they reach storage only inside the encrypted string written by
     * setCipher, and only when the login is non-empty.
     */
    override fun setTempLoginPass(login: String, pass: String) {
        tempLogin = login
        tempPass = pass
    }

    override fun getTempLoginPass(): Pair<String, String> {
        return Pair(tempLogin, tempPass)
    }

    /**
     * The in-memory fields change at once, while apply writes the preferences asynchronously.
     */
    override fun setTokensPair(access: String, refresh: String) {
        accessToken = access
        refreshToken = refresh
        sharedPrefs.edit()
                .putString(accessTokenName, access)
                .putString(refreshTokenName, refresh)
                .apply()
    }

    /**
     * Splits on the first occurrence of each separator; for example "A...R|||L,,,P" gives access
     * A, refresh R, login L, pass P, and "A...R" gives access A and refresh R. The cipher used
     * comes from getCipherForDecryption.
     */
    override fun getLoginPassDecrypted(authResult: BiometricPrompt.AuthenticationResult) {
        val ciphertextWrapper = Gson().fromJson(sharedPrefs.getString(context.getString(R.string.prefs_creds), ""), CiphertextWrapper::class.java)
        val decryptedData = cryptographyManager.decryptData(ciphertextWrapper.ciphertext, getCipherForDecryption())
        // "|||" appears only when setCipher stored a login and password, so its presence selects
        // the four-part format.
        if (decryptedData.contains("|||")) {
            accessToken = decryptedData.substring(0, decryptedData.indexOf("...", 0, false))
            refreshToken = decryptedData.substring(decryptedData.indexOf("...", 0, false) + 3, decryptedData.indexOf("|||", 0, false))
            tempLogin = decryptedData.substring(decryptedData.indexOf("|||", 0, false) + 3, decryptedData.indexOf(",,,", 0, false))
            tempPass = decryptedData.substring(decryptedData.indexOf(",,,", 0, false) + 3)
        } else {
            accessToken = decryptedData.substring(0, decryptedData.indexOf("...", 0, false))
            refreshToken = decryptedData.substring(decryptedData.indexOf("...", 0, false) + 3)
        }
    }

    /**
     * Returns the text before the first "..." and everything after it, so for "A...R|||L,,,P" the
     * second element is "R|||L,,,P".
     */
    override fun getLoginPassDecryptedTest(): Pair<String, String> {
        cryptographyManager.switchBioAuth()
        val ciphertextWrapper = Gson().fromJson(sharedPrefs.getString(context.getString(R.string.prefs_creds), ""), CiphertextWrapper::class.java)
        val decryptedData = cryptographyManager.decryptData(ciphertextWrapper.ciphertext, getCipherForDecryption())
        return Pair(decryptedData.substring(0, decryptedData.indexOf("...", 0, false)), decryptedData.substring(decryptedData.indexOf("...", 0, false) + 3))
    }

    /**
     * The key is named by a string resource so encryption, decryption and clearKeystore all
     * address the same keystore entry.
     */
    override fun getCipherForEncryption(): Cipher {
        val secretKeyName = context.getString(R.string.login_bio_secret_key_name)
        cipherFinger = cryptographyManager.getInitializedCipherForEncryption(secretKeyName)
        return cipherFinger
    }

    /**
     * Needs a wrapper already stored by setCipher, because its initialization vector is required
     * to set up the decryption cipher.
     */
    override fun getCipherForDecryption(): Cipher {
        val secretKeyName = context.getString(R.string.login_bio_secret_key_name)
        val ciphertextWrapper = Gson().fromJson(sharedPrefs.getString(context.getString(R.string.prefs_creds), ""), CiphertextWrapper::class.java)
        cipherFinger = cryptographyManager.getInitializedCipherForDecryption(
                secretKeyName, ciphertextWrapper.initializationVector
        )
        return cipherFinger
    }

    override fun setCipher(authResult: BiometricPrompt.AuthenticationResult?) {
        // A cipher unlocked by a biometric prompt is preferred; without one, a new encryption
        // cipher is created.
        val cipher = authResult?.cryptoObject?.cipher ?: getCipherForEncryption()

        // Four-part format with login and password, two-part otherwise; getLoginPassDecrypted
        // relies on exactly these separators.
        val unencryptedString = if (tempLogin.isNotEmpty()) {
            accessToken + "..." + refreshToken + "|||" + tempLogin + ",,," + tempPass
        } else {
            accessToken + "..." + refreshToken
        }

        val ciphertextWrapper = cryptographyManager.encryptData(unencryptedString, cipher)
        val ciphertextWrapperString: String? = Gson().toJson(ciphertextWrapper)

        // commit writes synchronously, so the encrypted entry is on disk before secureCredentials
        // runs.
        if (ciphertextWrapperString != null) {
            sharedPrefs
                    .edit()
                    .putString(context.getString(R.string.prefs_creds), ciphertextWrapperString)
                    .commit()
            secureCredentials()
        }
    }

    /**
     * Resets the fingerprint flag and the offer state to FINGERPRINT_NOT_ASKED; the encrypted
     * entry under prefs_creds is left in place.
     */
    override fun desecureCredentials() {
        sharedPrefs.edit().putBoolean(context.resources.getString(R.string.prefs_fingerprint), false).commit()
        sharedPrefs.edit().putInt(context.resources.getString(R.string.prefs_offer_fingerprint), ISettingsDataSource.FINGERPRINT_NOT_ASKED).commit()
        Timber.d("Finger! Reset fingerprint offer dialog")
    }

    override fun secureCredentials() {
        Timber.e("Creds secured ...")
    }

    override fun setDeviceToken(token: String) =
            sharedPrefs.edit().putString(context.getString(R.string.prefs_device_token), token).apply()

    /**
     * getString returns the "" default when the key is absent.
     */
    override fun getDeviceToken() =
            sharedPrefs.getString(context.getString(R.string.prefs_device_token), "")!!

    /**
     * true gives PUSH_CONFIRM_ENABLE, null gives PUSH_CONFIRM_ENTRANCE and false gives
     * PUSH_CONFIRM_DISABLE.
     */
    override fun checkPush(): Int {
        return when (enabledTwoFactor) {
            true -> ISettingsDataSource.PUSH_CONFIRM_ENABLE
            null -> ISettingsDataSource.PUSH_CONFIRM_ENTRANCE
            else -> ISettingsDataSource.PUSH_CONFIRM_DISABLE
        }
    }

    /**
     * Both fields receive the same code, but clearPush resets only otp, so getOldOTP still returns
     * it afterwards.
     */
    override fun setOTP(otp: String, enabled: Boolean?) {
        this.otp = otp
        this.oldOTP = otp
        this.enabledTwoFactor = enabled
    }

    override fun getOldOTP(): String {
        return oldOTP
    }

    override fun getOTP(): String {
        return otp
    }

    override fun isAuthenticated(): Boolean {
        Timber.e("IS AUTH : " + (accessToken != ""))
        // Checks only the cached token, so the result depends on which getter, setter or decrypt
        // call ran last.
        return accessToken != ""
    }

    override fun offerFingerprint(offer: Boolean) {
        Timber.d("Setting offerFingerPrint to: " + offer)
        // Maps the boolean to the interface's integer constants so doOfferFingerprint can also
        // report FINGERPRINT_NOT_ASKED when nothing was stored.
        val fingerprintOffer = if (offer) ISettingsDataSource.FINGERPRINT_OFFER else ISettingsDataSource.FINGERPRINT_NOT_OFFER
        Timber.d("Finger! Putting $fingerprintOffer at datasource")
        sharedPrefs.edit().putInt(context.getString(R.string.prefs_offer_fingerprint), fingerprintOffer).commit()
    }

    override fun setFingerprintAuth(finger: Boolean) {
        Timber.e("Bioauth set to " + finger)
        sharedPrefs.edit().putBoolean(context.getString(R.string.prefs_fingerprint), finger).commit()
    }

    override fun getFingerPrintUsage(): Boolean {
        return sharedPrefs.getBoolean(context.getString(R.string.prefs_fingerprint), false)
    }

    override fun doOfferFingerprint(): Int {
        val result = sharedPrefs.getInt(context.getString(R.string.prefs_offer_fingerprint), ISettingsDataSource.FINGERPRINT_NOT_ASKED)
        Timber.d("Finger! Returning $result from datasource ")
        return result
    }

    override fun getPushNeeded(): Boolean {
        return otp.isNotEmpty()
    }

    override fun clearPush() {
        otp = ""
    }

    override fun checkUpdateOffered(): Boolean {
        // A fixed literal key; the force-update flag uses the same literal with "_force" appended.
        return sharedPrefs.getBoolean("1.8.5", false)
    }

    override fun setUpdateOffered() {
        sharedPrefs.edit().putBoolean("1.8.5", true).apply()
    }

    override fun checkForceUpdate(): Boolean {
        return sharedPrefs.getBoolean("1.8.5" + "_force", false)
    }

    override fun setForceUpdate() {
        sharedPrefs.edit().putBoolean("1.8.5" + "_force", true).apply()
    }

    override fun clearAll() {
        // The device token is read before the removal and written back afterwards, so it survives
        // clearAll.
        val token = getDeviceToken()
        sharedPrefs
                .edit()
                .remove(context.getString(R.string.prefs_fingerprint))
                .remove(context.getString(R.string.prefs_acess_token))
                .remove(context.getString(R.string.prefs_refresh_token))
                .remove(context.getString(R.string.prefs_creds))
                .remove(context.getString(R.string.prefs_device_token))
                .remove(context.getString(R.string.prefs_is_authorized))
                .remove(context.getString(R.string.prefs_offer_fingerprint))
                .apply()
        setDeviceToken(token)

        val secretKeyName = context.getString(R.string.login_bio_secret_key_name)

        cryptographyManager.clearKeystore(secretKeyName)
        accessToken = ""
        refreshToken = ""
        tempLogin = ""
        tempPass = ""
        otp = ""
        // oldOTP is not reset here.
        enabledTwoFactor = null
    }

    override fun clearCipher() {
        val secretKeyName = context.getString(R.string.login_bio_secret_key_name)
        cryptographyManager.clearKeystore(secretKeyName)
    }

    override fun canBiometrics(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Only strong biometrics count; any other canAuthenticate status gives false.
        return if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            true
        } else {
            false
        }
    }

    override fun getUserId(): String {
        // Unlike most keys here, this key is a literal rather than a string resource; a missing
        // value yields "".
        return sharedPrefs.getString("user_id_pref", "")!!
    }

    override fun setUserId(userId: String) {
        sharedPrefs.edit().putString("user_id_pref", userId).commit()
    }

    override fun getLang(): String {
        // Falls back to "ru" when no locale has been stored.
        val lang = sharedPrefs.getString("rem_locale", "ru")
        return lang?:"ru"
    }
}
