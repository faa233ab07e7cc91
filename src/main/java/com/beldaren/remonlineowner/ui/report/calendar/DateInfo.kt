package com.beldaren.remonlineowner.ui.report.calendar

import java.util.Date

/**
 * A chosen period: its first day, its last day (both at the day's start) and its kind.
 */
data class DateInfo(val start: Date, val end: Date, val range: CalendarDialogActivity.Range)
