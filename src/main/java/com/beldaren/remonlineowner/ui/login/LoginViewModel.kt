/*
 * Runs the sign-in requests for the login screen and publishes their progress and outcome. Every
 * sign-in path goes through launchSignIn. It sets loading, runs the repository call on the IO
 * dispatcher within viewModelScope, and posts the response before clearing loading. The
 * fingerprint path first decrypts the stored credentials through the settings source. If that
 * fails, it reports the failure directly and sends no request.
 */
package com.beldaren.remonlineowner.ui.login

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class LoginViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: SettingsDataSource
) : ViewModel() {

    private val _signInResult = MutableLiveData<ApiResponse<AuthResponse>>()
    val signInResult: LiveData<ApiResponse<AuthResponse>> = _signInResult

    /**
     * Starts as false, so the buttons are enabled before any request.
     */
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    fun getFingerPrintUsage() = settingsDataSource.getFingerPrintUsage()

    /** Throws when no blob is stored or its key is gone. */
    fun getCipherForDecryption(): Cipher = settingsDataSource.getCipherForDecryption()

    fun signIn(login: String, password: String) = launchSignIn { repository.signIn(login, password) }

    fun signInByQR(uuid: String) = launchSignIn { repository.signInByQR(uuid) }

    /** Restores what the fingerprint blob holds, then signs in with it. */
    fun signInRestored(authResult: BiometricPrompt.AuthenticationResult) {
        try {
            // Its return value is not used here; the repository call that follows takes no
            // credentials as arguments.
            settingsDataSource.getLoginPassDecrypted(authResult)
        } catch (e: Exception) {
            Timber.e(e, "Fingerprint blob not decrypted")
            // stringId lets the activity show a localized message in place of the raw exception
            // text.
            _signInResult.value = Failure(e.message ?: "", exception = e, stringId = R.string.login_error_fingerprint)
            return
        }
        launchSignIn { repository.signInRestored() }
    }

    private fun launchSignIn(call: suspend () -> ApiResponse<AuthResponse>) {
        _loading.value = true
        viewModelScope.launch {
            // The assignment runs on the main thread once withContext returns, so the value can be
            // set directly.
            _signInResult.value = withContext(Dispatchers.IO) { call() }
            _loading.value = false
        }
    }
}
