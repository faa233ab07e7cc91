package com.beldaren.remonlineowner.ui.settings.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The employees display settings live in SharedPreferences; this only serves the push dialog.
 */
class EmployeesSettingsViewModel @Inject constructor(
    private val repository: IRepository,
    private val settingsDataSource: ISettingsDataSource
) : ViewModel() {

    val pushListener: LiveData<Boolean> = repository.getPushListener()

    val pushNeeded: Boolean
        get() = settingsDataSource.getPushNeeded()

    fun setOTP(otp: String, enabled: Boolean?) = settingsDataSource.setOTP(otp, enabled)

    fun checkPush() = settingsDataSource.checkPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.answerPush(result)
        }
    }

    fun clearPush() = settingsDataSource.clearPush()
}
