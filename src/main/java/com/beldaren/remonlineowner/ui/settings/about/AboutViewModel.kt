package com.beldaren.remonlineowner.ui.settings.about

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AboutViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) : ViewModel() {

    fun getPushListener() = repository.getPushListener()

    fun getPushNeeded() = settingsDataSource.getPushNeeded()

    fun setOTP(otp: String, enabled: Boolean?) = settingsDataSource.setOTP(otp, enabled)

    fun checkPush() = settingsDataSource.checkPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.answerPush(result)
        }
    }

    fun clearPush() = settingsDataSource.clearPush()
}
