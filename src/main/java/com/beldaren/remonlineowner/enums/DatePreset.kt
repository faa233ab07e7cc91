package com.beldaren.remonlineowner.enums

/**
 * Periods that Calendar.start and Calendar.end shift a calendar to.
 */
enum class DatePreset {
    TODAY, YESTERDAY, TOMORROW, THIS_WEEK, PAST_WEEK, THIS_MONTH, PAST_MONTH
}
