/*
 * Resolves a stored 12H or 24H setting to its time pattern.
 */
package com.beldaren.remonlineowner.enums

enum class TimeFormat(val value: String, val pattern: String) {
    TIME_12("12H", "hh:mm aa"),
    TIME_24("24H", "HH:mm");

    companion object {
        private val types = values().associateBy { it.value }

        fun findByValue(value: String?): TimeFormat {
            // Input is uppercased, so "12h" finds TIME_12; null or unknown values give TIME_24.
            return types[value?.uppercase()] ?: TIME_24
        }
    }
}
