package com.beldaren.remonlineowner.ui.report.calendar

import android.os.Bundle
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.DatePreset
import com.beldaren.remonlineowner.enums.WeekStart
import com.beldaren.remonlineowner.extentions.end
import com.beldaren.remonlineowner.extentions.start
import com.beldaren.remonlineowner.extentions.startDay
import com.beldaren.remonlineowner.ui.BaseActivity

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import timber.log.Timber

/**
 * The period picker: a preset or a custom range goes to the filter's date range, which the report
 * and the reviews follow, and the screen closes.
 */
class CalendarDialogActivity : BaseActivity() {

    /** The kind of period: its length decides how the report pages step. */
    enum class Range { DAY, WEEK, MONTH, NONE }

    private lateinit var calendarViewModel: CalendarDialogViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_dialog)
        setTitle(R.string.calendar_title)

        calendarViewModel =
            ViewModelProvider(this, viewModelFactory)[CalendarDialogViewModel::class.java]

        val currentRange = calendarViewModel.getCurrentRange()
        listOf(
            R.id.calendar_today to DatePreset.TODAY,
            R.id.calendar_yesterday to DatePreset.YESTERDAY,
            R.id.calendar_this_week to DatePreset.THIS_WEEK,
            R.id.calendar_last_week to DatePreset.PAST_WEEK,
            R.id.calendar_this_month to DatePreset.THIS_MONTH,
            R.id.calendar_last_month to DatePreset.PAST_MONTH
        ).forEach { (viewId, preset) ->
            val row = findViewById<TextView>(viewId)
            // The current choice is marked in the primary colour.
            if (getPresetDateInfo(preset) == currentRange) {
                row.setTextColor(resources.getColor(R.color.blue_primary, null))
            }
            row.setOnClickListener { setDateRange(getPresetDateInfo(preset)) }
        }

        findViewById<TextView>(R.id.calendar_custom).setOnClickListener { showRangePicker() }
    }

    private fun setDateRange(dateInfo: DateInfo) {
        Timber.d("Period chosen: $dateInfo")
        calendarViewModel.setDateRange(dateInfo)
        finish()
    }

    /**
     * The first and the last day of [preset], each at the day's start, in a week that starts on
     * the company's week start.
     */
    private fun getPresetDateInfo(preset: DatePreset): DateInfo {
        val startCalendar = getCalendar()
        val start = startCalendar.start(preset)
        // Calendar.end steps a week from the week's first day, which start has just set; the other
        // presets count from today.
        val endCalendar =
            if (preset == DatePreset.THIS_WEEK || preset == DatePreset.PAST_WEEK) startCalendar
            else getCalendar()
        endCalendar.end(preset)
        val end = Date(endCalendar.startDay())
        val range = when (preset) {
            DatePreset.TODAY, DatePreset.YESTERDAY -> Range.DAY
            DatePreset.THIS_WEEK, DatePreset.PAST_WEEK -> Range.WEEK
            DatePreset.THIS_MONTH, DatePreset.PAST_MONTH -> Range.MONTH
            else -> Range.NONE
        }
        return DateInfo(start, end, range)
    }

    private fun getCalendar(): Calendar = Calendar.getInstance().apply {
        firstDayOfWeek = when (WeekStart.findByValue(calendarViewModel.getWeekStart())) {
            WeekStart.MONDAY -> Calendar.MONDAY
            WeekStart.FRIDAY -> Calendar.FRIDAY
            WeekStart.SATURDAY -> Calendar.SATURDAY
            WeekStart.SUNDAY -> Calendar.SUNDAY
        }
    }

    private fun showRangePicker() {
        val picker = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText(R.string.calendar_custom)
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointBackward.now())
                    .build()
            )
            .build()
        picker.addOnPositiveButtonClickListener { selection ->
            val first = selection.first ?: return@addOnPositiveButtonClickListener
            val second = selection.second ?: return@addOnPositiveButtonClickListener
            setDateRange(DateInfo(getLocalDayStart(first), getLocalDayStart(second), Range.NONE))
        }
        picker.show(supportFragmentManager, "calendar_range_picker")
    }

    /**
     * The picker gives each day as its UTC midnight; this is the same calendar day's start in the
     * local time zone.
     */
    private fun getLocalDayStart(utcMillis: Long): Date {
        val utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = utcMillis
        }
        return Calendar.getInstance().apply {
            clear()
            set(
                utcCalendar.get(Calendar.YEAR),
                utcCalendar.get(Calendar.MONTH),
                utcCalendar.get(Calendar.DAY_OF_MONTH)
            )
        }.time
    }
}
