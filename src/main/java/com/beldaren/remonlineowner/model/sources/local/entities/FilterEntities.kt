package com.beldaren.remonlineowner.model.sources.local.entities

/**
 * Stored reviews filter: chosen branches and the mark range.
 */
data class ReviewFilterEntity(val branches: ArrayList<Int>, var from: Int, var to: Int)

/**
 * Stored report filter: chosen branches and order types.
 */
data class ReportFilterEntity(val branches: ArrayList<Int>, val orderTypes: ArrayList<Int>)

/**
 * Stored choice of the cash boxes shown.
 */
data class CashBoxFilterEntity(val cashBoxes: ArrayList<Int>)

/**
 * A period in epoch milliseconds, both ends included.
 */
data class DateRangeEntity(val start: Long, val end: Long)

/**
 * The reviews query that the reviews list follows.
 */
data class ReviewsFilterEntity(
    var dateRange: DateRangeEntity? = null,
    var markFrom: Int,
    var markTo: Int,
    var page: Int,
    val pageSize: Int,
    var branchIds: List<Int>
)

/**
 * The report query that the report pages follow.
 */
data class OrderFilterEntity(
    var date_range: DateRangeEntity? = null,
    var branchIds: List<Int>,
    var orderTypes: List<Int>
)
