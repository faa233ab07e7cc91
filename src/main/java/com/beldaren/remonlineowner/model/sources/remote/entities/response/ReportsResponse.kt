package com.beldaren.remonlineowner.model.sources.remote.entities.response

/**
 * The daily report: per branch, the orders received and closed and the money taken in and paid
 * out over the period.
 */
data class ReportsResponse(val branches: List<Branch>) {
    data class Branch(
        val id: Int,
        val name: String?,
        val ordersReceived: Int,
        val ordersClosed: Int,
        val income: Double,
        val outcome: Double
    )
}
