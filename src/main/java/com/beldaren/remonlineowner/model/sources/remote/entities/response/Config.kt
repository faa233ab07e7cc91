/*
 * Shapes the config response: company settings such as separators, currency and date formats, the
 * branches and order types the filter screens offer, and the signed-in user with permissions.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

import com.beldaren.remonlineowner.enums.Permissions

/**
 * The company's settings and the signed-in user. [Company.weekStart] is a WeekStart value,
 * [Company.rankType] a RankType value.
 */
data class Config(val company: Company, val user: User) {

    /**
     * Every field is nullable, so readers such as CashBoxesViewModel and FilterUseCase fall back
     * to defaults or empty lists when one is missing.
     */
    data class Company(
        val license: License?,
        val dateFormat: String?,
        val timeFormat: String?,
        val phoneMask: String?,
        val weekStart: String?,
        val rankSep: Char?,
        val decimalSep: Char?,
        val currencySymbol: String?,
        val currencySymbolLeft: Boolean?,
        val rankType: Int?,
        val branches: ArrayList<Branches>?,
        val orderTypes: ArrayList<OrderTypes>?
    ) {
        /**
         * Epoch milliseconds.
         */
        data class License(val activeTill: Long?, val paidTill: Long?)

        data class Branches(
            val id: Int,
            val name: String?,
            val archived: Boolean?,
            val icon: Int?,
            val color: Int?
        )

        data class OrderTypes(val id: Int, val name: String?)
    }

    /**
     * email is the only user text field that is never null.
     */
    data class User(
        val id: Int,
        val avatarUrl: String?,
        val name: String?,
        val email: String,
        val phone: String?,
        val permissions: List<Permissions>?
    )
}
