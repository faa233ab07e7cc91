/*
 * Connects the employees screen to the repository. The three LiveData fields are the repository's
 * own streams, loadData starts a background load that reports through them, and the format getters
 * read the company config again on every access.
 */
package com.beldaren.remonlineowner.ui.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class EmployeesViewModel @Inject constructor(
    private val repository: IRepository
) : ViewModel() {

    val loadingStatus: LiveData<Boolean> = repository.loadingEmployeesStatus
    val employees: LiveData<List<EmployeeEntity>> = repository.employees
    val employeesResult: LiveData<ApiResponse<LatestLoginsListResponse>> = repository.employeesResult

    fun loadData() {
        Timber.d("LOad Employees...")
        // The launch runs on the IO dispatcher in viewModelScope, so it is cancelled when the view
        // model is cleared. Any return value is dropped, so observers see the outcome only through
        // the LiveData fields.
        viewModelScope.launch(Dispatchers.IO) {
            repository.loadEmployees()
        }
    }

    // Company phone mask with "x" placeholders turned into "#"
    val maskPhone: String
        get() = repository.getConfig()?.company?.phoneMask?.replace("x","#") ?: ""

    /**
     * Null when there is no config or company; unlike maskPhone, it has no fallback.
     */
    val dateFormat: String?
        get() = repository.getConfig()?.company?.dateFormat

    val timeFormat: String
        get() = TimeFormat.findByValue(repository.getConfig()?.company?.timeFormat).pattern
}
