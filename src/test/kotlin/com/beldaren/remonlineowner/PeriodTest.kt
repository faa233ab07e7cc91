/*
 * Checks the date preset extensions Calendar.start and Calendar.end against several week starts
 * and month lengths, then ReportViewModel's window of month pages. on builds a calendar at 13:45
 * on the given day with the given first day of week, so a preset has to find the right day from
 * the middle of a day; day prints the date with its weekday, so a wrong week start shows at once.
 */
package com.beldaren.remonlineowner

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.beldaren.remonlineowner.enums.DatePreset
import com.beldaren.remonlineowner.extentions.end
import com.beldaren.remonlineowner.extentions.start
import com.beldaren.remonlineowner.ui.report.ReportViewModel
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class PeriodTest : AppTest() {

    private fun on(day: String, firstDay: Int = Calendar.MONDAY) = Calendar.getInstance().apply {
        firstDayOfWeek = firstDay
        time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("$day 13:45")!!
    }

    private fun day(date: Date) = SimpleDateFormat("yyyy-MM-dd EEE", Locale.US).format(date)

    /** Weeks start on the company's day (Friday and Saturday included); last month from a 31st. */
    @Test
    fun presetsFollowWeekStartAndCalendarMonths() {
        // 20 December 2026 is a Sunday; a Monday week holds it from Monday the 14th.
        assertEquals("2026-12-14 Mon", day(on("2026-12-20").start(DatePreset.THIS_WEEK)))
        // Wednesday the 16th falls in the Friday week begun on the 11th.
        assertEquals("2026-12-11 Fri", day(on("2026-12-16", Calendar.FRIDAY).start(DatePreset.THIS_WEEK)))
        val saturdayWeek = on("2026-12-16", Calendar.SATURDAY)
        // A Saturday week runs from the 12th to the 18th, and the week before it starts on the
        // 5th.
        assertEquals("2026-12-12 Sat", day(saturdayWeek.start(DatePreset.THIS_WEEK)))
        assertEquals("2026-12-18 Fri", day(saturdayWeek.end(DatePreset.THIS_WEEK)))
        assertEquals("2026-12-05 Sat", day(on("2026-12-16", Calendar.SATURDAY).start(DatePreset.PAST_WEEK)))
        // On the start day itself the week begins that same day.
        assertEquals("2026-12-19 Sat", day(on("2026-12-19", Calendar.SATURDAY).start(DatePreset.THIS_WEEK)))

        // From 31 March, last month is 1 to 28 February 2026, not a day in early March.
        assertEquals("2026-02-01 Sun", day(on("2026-03-31").start(DatePreset.PAST_MONTH)))
        assertEquals("2026-02-28 Sat", day(on("2026-03-31").end(DatePreset.PAST_MONTH)))
    }

    /** Month pages step by calendar months (February's own length) and the window keeps five. */
    @Test
    fun monthWindowStepsByCalendarMonthsAndKeepsFive() {
        // A fresh ViewModelStore with the app's factory builds the view model without any screen.
        val model = ViewModelProvider(ViewModelStore(), app.viewModelFactory)[ReportViewModel::class.java]
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val months = { model.getDates().map { "${format.format(it.first)} - ${format.format(it.second)}" } }
        // A March 2020 month range gives five pages, January to May, with March in the middle.
        // February ends on the 29th, and each page runs from 00:00:00 to 23:59:59.
        model.setDateInfo(DateInfo(on("2020-03-01").time, on("2020-03-31").time, CalendarDialogActivity.Range.MONTH))
        assertEquals(
            listOf("01-31", "02-29", "03-31", "04-30", "05-31").mapIndexed { i, end -> "2020-0${i + 1}-01 00:00:00 - 2020-$end 23:59:59" },
            months()
        )
        // Moving to the first page shifts the window back two months, to November–March, and it
        // still holds five pages.
        model.setCurrentPosition(0)
        assertEquals(
            listOf("2019-11-01 00:00:00 - 2019-11-30 23:59:59", "2019-12-01 00:00:00 - 2019-12-31 23:59:59") +
                listOf("01-31", "02-29", "03-31").mapIndexed { i, end -> "2020-0${i + 1}-01 00:00:00 - 2020-$end 23:59:59" },
            months()
        )
    }
}
