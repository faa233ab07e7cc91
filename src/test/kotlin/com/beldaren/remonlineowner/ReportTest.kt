/*
 * ReportScreen wraps a started MainActivity and reaches into its report tab: the ReportFragment,
 * its ViewPager2, the ReportViewModel scoped to MainActivity, and the texts of each page fragment.
 * Tests open toolbar screens through it; open pauses MainActivity, and back resumes it. ReportTest
 * swipes the daily pages, leaves and re-enters the tab, and sets periods through
 * CalendarDialogActivity. It checks the figures shown and the start and end sent to the daily
 * report and reviews endpoints, written by iso in UTC.
 */
package com.beldaren.remonlineowner

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.ReportScreen.Companion.dayStart
import com.beldaren.remonlineowner.ReportScreen.Companion.iso
import com.beldaren.remonlineowner.extentions.startDay
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.report.ReportFragment
import com.beldaren.remonlineowner.ui.report.ReportViewModel
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.RangeDateSelector
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController

/** Looks into the report tab of a started MainActivity. */
class ReportScreen(val controller: ActivityController<MainActivity>, val test: AppTest) {
    /**
     * Each getter is computed on every access, so it sees the current fragment and views rather
     * than ones captured earlier.
     */
    val main: MainActivity get() = controller.get()
    val fragment get() = main.supportFragmentManager.fragments.filterIsInstance<ReportFragment>().first()
    val pager: ViewPager2 get() = fragment.requireView().findViewById(R.id.report_pager)
    /**
     * Built on MainActivity with the app's factory, so the test reads the activity-scoped
     * ReportViewModel.
     */
    val model get() = ViewModelProvider(main, test.app.viewModelFactory)[ReportViewModel::class.java]
    val title get() = fragment.requireView().findViewById<TextView>(R.id.report_date_text).text.toString()

    /** The texts of the page showing the period that starts at [start]. */
    fun page(start: Long) =
        fragment.childFragmentManager.findFragmentByTag("f$start")?.view?.let { test.texts(it) } ?: emptyList()

    /**
     * getDates maps a pager position to a pair whose first value is the period start, which is the
     * key used to find the page.
     */
    fun currentPage() = page(model.getDates(pager.currentItem).first)

    /** Taps toolbar item [id]; the started screen is created while MainActivity is paused. */
    fun <T : Activity> open(id: Int, type: Class<T>): ActivityController<T> {
        fragment.requireView().findViewById<Toolbar>(R.id.report_toolbar).menu.performIdentifierAction(id, 0)
        val intent = test.nextStarted(main)
        // MainActivity is paused before the new screen starts, as it would be under a real stack;
        // back resumes it.
        controller.pause()
        return test.start(type, intent)
    }

    /** Back on MainActivity after [screen] closed. */
    fun back(screen: ActivityController<*>) {
        assertTrue(screen.get().isFinishing)
        controller.resume()
        test.idle()
    }

    /**
     * Counts only calls to the daily report path, leaving out the reviews and auth calls in the
     * same log.
     */
    fun reportRequests() = AppTest.api.requests.filter { it.requestUrl!!.encodedPath.endsWith("reports/daily") }

    companion object {
        /** Signs in, opens the main screen and waits for today's report figures. */
        fun openSignedIn(test: AppTest): ReportScreen {
            test.signIn()
            val screen = ReportScreen(test.start(MainActivity::class.java), test)
            // The tab is ready only once today's figure appears, since loading is asynchronous.
            test.waitUntil { "4 250,50" in screen.currentPage() }
            return screen
        }

        /**
         * Formats millis as UTC with a literal Z, the form the requests carry. For example, local
         * midnight in a UTC+2 zone prints as 22:00 of the previous day.
         */
        fun iso(millis: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

        /**
         * Gives the startDay of the day [daysAgo] before now, 0 being today.
         */
        fun dayStart(daysAgo: Int): Long =
            Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }.startDay()
    }
}

class ReportTest : AppTest() {

    /** Today's page first, yesterday and the day before on swiping back, nothing after today. */
    @Test
    fun dailyPagesShowEachDaysFigures() {
        val screen = ReportScreen.openSignedIn(this)
        // Today's page is the last item, so there is no page after today.
        assertEquals(dayStart(0), screen.model.getDates(screen.pager.currentItem).first)
        assertEquals(screen.pager.adapter!!.itemCount - 1, screen.pager.currentItem)

        screen.pager.setCurrentItem(screen.pager.currentItem - 1, false)
        waitUntil { "2 750,00" in screen.currentPage() }
        assertEquals(dayStart(1), screen.model.getDates(screen.pager.currentItem).first)
        screen.pager.setCurrentItem(screen.pager.currentItem - 1, false)
        waitUntil { "1 720,40" in screen.currentPage() }
        assertEquals(dayStart(2), screen.model.getDates(screen.pager.currentItem).first)

        val last = screen.pager.adapter!!.itemCount - 1
        screen.pager.setCurrentItem(last, false)
        idle()
        // Asking for a position past the end changes neither the item count nor the page shown.
        screen.pager.setCurrentItem(last + 1, false)
        idle()
        assertEquals(last, screen.pager.adapter!!.itemCount - 1)
        assertEquals(dayStart(0), screen.model.getDates(screen.pager.currentItem).first)
        assertTrue("4 250,50" in screen.currentPage())
    }

    /** Back on the tab after a page next to today, each page still shows its own day. */
    @Test
    fun pagesKeepTheirDaysWhenTheTabReturns() {
        val screen = ReportScreen.openSignedIn(this)
        // Three steps back and two forward land on yesterday, the page next to today.
        repeat(3) { screen.pager.setCurrentItem(screen.pager.currentItem - 1, false); idle() }
        repeat(2) { screen.pager.setCurrentItem(screen.pager.currentItem + 1, false); idle() }
        waitUntil { "2 750,00" in screen.currentPage() }

        val nav = screen.main.findViewById<BottomNavigationView>(R.id.botton_nav_menu)
        // Switching to the cashbox tab and back must still map each page tag to its own day's
        // figures.
        nav.selectedItemId = R.id.cashbox_fragment_nav
        idle()
        nav.selectedItemId = R.id.report_fragment_nav
        waitUntil { "4 250,50" in screen.page(dayStart(0)) && "2 750,00" in screen.page(dayStart(1)) }
    }

    /** "This month" makes month pages; a custom range makes one page; the reviews follow. */
    @Test
    fun periodPickerSetsReportAndReviewsPeriod() {
        val screen = ReportScreen.openSignedIn(this)

        var calendar = screen.open(R.id.action_date_range, CalendarDialogActivity::class.java)
        calendar.get().findViewById<TextView>(R.id.calendar_this_month).performClick()
        screen.back(calendar)
        // The month runs from the first day's startDay to 23:59:59 on its last day; the request's
        // end must match this to the second.
        val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.startDay()
        val monthEnd = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)); set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
        }.timeInMillis
        waitUntil { screen.reportRequests().any { it.requestUrl!!.queryParameter("start") == iso(month) } }
        val asked = screen.reportRequests().last { it.requestUrl!!.queryParameter("start") == iso(month) }.requestUrl!!
        assertEquals(iso(monthEnd), asked.queryParameter("end"))
        assertEquals(iso(month), iso(screen.model.getDates(screen.pager.currentItem).first))
        assertEquals(screen.pager.adapter!!.itemCount - 1, screen.pager.currentItem)
        // The title is the month in Russian with its first letter capitalised.
        assertEquals(SimpleDateFormat("LLLL yyyy", Locale("ru", "RU")).format(month).capitalize(), screen.title)
        // The month before is also requested, since the pager loads the page next to the current
        // one.
        val previous = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }.startDay()
        waitUntil { screen.reportRequests().any { it.requestUrl!!.queryParameter("start") == iso(previous) } }

        calendar = screen.open(R.id.action_date_range, CalendarDialogActivity::class.java)
        calendar.get().findViewById<TextView>(R.id.calendar_custom).performClick()
        idle()
        @Suppress("UNCHECKED_CAST")
        val picker = calendar.get().supportFragmentManager.findFragmentByTag("calendar_range_picker")
                as MaterialDatePicker<androidx.core.util.Pair<Long, Long>>
        // MaterialDatePicker works in UTC-midnight millis, so the picked days are built in UTC,
        // not local time.
        val utcDay = { daysAgo: Long -> LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        (MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }
            .get(picker) as RangeDateSelector).setSelection(androidx.core.util.Pair(utcDay(3), utcDay(1)))
        picker.requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        idle()
        screen.back(calendar)
        waitUntil { "4 470,40" in screen.currentPage() }
        // A custom range becomes a single page.
        assertEquals(1, screen.pager.adapter!!.itemCount)
        val range = screen.reportRequests().last().requestUrl!!
        assertEquals(iso(dayStart(3)), range.queryParameter("start"))
        // Picking three days ago through one day ago ends one millisecond before today's start,
        // which is the end of yesterday.
        assertEquals(iso(dayStart(0) - 1), range.queryParameter("end"))

        screen.main.findViewById<BottomNavigationView>(R.id.botton_nav_menu).selectedItemId = R.id.rates_fragment_nav
        // Opening the reviews tab sends its request with the same period.
        waitUntil { api.requests.any { it.requestUrl!!.encodedPath.endsWith("reviews") } }
        val reviews = api.requests.last { it.requestUrl!!.encodedPath.endsWith("reviews") }.requestUrl!!
        assertEquals(iso(dayStart(3)), reviews.queryParameter("start"))
        assertEquals(iso(dayStart(0) - 1), reviews.queryParameter("end"))
        val list = screen.main.findViewById<RecyclerView>(R.id.rate_recycler)
        // A reviewer inside the range is listed, and one outside it is not.
        waitUntil { "Roman S." in texts(list) }
        assertTrue("Oksana P." !in texts(list))
    }
}
