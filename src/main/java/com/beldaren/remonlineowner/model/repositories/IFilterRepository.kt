/*
 * Declares the filter state that the reviews, report and cash box tabs share: the chosen values,
 * whether each filter is on, and LiveData to watch both. Repository calls updateBranches and
 * updateOrderTypes with the ids of each loaded config, updateCashBoxes with the ids of each loaded
 * box list, and resetData on logout. Next to the applied choices sits a buffered copy of
 * locations, order types and stars, settled by applyChanges or discardChanges.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

interface IFilterRepository {
    fun getReviewsFilterLiveData(): LiveData<ReviewsFilterEntity>
    fun getReportFilterLiveData(): LiveData<OrderFilterEntity>
    fun getCashBoxFilterLiveData(): MutableLiveData<HashSet<Int>?>
    fun getReviewsFilterActiveLiveData(): MutableLiveData<Boolean>
    fun getReportFilterActiveLiveData(): MutableLiveData<Boolean>
    fun getCashBoxFilterActiveLiveData(): MutableLiveData<Boolean>
    fun getReviewsFilterActive(): Boolean
    fun getReportFilterActive(): Boolean
    fun getCashBoxFilterActive(): Boolean
    fun setReviewsFilterState(active: Boolean)
    fun setReportFilterState(active: Boolean)
    fun setCashBoxFilterState(active: Boolean)
    fun setCashBoxFilterValues(cashBoxes: HashSet<Int>, async: Boolean = false)
    fun getStarsValues(): Pair<Int, Int>
    fun getCheckedBranches(): ArrayList<Int>
    fun getCheckedOrderTypes(): ArrayList<Int>
    fun setFilterLocations(branches: Iterable<Int>, async: Boolean = false)
    fun setReviewFilterPageNumber(pageNumber: Int)
    fun setReportFilterOrderTypes(orderTypes: Iterable<Int>, async: Boolean = false)
    fun getFilterDateRange(): DateInfo?
    fun setFilterDateRange(dateInfo: DateInfo, isUpdate: Boolean = true)
    fun setReviewsFilterMarks(from: Int, to: Int)
    fun setBufferedLocationsChecked(locations: ArrayList<Int>)
    fun setBufferedOrderTypesChecked(orderTypes: ArrayList<Int>)
    fun setBufferedStarsChecked(from: Int, to: Int)
    fun getBufferedLocationsChecked(): ArrayList<Int>
    fun getBufferedOrderTypesChecked(): ArrayList<Int>
    fun getBufferedStarsChecked(): Pair<Int, Int>
    fun applyChanges()
    fun discardChanges()
    fun updateBranches(branches: ArrayList<Int>)
    fun updateOrderTypes(orderTypes: ArrayList<Int>)
    fun updateCashBoxes(cashBoxes: ArrayList<Int>)
    fun resetData()
}
