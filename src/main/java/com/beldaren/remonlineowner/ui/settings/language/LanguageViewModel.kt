package com.beldaren.remonlineowner.ui.settings.language

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LanguageViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) : ViewModel() {

    /** The stored language code. */
    val lang: String
        get() = settingsDataSource.getLang()

    val pushNeeded: Boolean
        get() = settingsDataSource.getPushNeeded()

    fun getPushListener() = repository.getPushListener()

    fun setOTP(otp: String, enabled: Boolean?) = settingsDataSource.setOTP(otp, enabled)

    fun checkPush() = settingsDataSource.checkPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.answerPush(result)
        }
    }

    fun clearPush() = settingsDataSource.clearPush()
}
