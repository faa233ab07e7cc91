package com.beldaren.remonlineowner.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * What a screen that shows the two-factor push dialog needs; each screen adds the listener and
 * the pending flag in the form it reads them.
 */
open class PushViewModel(
    protected val repository: IRepository,
    protected val settingsDataSource: ISettingsDataSource
) : ViewModel() {

    fun setOTP(otp: String, enabled: Boolean?) = settingsDataSource.setOTP(otp, enabled)

    fun checkPush() = settingsDataSource.checkPush()

    fun sendPushResult(result: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.answerPush(result)
        }
    }

    fun clearPush() = settingsDataSource.clearPush()
}
