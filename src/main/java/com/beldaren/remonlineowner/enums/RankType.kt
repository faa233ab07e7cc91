/*
 * Maps stored integer codes to rank kinds through a lookup built once from the entries.
 */
package com.beldaren.remonlineowner.enums

enum class RankType(val value: Int) {
    FIVE_STARTS(0), BINARY(1), NPS(2);

    companion object {
        private val types = values().associateBy { it.value }

        fun findByValue(value: Int?): RankType {
            // Null or unmatched codes, such as 7, fall back to FIVE_STARTS.
            return types[value] ?: FIVE_STARTS
        }
    }
}
