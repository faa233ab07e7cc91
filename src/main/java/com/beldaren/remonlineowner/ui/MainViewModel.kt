/*
 * Gives the main screen one place to reach the repository and the settings data source. Most
 * methods forward a single call unchanged, and a few add logic of their own. Fingerprint offering
 * is decided from the stored offer state, and a push answer is routed by the pending push kind to
 * the matching two-factor call. The version check result is published through LiveData, which the
 * screen observes after calling checkVersion.
 */
package com.beldaren.remonlineowner.ui

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class MainViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) :
    ViewModel() {

    /**
     * Holds the latest version check response. It starts empty, so observers get nothing until
     * checkVersion has finished at least once.
     */
    private val versionCheckResult: MutableLiveData<ApiResponse<CheckVersionResponse>> =
        MutableLiveData()
    fun getPushListener() = repository.getPushListener()
    fun getAuthListener() = repository.getAuthListener()
    fun checkPush() = settingsDataSource.checkPush()
    fun getPushNeeded() = settingsDataSource.getPushNeeded()
    /**
     * Returns true when the stored state is FINGERPRINT_OFFER or FINGERPRINT_NOT_ASKED, so a user
     * who was never asked is offered it too, and any other value yields false. Each log line reads
     * the state again instead of reusing the value the when tested.
     */
    fun checkFingerprint(): Boolean {
        return when (settingsDataSource.doOfferFingerprint()) {
            ISettingsDataSource.FINGERPRINT_OFFER -> {
                Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
                true
            }
            ISettingsDataSource.FINGERPRINT_NOT_ASKED -> {
                Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
                true
            }
            else -> {
                Timber.d("Offer bio ${settingsDataSource.doOfferFingerprint()}")
                false
            }
        }
    }

    fun setFingerprintAuth(fingerprint: Boolean) = settingsDataSource.setFingerprintAuth(fingerprint)

    fun offerFingerPrint(offer: Boolean) {
        Timber.d("MainViewModel setting offer to $offer")
        settingsDataSource.offerFingerprint(offer)
    }

    fun clearPush() {
        settingsDataSource.clearPush()
    }

    /**
     * Runs on IO and reads the pending push kind once the coroutine starts. An entrance
     * confirmation passes result to confirmTwoFactorLogin, while enable and disable pass it to
     * updateTwoFactorLogin with true or false. Any other kind does nothing.
     */
    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            when (checkPush()) {
                ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> repository.confirmTwoFactorLogin(result)
                ISettingsDataSource.PUSH_CONFIRM_ENABLE -> repository.updateTwoFactorLogin(
                    result,
                    true
                )
                ISettingsDataSource.PUSH_CONFIRM_DISABLE -> repository.updateTwoFactorLogin(
                    result,
                    false
                )
            }
        }
    }

    fun getCipher() = settingsDataSource.getCipherForEncryption()
    fun setCipher(authResult: BiometricPrompt.AuthenticationResult) =
        settingsDataSource.setCipher(authResult)

    fun setOTP(otp: String, isEnabled: Boolean?) = settingsDataSource.setOTP(otp, isEnabled)
    fun isAuthenticated() = settingsDataSource.isAuthenticated()
    fun canBiometrics() = settingsDataSource.canBiometrics()
    fun clearCipher() = settingsDataSource.clearCipher()
    fun getOldOTP() = settingsDataSource.getOldOTP()

    /**
     * Uses the default viewModelScope dispatcher, which is the main thread, so assigning
     * LiveData.value here is allowed. The job is cancelled if the ViewModel is cleared before it
     * ends.
     */
    fun checkVersion() = viewModelScope.launch {
        versionCheckResult.value = repository.checkVersion()
    }

    /**
     * Exposes the mutable holder itself, so callers can both observe it and write to it.
     */
    fun getCheckVersionResult() = versionCheckResult
    fun checkUpdateOffered() = repository.checkUpdateOffered()
    fun setUpdateOffered() = repository.setUpdateOffered()

    fun checkForceUpdate() = repository.checkForceUpdate()
    fun setForceUpdate() = repository.setForceUpdate()
}
