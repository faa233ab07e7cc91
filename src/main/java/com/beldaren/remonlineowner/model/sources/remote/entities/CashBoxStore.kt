package com.beldaren.remonlineowner.model.sources.remote.entities

import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse

/**
 * Cash boxes grouped as the cash boxes tab shows them: per branch, then the company-wide ones.
 */
data class CashBoxStore(
    val cashboxBranches: List<CashBoxBranch>?,
    val globalCashBox: GlobalCashBox?,
    val currency: String?
) {
    data class CashBoxBranch(val name: String?, val cashBoxes: List<CashBoxResponse>)

    data class GlobalCashBox(val cashBoxes: List<CashBoxResponse>?)
}
