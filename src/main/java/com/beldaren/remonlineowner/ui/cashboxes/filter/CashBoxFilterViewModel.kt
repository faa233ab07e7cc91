package com.beldaren.remonlineowner.ui.cashboxes.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase

import javax.inject.Inject

import kotlinx.coroutines.launch

class CashBoxFilterViewModel @Inject constructor(
    private val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    val cashBoxes: LiveData<ApiResponse<CashBoxStore>>
        get() = repository.cashBoxes

    /**
     * The stored choice; null when none has been stored, meaning every cash box.
     */
    val filter: HashSet<Int>?
        get() = filterUseCase.getCashBoxFilterLiveData().value

    fun loadCashBoxes() {
        viewModelScope.launch {
            repository.loadCashBoxes()
        }
    }

    fun setFilter(cashBoxes: HashSet<Int>, active: Boolean) =
        filterUseCase.setCashBoxFilter(cashBoxes, active)
}
