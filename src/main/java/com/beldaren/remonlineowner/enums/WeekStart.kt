/*
 * Resolves a weekday name to the first day of the week.
 */
package com.beldaren.remonlineowner.enums

enum class WeekStart(val value: String) {
    MONDAY("Monday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday"),
    SUNDAY("Sunday");

    companion object {
        /**
         * Keys are lowercased to match the lowercased input, so "SUNDAY" finds SUNDAY.
         */
        private val types = values().associateBy { it.value.lowercase() }

        fun findByValue(value: String): WeekStart {
            // Unknown names fall back to MONDAY.
            return types.getOrElse(value.lowercase()) { MONDAY }
        }
    }
}
