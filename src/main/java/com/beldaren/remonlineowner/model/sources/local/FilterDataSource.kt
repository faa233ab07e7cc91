/*
 * Stores the three filter objects, their on/off flags, the known branch, order type and cash box
 * ids, and the chosen date range in a private preferences file named filters. Objects and id lists
 * are written as JSON with Gson and parsed again on every read, so a missing key gives null or an
 * empty list. Every write uses apply, so it returns before the data reaches disk. clearData wipes
 * every key in the file.
 */
package com.beldaren.remonlineowner.model.sources.local

import android.content.Context
import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.google.gson.Gson
import java.util.Date
import javax.inject.Inject

/**
 * The filters in a preferences file of their own, objects as JSON.
 */
class FilterDataSource @Inject constructor(context: Context) : IFilterDataSource {

    private val prefs = context.getSharedPreferences("filters", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A getter, not a stored value: each access parses the JSON again and returns a new object.
     */
    override val reviewFilter get() = read(REVIEW_FILTER, ReviewFilterEntity::class.java)
    override val reportFilter get() = read(REPORT_FILTER, ReportFilterEntity::class.java)
    override val cashBoxFilter get() = read(CASH_BOX_FILTER, CashBoxFilterEntity::class.java)

    override fun saveReviewFilter(entity: ReviewFilterEntity) = write(REVIEW_FILTER, entity)
    override fun saveReportFilter(entity: ReportFilterEntity) = write(REPORT_FILTER, entity)
    override fun saveCashBoxFilter(entity: CashBoxFilterEntity) = write(CASH_BOX_FILTER, entity)

    /**
     * A flag that was never set reads as false.
     */
    override fun getReviewFilterActiveState() = prefs.getBoolean(REVIEW_ACTIVE, false)
    override fun setReviewFilterActiveState(active: Boolean) = prefs.edit().putBoolean(REVIEW_ACTIVE, active).apply()
    override fun getReportFilterActiveState() = prefs.getBoolean(REPORT_ACTIVE, false)
    override fun setReportFilterActiveState(active: Boolean) = prefs.edit().putBoolean(REPORT_ACTIVE, active).apply()
    override fun getCashBoxFilterActiveState() = prefs.getBoolean(CASH_BOX_ACTIVE, false)
    override fun setCashBoxFilterActiveState(active: Boolean) = prefs.edit().putBoolean(CASH_BOX_ACTIVE, active).apply()

    /**
     * Id lists are stored as JSON arrays and read back through IntArray; for example, [3, 7]
     * written by setBranches comes back as listOf(3, 7).
     */
    override fun getBranches() = readIds(BRANCHES)
    override fun setBranches(branches: List<Int>) = write(BRANCHES, branches)
    override fun getOrderTypes() = readIds(ORDER_TYPES)
    override fun setOrderTypes(orderTypes: List<Int>) = write(ORDER_TYPES, orderTypes)
    override fun getCashBoxes() = readIds(CASH_BOXES)
    override fun setCashBoxes(cashBoxes: List<Int>) = write(CASH_BOXES, cashBoxes)

    override fun getUserDateRange(): DateInfo? {
        // The stored range name decides whether a range exists: without it the result is null,
        // even if start and end are stored. A missing start or end reads as 0, the epoch, and a
        // name that no Range constant has makes valueOf throw.
        val range = prefs.getString(RANGE, null) ?: return null
        return DateInfo(
            Date(prefs.getLong(RANGE_START, 0)),
            Date(prefs.getLong(RANGE_END, 0)),
            CalendarDialogActivity.Range.valueOf(range)
        )
    }

    override fun setUserDateRange(dateInfo: DateInfo) {
        // The three values go into one edit, so they are stored together.
        prefs.edit()
            .putLong(RANGE_START, dateInfo.start.time)
            .putLong(RANGE_END, dateInfo.end.time)
            .putString(RANGE, dateInfo.range.name)
            .apply()
    }

    override fun clearData() = prefs.edit().clear().apply()

    /**
     * Null when the key is absent; a stored string that is not valid JSON for the type makes Gson
     * throw.
     */
    private fun <T> read(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun readIds(key: String): List<Int> =
        read(key, IntArray::class.java)?.toList() ?: emptyList()

    private fun write(key: String, value: Any) = prefs.edit().putString(key, gson.toJson(value)).apply()

    companion object {
        private const val REVIEW_FILTER = "review_filter"
        private const val REPORT_FILTER = "report_filter"
        private const val CASH_BOX_FILTER = "cash_box_filter"
        private const val REVIEW_ACTIVE = "review_filter_active"
        private const val REPORT_ACTIVE = "report_filter_active"
        private const val CASH_BOX_ACTIVE = "cash_box_filter_active"
        private const val BRANCHES = "branches"
        private const val ORDER_TYPES = "order_types"
        private const val CASH_BOXES = "cash_boxes"
        private const val RANGE = "date_range"
        private const val RANGE_START = "date_range_start"
        private const val RANGE_END = "date_range_end"
    }
}
