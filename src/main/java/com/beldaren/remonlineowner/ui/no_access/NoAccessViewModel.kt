/*
 * Exposes the repository's logout status, runs logout off the main thread and formats a date one
 * year after the license paid-till time.
 */
package com.beldaren.remonlineowner.ui.no_access

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.repositories.IRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class NoAccessViewModel @Inject constructor(
    private val repository: IRepository
) : ViewModel() {

    val loadingStatus: LiveData<Boolean> = repository.loadingLogoutStatus
    /**
     * The value is recomputed on each read; without a config or license it counts one year from
     * now, and without a company format it uses an ISO-style pattern.
     */
    val paidTill: String
        get() {
            val calendar = Calendar.getInstance()

            calendar.timeInMillis =
                repository.getConfig()?.company?.license?.paidTill ?: Date().time
            calendar.add(Calendar.YEAR, 1)
            return calendar.time.toStringISO(
                repository.getConfig()?.company?.dateFormat ?: "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )
        }

    fun logout() {
        // The result is not returned; progress is seen through loadingStatus.
        viewModelScope.launch(Dispatchers.IO) {
            repository.logout()
        }
    }
}
