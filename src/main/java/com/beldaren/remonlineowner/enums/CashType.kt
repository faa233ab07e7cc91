/*
 * Maps the server's cash box kind codes to the app's constants and their small icons, with a
 * lookup from the code back to the constant.
 */
package com.beldaren.remonlineowner.enums

import com.beldaren.remonlineowner.R

enum class CashType(val valueString: String, val cashBoxIcon: Int) {
    CASH("cash", R.drawable.ic_cash_small),
    CARD("cashless", R.drawable.ic_cashless_small);

    companion object {
        private val types = values().associateBy { it.valueString }

        /**
         * Null for a type the app doesn't know.
         */
        fun findByValue(value: String?): CashType? = types[value]
    }
}
