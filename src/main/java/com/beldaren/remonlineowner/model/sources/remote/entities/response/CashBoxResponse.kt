package com.beldaren.remonlineowner.model.sources.remote.entities.response

/**
 * One cash box: [type] is a CashType value, [branchId] null for a company-wide box.
 */
data class CashBoxResponse(
    val id: Int,
    val name: String?,
    val type: String?,
    val money: Double,
    val branchId: Int?
)
