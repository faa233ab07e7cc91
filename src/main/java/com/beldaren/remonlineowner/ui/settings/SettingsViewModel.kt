/*
 * Exposes settings-screen state and actions by passing calls straight to a local settings source
 * (biometric cipher, fingerprint offer, language) and to a repository (config, logout status).
 * Logout is the only asynchronous action: it runs on the IO dispatcher and calls resetFilters
 * after repository.logout returns.
 */
package com.beldaren.remonlineowner.ui.settings

import androidx.biometric.BiometricPrompt
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.crypto.Cipher
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsViewModel @Inject constructor(
    private val settingsDataSource: SettingsDataSource,
    private val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    /**
     * Read from the repository once at construction, so getloadingStatus always hands out this
     * same LiveData instance.
     */
    private val loadingStatus = repository.loadingLogoutStatus

    fun getloadingStatus(): LiveData<Boolean> = loadingStatus

    fun getUserName(): String? = repository.getConfig()?.user?.name

    fun getCipher(): Cipher? = settingsDataSource.getCipherForEncryption()

    fun setCipher(authResult: BiometricPrompt.AuthenticationResult) {
        settingsDataSource.setCipher(authResult)
    }

    fun offerFingerPrint(offer: Boolean) {
        settingsDataSource.offerFingerprint(offer)
    }

    fun desecureCreds() {
        settingsDataSource.desecureCredentials()
    }

    fun logout() {
        // Both calls share one coroutine in viewModelScope, so filters are reset only after logout
        // returns; if logout throws, resetFilters is skipped.
        viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
            filterUseCase.resetFilters()
        }
    }

    fun canBiometrics() = settingsDataSource.canBiometrics()

    fun clearCipher() {
        settingsDataSource.clearCipher()
    }

    fun getLang() = settingsDataSource.getLang()

    fun getConfig(): Config? = repository.getConfig()

    /**
     * Replaces every lowercase x in the company phone mask with #, so "+7 (xxx)" becomes "+7
     * (###)"; a null config, company or mask gives an empty string.
     */
    fun getPhoneMask(): String = getConfig()?.company?.phoneMask?.replace("x", "#") ?: ""

}
