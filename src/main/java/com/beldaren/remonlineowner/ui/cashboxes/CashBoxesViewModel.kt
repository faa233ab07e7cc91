package com.beldaren.remonlineowner.ui.cashboxes

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase

import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * Cash boxes and their filter come from the repositories; this ViewModel adds the company's
 * number and currency formatting.
 */
class CashBoxesViewModel @Inject constructor(
    private val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    val cashBoxes: LiveData<ApiResponse<CashBoxStore>>
        get() = repository.cashBoxes
    val cashBoxesLoadingStatus: LiveData<Boolean>
        get() = repository.cashBoxesLoadingStatus

    /**
     * The chosen cash box ids; null until a choice has been stored, meaning every cash box.
     */
    val filterLiveData: LiveData<HashSet<Int>>
        get() = filterUseCase.getCashBoxFilterLiveData()
    val filterStateLiveData: LiveData<Boolean>
        get() = filterUseCase.getCashBoxFilterActiveLiveData()

    fun loadCashBoxes() {
        viewModelScope.launch {
            repository.loadCashBoxes()
        }
    }

    /** Stores the chosen cash boxes; [active] unless every one is chosen. */
    fun setFilter(cashBoxes: HashSet<Int>, active: Boolean) =
        filterUseCase.setCashBoxFilter(cashBoxes, active)

    /**
     * Without a loaded config, a space groups thousands, '.' separates decimals and the currency
     * symbol goes on the right.
     */
    val rankSep: Char
        get() = repository.getConfig()?.company?.rankSep ?: ' '
    val decSep: Char
        get() = repository.getConfig()?.company?.decimalSep ?: '.'
    val currency: String?
        get() = repository.getConfig()?.company?.currencySymbol
    val isCurrencyLeft: Boolean
        get() = repository.getConfig()?.company?.currencySymbolLeft ?: false
}
