/*
 * Passes the report filter screen's calls straight through to FilterUseCase and keeps no state of
 * its own. Branch and order type choices go to the use case's buffered values through the set
 * methods, and applyChanges or discardChanges are forwarded as they stand.
 */
package com.beldaren.remonlineowner.ui.report.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

class FilterReportViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    /** Fetching it makes the report filter the one that the shared selection edits. */
    val reportFilterLiveData: LiveData<OrderFilterEntity> = filterUseCase.getReportFilterLiveData()

    fun getBranches() = filterUseCase.getBranches()
    fun getAllOrderTypes() = filterUseCase.getOrderTypes()
    /**
     * The chosen branch ids are handed on as the buffered locations.
     */
    fun setBranches(branches: ArrayList<Int>) = filterUseCase.setBufferedLocations(branches)
    fun setOrdersTypes(orderTypes: ArrayList<Int>) = filterUseCase.setBufferedOrderTypes(orderTypes)
    fun setFilterActive(active: Boolean) = filterUseCase.setReportFilterActive(active)
    fun applyChanges() = filterUseCase.applyChanges()
    fun discardChanges() = filterUseCase.discardChanges()
}
