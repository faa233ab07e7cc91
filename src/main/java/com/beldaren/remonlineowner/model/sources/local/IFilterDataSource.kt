/*
 * Declares how the filters are kept on the device: the saved review, report and cash box filter
 * objects, whether each filter is on, the known ids the choices are drawn from, and the user's
 * date range.
 */
package com.beldaren.remonlineowner.model.sources.local

import com.beldaren.remonlineowner.model.sources.local.entities.CashBoxFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReportFilterEntity
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewFilterEntity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo

/**
 * The filters as stored on the device; null where nothing is stored yet.
 */
interface IFilterDataSource {
    val reviewFilter: ReviewFilterEntity?
    val reportFilter: ReportFilterEntity?
    val cashBoxFilter: CashBoxFilterEntity?

    fun saveReviewFilter(entity: ReviewFilterEntity)
    fun saveReportFilter(entity: ReportFilterEntity)
    fun saveCashBoxFilter(entity: CashBoxFilterEntity)

    fun getReviewFilterActiveState(): Boolean
    fun setReviewFilterActiveState(active: Boolean)
    fun getReportFilterActiveState(): Boolean
    fun setReportFilterActiveState(active: Boolean)
    fun getCashBoxFilterActiveState(): Boolean
    fun setCashBoxFilterActiveState(active: Boolean)

    /** The known branch, order type and cash box ids. */
    fun getBranches(): List<Int>
    fun setBranches(branches: List<Int>)
    fun getOrderTypes(): List<Int>
    fun setOrderTypes(orderTypes: List<Int>)
    fun getCashBoxes(): List<Int>
    fun setCashBoxes(cashBoxes: List<Int>)

    fun getUserDateRange(): DateInfo?
    fun setUserDateRange(dateInfo: DateInfo)

    /**
     * Removes every stored filter, flag, id list and the date range together.
     */
    fun clearData()
}
