/*
 * Holds the reviews, report and cash-box filters in memory as LiveData, seeded from
 * IFilterDataSource at construction and written back to it on most changes. A filter screen first
 * calls getReviewsFilterLiveData or getReportFilterLiveData. That call picks the current filter
 * type and copies the applied values into buffers, and the UI then edits only the buffers through
 * the setBuffered methods. applyChanges pushes the buffers into the LiveData and the stored
 * entities, while discardChanges reloads the buffers from the LiveData. The update methods replace
 * the stored branch, order-type and cash-box lists, and widen a filter to the new list only when
 * its selection is as large as the stored list.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldaren.remonlineowner.model.sources.local.IFilterDataSource
import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.DateRangeEntity
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.TimeZone
import javax.inject.Inject
import timber.log.Timber

/**
 * Built by injection; the init block reads every stored filter straight away, so the data source
 * must be usable as soon as it is passed in.
 */
class FilterRepository @Inject constructor(
    private val filterDataSource: IFilterDataSource
) : IFilterRepository {

    /**
     * Chooses which filter the buffers, setFilterLocations, applyChanges and discardChanges work
     * on. getReportFilterLiveData sets 111 and getReviewsFilterLiveData sets 222, so the report
     * filter is the default until one of them is called. Any other value makes the type-dependent
     * methods do nothing or return an empty list.
     */
    private var filterType : Int = 111
    /**
     * Working copies edited by the filter UI. They reach the LiveData and storage only through
     * applyChanges, and they are overwritten by discardChanges or by fetching a filter LiveData.
     */
    private var bufferLocations: ArrayList<Int> = arrayListOf()
    private var bufferOrderTypes: ArrayList<Int> = arrayListOf()
    /**
     * Buffered star range as (from, to), starting at the full 1 to 5 range.
     */
    private var bufferStars: Pair<Int, Int> = Pair(DEFAULT_MARK_FROM, DEFAULT_MARK_TO)

    private var timeOffset = TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings

    private var filterDateInfo: DateInfo? = null
    /**
     * Stored forms of the filters, which the setters mutate in place and save again. When nothing
     * is stored, the review and report entities are replaced by empty defaults, but the cash-box
     * entity may stay null.
     */
    private var reviewFilterEntity: ReviewFilterEntity?
    private var reportFilterEntity: ReportFilterEntity?
    private var cashBoxFilterEntity: CashBoxFilterEntity?

    private var filterReviewsActivatedLiveData: MutableLiveData<Boolean>
    private var filterReportActivatedLiveData: MutableLiveData<Boolean>
    private var filterCashBoxActivatedLiveData: MutableLiveData<Boolean>
    private var filterReviewsLiveData: MutableLiveData<ReviewsFilterEntity>
    private var filterReportLiveData: MutableLiveData<OrderFilterEntity>
    private var filterCashBoxesLiveData: MutableLiveData<HashSet<Int>?>

    init {
        Timber.d("Initing filterRepository")
        reviewFilterEntity = filterDataSource.reviewFilter
        reportFilterEntity = filterDataSource.reportFilter
        cashBoxFilterEntity = filterDataSource.cashBoxFilter

        // A missing stored filter gets default values with an inactive flag, while a stored one
        // takes its saved active state.
        if(reviewFilterEntity == null){
            reviewFilterEntity = ReviewFilterEntity(arrayListOf(), DEFAULT_MARK_FROM, DEFAULT_MARK_TO)
            filterReviewsActivatedLiveData = MutableLiveData(false)
        } else {
            filterReviewsActivatedLiveData =
                MutableLiveData(filterDataSource.getReviewFilterActiveState())
        }
        if(reportFilterEntity == null) {
            val emptyBranches = ArrayList<Int>()
            val emptyOrderTypes = ArrayList<Int>()
            reportFilterEntity = ReportFilterEntity(emptyBranches, emptyOrderTypes)
            filterReportActivatedLiveData = MutableLiveData(false)
        } else {
            filterReportActivatedLiveData =
                MutableLiveData(filterDataSource.getReportFilterActiveState())
        }

        if(cashBoxFilterEntity == null) {
            filterCashBoxActivatedLiveData =
                MutableLiveData(false)
        } else {
            filterCashBoxActivatedLiveData =
                MutableLiveData(filterDataSource.getCashBoxFilterActiveState())
        }

        // The end of the range is moved to the last millisecond of the end day
        val reviewsDateRange = DateRangeEntity(
            start = (filterDataSource.getUserDateRange()?.start ?: Date()).time,
            end = (filterDataSource.getUserDateRange()?.end ?: Date()).time + 1000 * 3600 * 24 - 1
        )
        // Review queries start from page DEFAULT_PAGE_NUMBER with DEFAULT_PAGE_SIZE entries; the
        // marks and branches come from the stored entity.
        filterReviewsLiveData = MutableLiveData(ReviewsFilterEntity(
            dateRange = reviewsDateRange,
            markFrom = reviewFilterEntity!!.from,
            markTo = reviewFilterEntity!!.to,
            page = DEFAULT_PAGE_NUMBER,
            pageSize = DEFAULT_PAGE_SIZE,
            branchIds = reviewFilterEntity!!.branches
        ))

        // The report range gets the same day-end adjustment: an end of 00:00:00.000 plus
        // 86,400,000 − 1 ms becomes 23:59:59.999 of that day. With no stored range, both ends are
        // based on the current time.
        val reportDateRange = DateRangeEntity(
            start = (filterDataSource.getUserDateRange()?.start ?: Date()).time,
            end = ((filterDataSource.getUserDateRange()?.end ?: Date()).time + 1000 * 3600 * 24 - 1)
        )
        filterReportLiveData = MutableLiveData(OrderFilterEntity(
            date_range = reportDateRange,
            branchIds = reportFilterEntity!!.branches,
            orderTypes = reportFilterEntity!!.orderTypes
        ))
        // Null when no cash-box filter is stored; otherwise a set built from the stored ids, so
        // duplicate ids collapse into one.
        filterCashBoxesLiveData = MutableLiveData(cashBoxFilterEntity?.cashBoxes?.let {
            HashSet(it)
        })
    }

    /**
     * Makes the reviews filter current and refreshes bufferLocations and bufferStars from the
     * applied value, so an opening filter screen starts from what is applied. The order types
     * buffer is left as it was.
     */
    override fun getReviewsFilterLiveData(): LiveData<ReviewsFilterEntity> {
        filterType = 222

        bufferLocations = ArrayList(filterReviewsLiveData!!.value!!.branchIds)
        bufferStars = Pair(filterReviewsLiveData!!.value!!.markFrom, filterReviewsLiveData!!.value!!.markTo)
        return filterReviewsLiveData
    }

    /**
     * Makes the report filter current and refreshes the branch and order-type buffers from the
     * applied value; bufferStars is left as it was.
     */
    override fun getReportFilterLiveData(): LiveData<OrderFilterEntity> {
        filterType = 111

        bufferLocations = ArrayList(filterReportLiveData!!.value!!.branchIds)
        bufferOrderTypes = ArrayList(filterReportLiveData!!.value!!.orderTypes)
        return filterReportLiveData
    }

    /**
     * Returned as MutableLiveData, so a caller can write it directly. Writing it that way skips
     * the saving that setCashBoxFilterValues does.
     */
    override fun getCashBoxFilterLiveData(): MutableLiveData<HashSet<Int>?> {
        return filterCashBoxesLiveData
    }

    override fun getReviewsFilterActiveLiveData(): MutableLiveData<Boolean> {
        return filterReviewsActivatedLiveData
    }

    override fun getReportFilterActiveLiveData(): MutableLiveData<Boolean> {
        return this.filterReportActivatedLiveData
    }

    override fun getCashBoxFilterActiveLiveData(): MutableLiveData<Boolean> {
        return this.filterCashBoxActivatedLiveData
    }

    /**
     * Returns the current state of the reviews filter.
     * @return false if used default filters and true if some filters applied.
     */
    override fun getReviewsFilterActive(): Boolean = filterReviewsActivatedLiveData.value ?: false

    /**
     * Reads false while the LiveData holds no value.
     */
    override fun getReportFilterActive(): Boolean = filterReportActivatedLiveData.value ?: false

    override fun getCashBoxFilterActive(): Boolean = filterCashBoxActivatedLiveData.value ?: false

    /**
     * Only the LiveData changes here. The reviews flag reaches the data source later, through
     * applyChanges, whereas setCashBoxFilterState saves at once.
     */
    override fun setReviewsFilterState(active: Boolean) {
        filterReviewsActivatedLiveData.value = active
    }
    override fun setReportFilterState(active: Boolean) {
        filterReportActivatedLiveData.value = active
    }

    override fun setCashBoxFilterState(active: Boolean) {
        filterCashBoxActivatedLiveData.value = active
        filterDataSource.setCashBoxFilterActiveState(active)
    }

    /**
     * With async, postValue hands the value to the main thread later, so it can be called from a
     * background thread. Otherwise the value is set at once and the call must be on the main
     * thread. In both cases the set is saved as a list right after the update is requested.
     */
    override fun setCashBoxFilterValues(cashBoxes: HashSet<Int>, async: Boolean) {
        if(async){
            Timber.d("Async")
            filterCashBoxesLiveData.postValue(cashBoxes)
        } else {
            filterCashBoxesLiveData.value = cashBoxes
        }
        filterDataSource.saveCashBoxFilter(CashBoxFilterEntity(ArrayList(cashBoxes.toList())))
    }

    /**
     * Reads the applied marks, not bufferStars, so unapplied edits are not included.
     */
    override fun getStarsValues(): Pair<Int, Int> {
        return Pair(filterReviewsLiveData!!.value!!.markFrom, filterReviewsLiveData!!.value!!.markTo)
    }

    /**
     * Returns a fresh copy of the applied branch ids for the current filter type, so changing the
     * result does not touch the filter. A null report value or an unknown type gives an empty
     * list.
     */
    override fun getCheckedBranches(): ArrayList<Int> {
        return when(filterType){
            111 -> if(filterReportLiveData.value != null) {
                filterReportLiveData.value!!.branchIds.toCollection(arrayListOf())
            } else {
                arrayListOf()
            }
            222 -> ArrayList(filterReviewsLiveData!!.value?.branchIds ?: emptyList())
            else -> arrayListOf()
        }
    }

    /**
     * Ignores filterType and always reads the report filter.
     */
    override fun getCheckedOrderTypes(): ArrayList<Int> {
        return if(filterReportLiveData.value != null) {
            filterReportLiveData.value!!.orderTypes.toCollection(arrayListOf())
        } else {
            arrayListOf()
        }
    }

    /**
     * Dispatches on filterType. The filter object inside the LiveData is mutated in place and then
     * set or posted again so observers are notified. When the LiveData has no value, nothing
     * changes, storage included.
     */
    override fun setFilterLocations(branches: Iterable<Int>, async: Boolean) {
        Timber.d("Changing branches to $branches filter type: $filterType")
        when(filterType){
            222 -> {
                filterReviewsLiveData.value?.let {
                    it.branchIds = branches.toList()
                    // A new branch selection sends the review list back to its first page.
                    it.page = DEFAULT_PAGE_NUMBER
                    if(async) {
                        Timber.d("Async")
                        filterReviewsLiveData.postValue(it)
                    } else {
                        filterReviewsLiveData.value = (it)
                    }

                    // Buffer Entity update
                    reviewFilterEntity?.let { entity ->
                        entity.branches.clear()
                        // The stored entity's list is cleared and refilled rather than replaced.
                        // branches has already been read once by toList above, so it must be
                        // iterable more than once.
                        entity.branches.addAll(branches)
                        filterDataSource.saveReviewFilter(entity)
                    }
                }
            }
            // The report filter has no paging, so only its branches change.
            111 -> {
                filterReportLiveData.value?.let {
                    it.branchIds = branches.toList()
                    if(async) {
                        Timber.d("Async")
                        filterReportLiveData.postValue(it)
                    } else {
                        filterReportLiveData.value = (it)
                    }


                    // Buffer Entity update
                    reportFilterEntity?.let { entity ->
                        entity.branches.clear()
                        entity.branches.addAll(branches)
                        filterDataSource.saveReportFilter(entity)
                    }
                }
            }
        }
    }

    /**
     * Tells the repository what page we are using
     */
    override fun setReviewFilterPageNumber(pageNumber: Int) {
        // The page is not saved to the data source. Assigning the value to itself is what notifies
        // observers of the in-place change.
        Timber.d("Setting new page1: $pageNumber")
        filterReviewsLiveData.value?.let {
            it.page = pageNumber
            Timber.d("Setting new page2: $it")
            filterReviewsLiveData.value = filterReviewsLiveData.value
            Timber.d("Setting new page3: $it")
        }
    }

    /**
     * Ignores filterType and always changes the report filter, then saves the new order types into
     * the stored report entity.
     */
    override fun setReportFilterOrderTypes(orderTypes: Iterable<Int>, async: Boolean) {
        Timber.d("Changing orderTypes to $orderTypes filter type: ${filterType}")
        filterReportLiveData.value?.let {
            it.orderTypes = orderTypes.toList()
            if(async) {
                Timber.d("Async")
                filterReportLiveData.postValue(it)
            } else {
                filterReportLiveData.value = (it)
            }

            // Buffer Entity update
            reportFilterEntity?.let { entity ->
                entity.orderTypes.clear()
                entity.orderTypes.addAll(orderTypes)
                filterDataSource.saveReportFilter(entity)
            }
        }
    }

    /**
     * Returns the stored range as the user chose it, without the day-end adjustment applied inside
     * the filters.
     */
    override fun getFilterDateRange(): DateInfo? {
        return filterDataSource.getUserDateRange()
    }

    /**
     * Only the reviews filter's range is updated here, paging from the first page again. The
     * day-end adjustment matches the one in init.
     */
    override fun setFilterDateRange(dateInfo: DateInfo, isUpdate: Boolean) {
        filterReviewsLiveData.value?.let {
            it.dateRange = DateRangeEntity(dateInfo.start.time, dateInfo.end.time + 1000 * 3600 * 24  - 1)
            it.page = DEFAULT_PAGE_NUMBER
            filterReviewsLiveData.value = (it)
        }
        Timber.d("Filter setting data new: $dateInfo")
        // The range is saved unadjusted; init reads it back and adds the day end again.
        filterDataSource.setUserDateRange(dateInfo)
    }

    /**
     * Sets the marks on the live reviews filter and on the stored entity, then saves the entity. A
     * null live value skips both.
     */
    override fun setReviewsFilterMarks(from: Int, to: Int) {
        Timber.d("Setting stars range: $this")
        filterReviewsLiveData?.value?.let {
            it.markFrom = from
            it.markTo = to
            Timber.d("Writing values stars ")
            filterReviewsLiveData.value = (it)
            reviewFilterEntity?.let { entity ->
                entity.from = from
                entity.to = to
                filterDataSource.saveReviewFilter(entity)
            }
        }
    }

    /**
     * The caller's list is kept by reference, not copied, so later changes the caller makes to
     * that list show up in the buffer.
     */
    override fun setBufferedLocationsChecked(locations: ArrayList<Int>) {
        Timber.d("Setting buffered locations : $locations")
        bufferLocations = (locations)
    }

    override fun setBufferedOrderTypesChecked(orderTypes: ArrayList<Int>) {
        Timber.d("Setting buffered ordertypes : $orderTypes")
        bufferOrderTypes = (orderTypes)
    }

    override fun setBufferedStarsChecked(from: Int, to: Int) {
        bufferStars = Pair(from, to)
    }

    /**
     * Returns the buffer itself, so edits by the caller change the buffer directly.
     */
    override fun getBufferedLocationsChecked(): ArrayList<Int> {
        return bufferLocations
    }

    override fun getBufferedOrderTypesChecked(): ArrayList<Int> {
        return bufferOrderTypes
    }

    override fun getBufferedStarsChecked(): Pair<Int, Int> {
        return bufferStars
    }

    /**
     * Writes the buffers into the filter chosen by filterType and saves its active flag. For 222
     * the marks are set before the branches, and each step notifies observers separately. An
     * unknown type applies nothing.
     */
    override fun applyChanges() {
        when(filterType) {
            222 -> {
                setReviewsFilterMarks(bufferStars.first, bufferStars.second)
                Timber.d("Setting buffer apply: $bufferLocations")
                setFilterLocations(bufferLocations)

                // The reviews active flag is saved only here, taking whatever
                // setReviewsFilterState last put in the LiveData.
                filterReviewsActivatedLiveData?.value?.let {
                    filterDataSource.setReviewFilterActiveState(it)
                }
            }
            111 -> {
                Timber.d("Setting buffer apply: $bufferLocations")
                setFilterLocations(bufferLocations)
                setReportFilterOrderTypes(bufferOrderTypes)

                filterReportActivatedLiveData?.value?.let {
                    filterDataSource.setReportFilterActiveState(it)
                }
            }
        }
    }

    /**
     * Restores the buffers from the applied values of the current filter type. The forced reads
     * need the live value to be set.
     */
    override fun discardChanges() {
        when(filterType) {
            222 -> {
                bufferLocations = ArrayList(filterReviewsLiveData.value?.branchIds!!)
                bufferStars = Pair(filterReviewsLiveData.value?.markFrom!!, filterReviewsLiveData.value?.markTo!!)
            }
            111 -> {
                bufferLocations = ArrayList(filterReportLiveData.value?.branchIds!!)
                bufferOrderTypes = ArrayList(filterReportLiveData.value?.orderTypes!!)
            }
        }
    }

    /**
     * Updated the actual branches in the data source.
     * Used for offline support in case of not synced branches (new branches from owner in cabinet)
     */
    override fun updateBranches(branches: ArrayList<Int>) {
        // Example: with 3 stored branches, a reviews filter of 3 and an incoming list of 4, the
        // list is stored and the filters are widened to the 4 ids. If the incoming list also has 3
        // ids, or the reviews filter holds only 2, nothing is stored or changed.
        if(filterReviewsLiveData.value?.branchIds?.size == filterDataSource.getBranches().size
                && filterDataSource.getBranches().size != branches.size) {
            // The report filter follows too only while it still holds every stored branch.
            val reportWhole = filterReportLiveData.value?.branchIds?.size == filterDataSource.getBranches().size
            filterDataSource.setBranches(branches)

            // Now updating the IDs in filters
            // If filter is NOT changed by user (actual branches order is (1,2,3) and tags order also (1,2,3) ), we
            // update it so user has next time actual filter
            // If order is different it means that user has interacted with this branches and here it is better to just reset filter
            val localFilterType = filterType
            // setFilterLocations dispatches on filterType, so the type is switched for each call
            // and restored afterwards. Both calls post asynchronously.
            filterType = 111
            if (reportWhole) setFilterLocations(branches, true)
            filterType = 222
            setFilterLocations(branches, true)
            filterType = localFilterType
        }
    }

    /**
     * Updated the actual order types in the data source.
     * Used for offline support in case of not synced order types
     */
    override fun updateOrderTypes(orderTypes: ArrayList<Int>) {
        // Follows the same rule as updateBranches: the stored types are replaced, and the report
        // filter is widened, only when the filter's count matches the stored count and the
        // incoming count differs.
        if(filterReportLiveData.value?.orderTypes?.size == filterDataSource.getOrderTypes().size
            && filterDataSource.getOrderTypes().size != orderTypes.size) {
            filterDataSource.setOrderTypes(orderTypes)

            // Now updating the IDs in the report filter, if it was not changed by the user
            val localFilterType = filterType
            filterType = 111
            setReportFilterOrderTypes(orderTypes, true)
            filterType = localFilterType
        }
    }

    override fun updateCashBoxes(cashBoxes: ArrayList<Int>) {
        // Applies only when the stored selection has as many cash boxes as are known, i.e.
        // everything is selected; otherwise the known cash boxes are just recorded.
        if (filterCashBoxesLiveData.value != null && filterDataSource.getCashBoxes().size == filterCashBoxesLiveData.value!!.size) {
            // The new list is stored before the filter is posted, so later calls compare against
            // the new size.
            filterDataSource.setCashBoxes(cashBoxes)
            if(filterCashBoxActivatedLiveData.value != null){
                setCashBoxFilterValues(HashSet(cashBoxes), true)
            }
        } else filterDataSource.setCashBoxes(cashBoxes)
    }

    /**
     * Delete all data from filters and reset object
     * Need to be called on logout.
     */
    override fun resetData() {
        // After clearing the data source, every field is rebuilt the way init builds it.
        filterDataSource.clearData()
        Timber.d("Initing filterRepository")
        reviewFilterEntity = filterDataSource.reviewFilter
        reportFilterEntity = filterDataSource.reportFilter
        cashBoxFilterEntity = filterDataSource.cashBoxFilter

        if(reviewFilterEntity == null){
            reviewFilterEntity = ReviewFilterEntity(arrayListOf(), DEFAULT_MARK_FROM, DEFAULT_MARK_TO)
            filterReviewsActivatedLiveData = MutableLiveData(false)
        } else {
            filterReviewsActivatedLiveData =
                MutableLiveData(filterDataSource.getReviewFilterActiveState())
        }
        if(reportFilterEntity == null) {
            val emptyBranches = ArrayList<Int>()
            val emptyOrderTypes = ArrayList<Int>()
            reportFilterEntity = ReportFilterEntity(emptyBranches, emptyOrderTypes)
            filterReportActivatedLiveData = MutableLiveData(false)
        } else {
            filterReportActivatedLiveData =
                MutableLiveData(filterDataSource.getReportFilterActiveState())
        }
        if(cashBoxFilterEntity == null) {
            filterCashBoxActivatedLiveData =
                MutableLiveData(false)
        } else {
            filterCashBoxActivatedLiveData =
                MutableLiveData(filterDataSource.getCashBoxFilterActiveState())
        }

        // Each LiveData is a new instance, so observers attached to the old ones see no later
        // changes and must fetch the LiveData again through the getters.
        filterReviewsLiveData = MutableLiveData(ReviewsFilterEntity(
            markFrom = reviewFilterEntity!!.from,
            markTo = reviewFilterEntity!!.to,
            page = DEFAULT_PAGE_NUMBER,
            pageSize = DEFAULT_PAGE_SIZE,
            branchIds = reviewFilterEntity!!.branches
        ))

        filterReportLiveData = MutableLiveData(OrderFilterEntity(
            branchIds = reportFilterEntity!!.branches,
            orderTypes = reportFilterEntity!!.orderTypes
        ))
        filterCashBoxesLiveData = MutableLiveData(cashBoxFilterEntity?.cashBoxes?.let {
            HashSet(it)
        })
    }

    //region Companion
    companion object {
        /**
         * Defaults: reviews start on page 1 with 30 per page, and the star range is 1 to 5.
         */
        const val DEFAULT_PAGE_NUMBER = 1
        const val DEFAULT_PAGE_SIZE = 30
        const val DEFAULT_MARK_FROM = 1
        const val DEFAULT_MARK_TO = 5
    }
    //endregion
}
