/*
 * Keeps a sliding window of at most five consecutive report periods, each a pair of start and end
 * milliseconds. For each period it holds a loading flag, a report LiveData and a position LiveData
 * in parallel lists at the same index. The window is built around the selected DateInfo at
 * construction or when that date changes. It grows by one period at either end as the pager
 * reports new positions through setCurrentPosition, dropping a slot at the opposite end once it
 * passes five. loadReport combines a slot's period with the current report filter into a
 * ReportsRequest and lets the repository fill that slot's LiveData, while chosen dates are written
 * to FilterUseCase, which setDefaultDate and getFilterActiveLiveData read back.
 */
package com.beldaren.remonlineowner.ui.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import javax.inject.Inject

import kotlinx.coroutines.launch

import timber.log.Timber

class ReportViewModel @Inject constructor(
    private val repository: IRepository,
    private val filterUseCase: FilterUseCase
) : ViewModel() {
    /**
     * Selected period the window is built around; assigned in init through setDefaultDate, so it
     * is set before any public call.
     */
    private lateinit var dateInfo: DateInfo
    /**
     * Kept apart from dateInfo: it follows the slot picked through setFilterDateRange or
     * setCurrentDateInfo, while dateInfo changes only in setDefaultDate and setDateInfo.
     */
    private var currentDateInfo: DateInfo? = null
    /**
     * Step in milliseconds between neighbouring non-month periods, set by setInitialValues.
     */
    private var increment: Long = 0L
    private val calendarTriggerLiveData = MutableLiveData(false)
    private val datesArrayLiveData = MutableLiveData<ArrayList<Pair<Long, Long>>>(ArrayList())
    /**
     * Period of each slot, oldest first; loadingStatus, reportData and positionsArray hold one
     * entry per slot at the same index, because addLeft, addRight and clearReportData change all
     * four together.
     */
    private val datesArray = ArrayList<Pair<Long, Long>>()
    private val loadingStatus = ArrayList<MutableLiveData<Boolean>>()
    private val reportData = ArrayList<MutableLiveData<ApiResponse<ReportsResponse>>>()
    private val positionsArray = ArrayList<MutableLiveData<Int>>()
    /**
     * Middle index of a five-slot window; this class only ever sets it to 2, so setCurrentPosition
     * treats every other position as a move away from the middle.
     */
    private var currentPosition = 2
    /**
     * Stays -1 until savePosition or setCurrentPosition stores a position, so restorePosition
     * returns -1 before that.
     */
    private var savedPosition = -1
    /**
     * Obtained once at construction; loadReport reads its current value each time it runs.
     */
    private val reportFilterLiveData: LiveData<OrderFilterEntity> = filterUseCase.getReportFilterLiveData()
    /**
     * Local offset from UTC in milliseconds, taken once; for example 2 h of standard offset plus 1
     * h of DST gives 10,800,000.
     */
    private var timeOffset = TimeZone.getDefault().rawOffset
    init {
        // DST savings are added on top of the raw offset only while DST is in effect.
        if (TimeZone.getDefault().inDaylightTime(Date())) timeOffset += TimeZone.getDefault().dstSavings
        // Runs after timeOffset is final, because the default date is computed from it.
        setDefaultDate()
        Timber.e("Initial report: $reportData")
    }

    fun savePosition(pos: Int) {
        savedPosition = pos
    }

    fun restorePosition() = savedPosition

    private fun setDefaultDate() {
        // A date already stored in the filter wins; only when none exists is a date for today
        // built and stored.
        var filterDateInfo = filterUseCase.getFilterDateInfo()
        // Example: if now plus timeOffset is 1,000,000,000 ms, the remainder modulo 86,400,000 is
        // 49,600,000, so both ends become 950,400,000, a whole multiple of one day.
        if (filterDateInfo == null) {
            // Today, aligned to the start of the local day
            filterDateInfo = DateInfo(
                Date((Date().time + timeOffset) - ((Date().time + timeOffset) % 86400000)),
                Date((Date().time + timeOffset) - ((Date().time + timeOffset) % 86400000)),
                CalendarDialogActivity.Range.DAY
            )
            filterUseCase.setDateRange(filterDateInfo)
        }
        dateInfo = filterDateInfo
        currentDateInfo = dateInfo
        setDefaults()
    }


    /**
     * Turns a slot back into a DateInfo. A slot ends on the last millisecond of its period, so
     * subtracting one day and adding 1 gives the start of its last day, undoing the extension made
     * in setInitialValues: the DAY slot (0, 86,399,999) becomes start 0 and end 0. The range is
     * taken from dateInfo.
     */
    fun setFilterDateRange(position: Int) {
        filterUseCase.setDateRange(
            DateInfo(
                Date(datesArray[position].first),
                Date(datesArray[position].second - 86400000 + 1),
                getDateInfo().range
            )
        )
        currentDateInfo = getFilterDateInfo()
    }
    fun setCurrentDateInfo(dateInfo: DateInfo?) {
        currentDateInfo = dateInfo
    }

    fun getCalendarTrigger() = calendarTriggerLiveData
    fun getReportFilterLiveData(): LiveData<OrderFilterEntity> = reportFilterLiveData
    fun clear() {

    }

    private fun setDefaults() {
        clear()
        setInitialValues()
    }

    fun getDateInfo() = dateInfo
    fun getCurrentDateInfo() = currentDateInfo
    fun getFilterDateInfo() = filterUseCase.getFilterDateInfo()

    /**
     * A null info is ignored. A change in start, end or range replaces dateInfo, stores it in the
     * filter and rebuilds the window from scratch; an unchanged info still rebuilds when the
     * window is empty, for example after clearReportData.
     */
    fun setDateInfo(info: DateInfo?) {
        if (info != null) {
            if (dateInfo.start != info.start || dateInfo.end != info.end || dateInfo.range != info.range) {
                dateInfo = info
                filterUseCase.setDateRange(dateInfo)
                clearReportData()
                setInitialValues()
            }
            if (datesArray.isEmpty()) {
                setInitialValues()
            }
        }
    }

    fun setIncrement(inc: Long) {
        this.increment = inc
    }

    /**
     * Empties all four lists together so their indexes stay aligned; nothing is posted here, and
     * the window stays empty until setInitialValues runs again.
     */
    fun clearReportData() {
        datesArray.clear()
        loadingStatus.clear()
        reportData.clear()
        positionsArray.clear()
    }

    //region Position
    fun getCurrentPosition() = currentPosition

    /**
     * Positions 3 and 4 append the period after the last slot and return whether addRight accepted
     * it. Positions 1 and 0 prepend before the first slot and return true; position 0 prepends
     * twice, adding two earlier periods. A NONE range never pages and returns true, and position 2
     * returns false.
     */
    fun setCurrentPosition(position: Int): Boolean {
        val calendar = Calendar.getInstance()
        var result = false
        savePosition(position)
        if (getDateInfo().range == CalendarDialogActivity.Range.NONE) return true
        else if (position == 3) {
            Timber.d("DatesArray: $datesArray")
            result = if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
                // Starting from the middle of the last month slot keeps the calendar well inside
                // that month, so adding a month never starts from a late day such as the 31st,
                // where Calendar.add clamps the day.
                calendar.time = Date(datesArray.last().first + (datesArray.last().second - datesArray.last().first) / 2)
                calendar.add(Calendar.MONTH, 1)
                addRight(getMonthEdges(calendar))
            }
            else addRight(datesArray.last().run { Pair(first + increment, second + increment) })
        } else if (position == 4) {
            result = if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
                calendar.time = Date(datesArray.last().first + (datesArray.last().second - datesArray.last().first) / 2)
                calendar.get(Calendar.MONTH)
                calendar.add(Calendar.MONTH, 1)
                addRight(getMonthEdges(calendar))
            } else {
                addRight(datesArray.last().run { Pair(first + increment, second + increment) })
            }
        } else if (currentPosition != position) {
            if (position == 1) {
                return if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
                    calendar.time = Date(datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2)
                    calendar.get(Calendar.MONTH)
                    calendar.add(Calendar.MONTH, -1)
                    addLeft(getMonthEdges(calendar))
                    true
                } else {
                    // Both ends shift by increment; for example the DAY slot (86,400,000,
                    // 172,799,999) gives (0, 86,399,999).
                    addLeft(datesArray.first().run { Pair(first - increment, second - increment) })
                    true
                }
            } else if (position == 0) {
                if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
                    calendar.time = Date(datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2)
                    calendar.get(Calendar.MONTH)
                    calendar.add(Calendar.MONTH, -1)
                    addLeft(getMonthEdges(calendar))
                } else {
                    addLeft(datesArray.first().run { Pair(first - increment, second - increment) })
                }

                // Second prepend, measured from the slot added just above.
                return if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
                    calendar.time = Date(datesArray.first().first + (datesArray.first().second - datesArray.first().first) / 2)
                    calendar.get(Calendar.MONTH)
                    calendar.add(Calendar.MONTH, -1)
                    addLeft(getMonthEdges(calendar))
                    true
                } else {
                    addLeft(datesArray.first().run { Pair(first - increment, second - increment) })
                    true
                }
            }
        }
        return result
    }
    //endregion
    private fun setInitialValues() {
        // Builds the window around dateInfo: two periods before it, the period itself and two
        // after it, or only the period itself for NONE. Each goes through addRight, so periods
        // starting after now are dropped and the window may hold fewer than five; the selected
        // period still sits at index 2 whenever it does not start in the future.
        Timber.d("Period : ${getDateInfo().start.time} - ${getDateInfo().end.time}")
        val start = getDateInfo().start.time
        // Pushes the end to the last millisecond of the end day, so a DAY selection starting at 0
        // covers 0 to 86,399,999.
        val end = getDateInfo().end.time + 24 * 60 * 60 * 1000 - 1
        Timber.d("Setting end date: $end")
        Timber.d("Period after: $start - $end")
        // Every range other than DAY steps by a week, MONTH included, although MONTH neighbours
        // come from the calendar instead.
        val newIncrement =
            if (getDateInfo().range == CalendarDialogActivity.Range.DAY) 24 * 60 * 60 * 1000L else 7 * 24 * 60 * 60 * 1000L
        clear()
        setIncrement(newIncrement)
        // Every month is derived from the midpoint of the selected period. calendar.time is reset
        // before each step because getMonthEdges leaves the calendar on the month's last day.
        if (getDateInfo().range == CalendarDialogActivity.Range.MONTH) {
            val calendar = Calendar.getInstance()
            val date = Date(start + ((end - start) / 2))
            calendar.time = date
            calendar.get(Calendar.MONTH)
            calendar.add(Calendar.MONTH, -2)
            addRight(getMonthEdges(calendar))
            calendar.time = date
            calendar.get(Calendar.MONTH)
            calendar.add(Calendar.MONTH, -1)
            addRight(getMonthEdges(calendar))
            calendar.time = date
            addRight(getMonthEdges(calendar))
            calendar.time = date
            calendar.get(Calendar.MONTH)
            calendar.add(Calendar.MONTH, 1)
            addRight(getMonthEdges(calendar))
            calendar.time = date
            calendar.get(Calendar.MONTH)
            calendar.add(Calendar.MONTH, 2)
            addRight(getMonthEdges(calendar))

        } else if (getDateInfo().range == CalendarDialogActivity.Range.NONE) {
            addRight(Pair(start, end))
        } else {
            // Example with DAY and start 172,800,000: the slots start at 0, 86,400,000,
            // 172,800,000, 259,200,000 and 345,600,000, each ending 86,399,999 ms after its start.
            addRight(Pair(start - (newIncrement * 2), end - (newIncrement * 2)))
            addRight(Pair(start - newIncrement, end - newIncrement))
            addRight(Pair(start, end))
            addRight(Pair(start + newIncrement, end + newIncrement))
            addRight(Pair(start + (newIncrement * 2), end + (newIncrement * 2)))
        }
    }



    /**
     * Mutates the given calendar and returns the first millisecond of its month and the last
     * millisecond of its last day. Only hour, minute, second and millisecond are set.
     */
    private fun getMonthEdges(calendar: Calendar): Pair<Long, Long> {
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val startDate = calendar.getTime()
        // getActualMaximum gives this month's real length, for example 29 for February of a leap
        // year, so the end lands on the true last day.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE))
        Timber.d("Actual max: ${calendar.getActualMaximum(Calendar.DATE)}")
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
        val endDate = calendar.getTime()
        return Pair(startDate.time, endDate.time)
    }

    /**
     * Prepends a period with fresh slot state (not loading, no report); unlike addRight, nothing
     * here rejects a period. Past five slots the newest is dropped, and every position LiveData is
     * renumbered to its new index through postValue, which delivers on the main thread later. The
     * value posted is the datesArray list itself.
     */
    fun addLeft(date: Pair<Long, Long>) {
        loadingStatus.add(0,(MutableLiveData(false)))
        reportData.add(0,(MutableLiveData(null)))
        datesArray.add(0,date)
        positionsArray.add(0, MutableLiveData(0))
        if (datesArray.size > 5) {
            loadingStatus.removeLast()
            reportData.removeLast()
            datesArray.removeLast()
            positionsArray.removeLast()
        }
        for (i in 0 until positionsArray.size) {
            positionsArray[i].postValue(i)
        }

        datesArrayLiveData.postValue(datesArray)
    }

    /**
     * Appends a period unless it starts after the current time, in which case it returns false and
     * leaves the window untouched. Past five slots the oldest is dropped, so every remaining slot
     * moves down one index and its position LiveData is renumbered.
     */
    fun addRight(date: Pair<Long, Long>): Boolean {
        Timber.d("Date now: ${Date().time} date next: ${date.first}")
        if (date.first > Date().time)  {
            Timber.d("DateLimit")
            return false
        }
        else {
            Timber.d("Adding to viewmodel: $date")
            loadingStatus.add((MutableLiveData(false)))
            reportData.add((MutableLiveData(null)))
            datesArray.add(date)
            // The size is read before the add, so this is the new slot's index until a trim shifts
            // it and the loop below renumbers it.
            positionsArray.add(MutableLiveData(positionsArray.size))
            if (datesArray.size > 5) {
                loadingStatus.removeAt(0)
                reportData.removeAt(0)
                datesArray.removeAt(0)
                positionsArray.removeAt(0)
            }
            for (i in 0 until positionsArray.size) {
                positionsArray[i].postValue(i)
            }

            datesArrayLiveData.postValue(datesArray)
            return true
        }
    }

    /**
     * Returns the list itself, so later window shifts show through the returned reference.
     */
    fun getDates() = datesArray
    fun getDates(position: Int) = datesArray[position]

    fun getPositionLiveData(position: Int) = positionsArray[position]

    fun getLoadingStatus(position: Int) = loadingStatus[position]

    /**
     * Besides returning the filter-active LiveData, this re-syncs dateInfo with the stored filter
     * date, rebuilding the window when it differs, and resets currentPosition to the middle.
     */
    fun getFilterActiveLiveData(): LiveData<Boolean> {
        setDateInfo(getFilterDateInfo())
        currentPosition = 2
        return filterUseCase.getReportFilterActiveLiveData()
    }

    /**
     * A stored Failure is replaced by null before the LiveData is returned; setting value directly
     * like this has to happen on the main thread.
     */
    fun getData(position: Int): LiveData<ApiResponse<ReportsResponse>> {
        if (reportData[position].value is Failure) reportData[position].value = null
        return reportData[position]
    }

    fun loadReport(position: Int) {
            // On the main thread, where the window's lists change; the request itself suspends.
            viewModelScope.launch {
                Timber.d("Load report for: $position")
                // Falls back to the first period when the position is out of range, and loads
                // nothing while the window is empty (cleared for a rebuild)
                var localPosition = 0
                val dates = try {
                    datesArray[position].also { localPosition = position }
                }
                catch (e: Exception) {
                    datesArray.firstOrNull() ?: return@launch
                }
                // With no filter value yet, request is null and nothing is loaded; both ends of
                // the period are sent as ISO strings in UTC.
                val request = reportFilterLiveData.value?.run {
                    ReportsRequest(
                        branchIds,
                        dates.first.toStringISO(isUtc = true),
                        dates.second.toStringISO(isUtc = true),
                        orderTypes
                    )
                }
                // Results go into that slot's own LiveData objects, which stay attached to this
                // period if the window shifts before the load finishes.
                if (request != null) repository.loadReportFiltered(reportData[localPosition], loadingStatus[localPosition], request)
            }
    }

    /**
     * Number formatting falls back to a space as rank separator, a period as decimal separator and
     * a right-hand currency symbol when config or company is missing; currency and date format are
     * null then.
     */
    fun getRankSep() = repository.getConfig()?.company?.rankSep ?: ' '
    fun getDecSep() = repository.getConfig()?.company?.decimalSep ?: '.'
    fun getCurrency() = repository.getConfig()?.company?.currencySymbol
    fun isCurrencyLeft() = repository.getConfig()?.company?.currencySymbolLeft ?: false
    fun getDateFormat() = repository.getConfig()?.company?.dateFormat

    /**
     * A missing time format is passed to TimeFormat.findByValue as null, and that result's pattern
     * is returned.
     */
    fun getTimeFormat(): String {
        val timeFormat: String? = repository.getConfig()?.company?.timeFormat
        return TimeFormat.findByValue(timeFormat).pattern
    }

}
