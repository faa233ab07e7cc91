/*
 * Sits between the filter screens and two repositories: almost every method forwards straight to
 * IFilterRepository or IRepository, and the class holds no fields, so all filter state lives in
 * those repositories. Its own logic is small. It makes today the default date range, returns empty
 * lists when the config lacks branches or order types, and does the cash-box filter's two writes
 * as one call.
 */
package com.beldaren.remonlineowner.model.usecaes

import androidx.lifecycle.LiveData
import com.beldaren.remonlineowner.extentions.startDay
import com.beldaren.remonlineowner.model.repositories.IFilterRepository
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

/**
 * The filters that the report, the reviews and the cash boxes follow, and the choices the filter
 * screens offer.
 */
class FilterUseCase @Inject constructor(
    private val filterRepository: IFilterRepository,
    private val repository: IRepository
) {

    /**
     * May be null; the other config readers here fall back to empty lists when it is.
     */
    fun getConfig(): Config? = repository.getConfig()

    /**
     * The chosen period; with none chosen yet, today becomes the period, so that the reviews
     * follow it too.
     */
    fun getFilterDateInfo(): DateInfo = filterRepository.getFilterDateRange()
        ?: Date(Calendar.getInstance().startDay()).let {
            // Start and end are the same Date, so the period is one day with Range.DAY;
            // setDateRange stores it, and later calls then get it from the repository instead of
            // building it again.
            DateInfo(it, it, CalendarDialogActivity.Range.DAY).also { today -> setDateRange(today) }
        }

    fun setDateRange(dateInfo: DateInfo) = filterRepository.setFilterDateRange(dateInfo)

    fun getReportFilterLiveData(): LiveData<OrderFilterEntity> =
        filterRepository.getReportFilterLiveData()

    fun getReportFilterActiveLiveData(): LiveData<Boolean> =
        filterRepository.getReportFilterActiveLiveData()

    /**
     * A getter and not a stored field: every read calls the repository again.
     */
    val reviewsFilterLiveData: LiveData<ReviewsFilterEntity>
        get() = filterRepository.getReviewsFilterLiveData()

    val reviewsFilterActiveLiveData: LiveData<Boolean>
        get() = filterRepository.getReviewsFilterActiveLiveData()

    fun setMarksRange(from: Int, to: Int) = filterRepository.setReviewsFilterMarks(from, to)

    /**
     * Pages count from 1, as the reviews endpoint takes them.
     */
    fun setPage(page: Int) = filterRepository.setReviewFilterPageNumber(page)

    fun resetFilters() = filterRepository.resetData()

    //region Filter screens
    fun getBranches(): ArrayList<Config.Company.Branches> =
        repository.getConfig()?.company?.branches ?: arrayListOf()

    /**
     * Returns an empty list and not null when there is no config or no order types, so callers can
     * iterate without checks.
     */
    fun getOrderTypes(): ArrayList<Config.Company.OrderTypes> =
        repository.getConfig()?.company?.orderTypes ?: arrayListOf()

    /** The selection being edited, written to the filter by applyChanges. */
    fun getBufferedLocations() = filterRepository.getBufferedLocationsChecked()
    fun setBufferedLocations(locations: ArrayList<Int>) =
        filterRepository.setBufferedLocationsChecked(locations)

    fun getBufferedOrderTypes() = filterRepository.getBufferedOrderTypesChecked()
    fun setBufferedOrderTypes(orderTypes: ArrayList<Int>) =
        filterRepository.setBufferedOrderTypesChecked(orderTypes)

    fun getStarsValues() = filterRepository.getStarsValues()

    fun setReportFilterActive(active: Boolean) = filterRepository.setReportFilterState(active)
    fun setReviewsFilterActive(active: Boolean) = filterRepository.setReviewsFilterState(active)

    /**
     * Run it after the setBuffered calls it should commit; edits made after it stay buffered until
     * the next call.
     */
    fun applyChanges() = filterRepository.applyChanges()
    fun discardChanges() = filterRepository.discardChanges()
    //endregion

    //region Cash boxes
    @Suppress("UNCHECKED_CAST")
    fun getCashBoxFilterLiveData(): LiveData<HashSet<Int>> =
        filterRepository.getCashBoxFilterLiveData() as LiveData<HashSet<Int>>

    fun getCashBoxFilterActiveLiveData(): LiveData<Boolean> =
        filterRepository.getCashBoxFilterActiveLiveData()

    /**
     * active should be false when every cash box is chosen, which is how CashBoxFilterActivity
     * passes it; the values are written before the flag.
     */
    fun setCashBoxFilter(cashBoxes: HashSet<Int>, active: Boolean) {
        filterRepository.setCashBoxFilterValues(cashBoxes)
        filterRepository.setCashBoxFilterState(active)
    }
    //endregion
}
