package com.beldaren.remonlineowner.ui.filters

import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

/**
 * Every branch and the ones chosen in the filter being edited.
 */
class FilterLocationsViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    val branches get() = filterUseCase.getBranches()
    val checkedBranches get() = filterUseCase.getBufferedLocations()
}

/**
 * Every order type and the ones chosen in the report filter being edited.
 */
class FilterOrderTypesViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    val orderTypes get() = filterUseCase.getOrderTypes()
    val checkedOrderTypes get() = filterUseCase.getBufferedOrderTypes()
}

/**
 * The stored mark range of the reviews filter.
 */
class FilterStarsViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    val starsValues get() = filterUseCase.getStarsValues()
}
