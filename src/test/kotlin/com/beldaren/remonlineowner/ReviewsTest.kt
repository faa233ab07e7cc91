/*
 * Checks the reviews tab against the fake API. It covers paging by scrolling, period changes
 * through RatesViewModel.dateRange, pull to refresh, the empty state, marks shown by company rank
 * type, and the branch and star filters. openTab signs in, shows the tab and waits for the first
 * page of 30. The MainActivity extensions read the recycler, its rows and the header, and
 * lastRequest picks the latest /api/reviews call. Tests that change api.data restore it in
 * finally, so later tests see the defaults.
 */
package com.beldaren.remonlineowner

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldaren.remonlineowner.enums.RankType
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import com.beldaren.remonlineowner.ui.rates.RatesViewModel
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.google.android.material.slider.RangeSlider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The reviews tab and its filter. */
class ReviewsTest : AppTest() {

    /**
     * Today in the dd.MM.yyyy form that rows and the header show, using the default locale and
     * zone.
     */
    private val today = SimpleDateFormat("dd.MM.yyyy").format(Date())

    private fun openTab(): MainActivity {
        signIn()
        val main = start(MainActivity::class.java).get()
        main.findViewById<View>(R.id.rates_fragment_nav).performClick()
        waitUntil { main.count() == 30 }
        return main
    }

    private fun MainActivity.recycler() = findViewById<RecyclerView>(R.id.rate_recycler)
    /**
     * Gives -1 while the recycler or its adapter is missing, so a wait on a count cannot match
     * early.
     */
    private fun MainActivity.count() = recycler()?.adapter?.itemCount ?: -1
    private fun MainActivity.header() = findViewById<TextView>(R.id.rates_date_text).text.toString()
    /**
     * [i] is a child index among laid-out views, not an adapter position.
     */
    private fun MainActivity.row(i: Int) = texts(recycler().getChildAt(i))
    private fun MainActivity.rates() = ViewModelProvider(this, app.viewModelFactory)[RatesViewModel::class.java]

    private fun lastRequest(): HttpUrl = api.requests.last { it.requestUrl?.encodedPath == "/api/reviews" }.requestUrl!!

    /**
     * Local midnight [days] before today; DAY_OF_YEAR carries across year boundaries.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -days)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    @Test
    fun tabPagesRefreshesAndShowsEmptyPeriod() {
        val main = openTab()
        val rates = main.rates()
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The start sent is local midnight written in UTC, and paging begins at 1.
        assertEquals(utc.format(daysAgo(0)), lastRequest().queryParameter("start"))
        assertEquals("1", lastRequest().queryParameter("page"))
        assertEquals(
            listOf(today, "15:22", "Kateryna V.", "★★★★☆", "The phone broke again after a week.", "Riverside"),
            main.row(0)
        )
        assertEquals(listOf(today, "15:09", "Bohdan R.", "★★★★★"), main.row(1).take(4))
        assertEquals(today, main.header())

        // A day with no reviews hides the list, shows rates_default_background and leaves no
        // items.
        rates.dateRange = DateInfo(daysAgo(3), daysAgo(3), CalendarDialogActivity.Range.DAY)
        waitUntil { main.recycler().visibility == View.GONE }
        assertEquals(utc.format(daysAgo(3)), lastRequest().queryParameter("start"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rates_default_background).visibility)
        assertEquals(0, main.count())

        // Over the three-day range, scrolling to the end loads page 2 and grows the list from 30
        // to 40.
        rates.dateRange = DateInfo(daysAgo(2), daysAgo(0), CalendarDialogActivity.Range.NONE)
        waitUntil { main.count() == 30 }
        main.recycler().scrollBy(0, 100_000)
        waitUntil { main.count() == 40 }
        assertEquals("2", lastRequest().queryParameter("page"))
        // A further scroll adds nothing: the last row is the period's last review and the filter's
        // page stays 2.
        main.recycler().scrollBy(0, 100_000)
        idle()
        assertEquals("Ihor B.", main.row(main.recycler().childCount - 1)[2])
        assertEquals(2, rates.filterLiveData.value!!.page)
        // Once the list is scrolled into older reviews, the header follows the date of the top
        // visible row rather than today.
        val top = (main.recycler().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val topDate = texts(main.recycler().layoutManager!!.findViewByPosition(top)!!)[0]
        assertEquals(topDate, main.header())
        assertTrue(topDate != today)

        // Requests are counted before the pull, so only those sent after it are checked.
        val asked = api.requests.size
        pull(main.findViewById(R.id.rates_swipe_refresh))
        waitUntil { main.count() == 30 }
        // One request: a second answer for page 1 could land after a later page or period.
        assertEquals(listOf("1"), api.requests.drop(asked).filter { it.requestUrl?.encodedPath == "/api/reviews" }
            .map { it.requestUrl!!.queryParameter("page") })
        assertEquals(listOf(today, "15:22"), main.row(0).take(2))

        // Changing the period after page 2 restarts at page 1 and shows only that day's 3 reviews.
        main.recycler().scrollBy(0, 100_000)
        waitUntil { main.count() == 40 }
        rates.dateRange = DateInfo(daysAgo(1), daysAgo(1), CalendarDialogActivity.Range.DAY)
        waitUntil { main.count() == 3 }
        assertEquals("1", lastRequest().queryParameter("page"))
    }

    @Test
    fun periodOfExactlyOnePageEndsAtAnEmptyPage() {
        // Setting the count to 30 makes the first period fill exactly one page. The scroll then
        // asks for page 2, which must add nothing and leave the header on today.
        api.data.reviews[0].count = 30
        try {
            val main = openTab()
            val rates = main.rates()
            main.recycler().scrollBy(0, 100_000)
            waitUntil { (rates.reviewsLiveData.value as? Success)?.data?.page == 2 }
            assertEquals(30, main.count())
            assertEquals(today, main.header())
        } finally {
            api.data.reviews[0].count = 35
        }
    }

    @Test
    fun marksFollowTheCompanyRankType() {
        // Under NPS the first row's mark reads 4/10. After the fake switches to BINARY, the token
        // is refreshed and the list pulled, and the same row reads Like.
        api.data.company.rankType = RankType.NPS.value
        try {
            val main = openTab()
            assertEquals("4/10", main.row(0)[3])
            api.data.company.rankType = RankType.BINARY.value
            assertTrue(runBlocking { app.repository.refreshToken() })
            pull(main.findViewById(R.id.rates_swipe_refresh))
            waitUntil { main.count() == 30 }
            assertEquals("Like", main.row(0)[3])
        } finally {
            api.data.company.rankType = RankType.FIVE_STARTS.value
        }
    }

    @Test
    fun oneBranchFilterAndStarRange() {
        val main = openTab()
        main.findViewById<Toolbar>(R.id.rates_toolbar).menu.performIdentifierAction(R.id.action_rate_filter, 0)
        val filter = start(FilterReviewsActivity::class.java, nextStarted(main)).get()
        filter.findViewById<View>(R.id.rates_filter_button_location).performClick()
        val locationsIntent = nextStarted(filter)
        val locations = start(FilterParameterActivity::class.java, locationsIntent).get()
        // After select all and a click on the Central row, the summary reads 1 and the list
        // narrows to Central's 23 reviews.
        locations.findViewById<View>(R.id.filter_location_button_select_all).performClick()
        val list = locations.findViewById<RecyclerView>(R.id.filter_location_recycler)
        idle()
        (0 until list.childCount).map { list.getChildAt(it) }.single { "Central" in texts(it) }
            .findViewById<View>(R.id.item_location_frame).performClick()
        locations.onBackPressed()
        // The result is handed back by hand, the same way pick does in the report filter test.
        shadowOf(filter).receiveResult(locationsIntent, shadowOf(locations).resultCode, shadowOf(locations).resultIntent)
        idle()
        assertEquals("1", filter.findViewById<TextView>(R.id.rates_filter_location_text).text.toString())
        filter.findViewById<View>(R.id.rates_filter_button_done).performClick()
        waitUntil { main.count() == 23 }
        assertEquals("[1]", lastRequest().queryParameter("branches"))
        // Each row's last text is its branch, so one distinct value shows the filter held.
        assertEquals(listOf("Central"), (0 until main.recycler().childCount).map { main.row(it).last() }.distinct())
        assertEquals(
            R.drawable.ic_filter_used,
            shadowOf(main.findViewById<Toolbar>(R.id.rates_toolbar).menu.findItem(R.id.action_rate_filter).icon).createdFromResId
        )

        // The range is set in the view model before the star screen starts, so the screen opens at
        // 2–4 with reset shown. Reset returns the slider to 1–5 and hides itself.
        main.rates().setStarsRange(2, 4)
        val stars = start(
            FilterParameterActivity::class.java,
            Intent(app, FilterParameterActivity::class.java)
                .putExtra(FilterParameterActivity.PARAMETER_KEY, FilterParameterActivity.PARAMETER_STARS)
        ).get()
        val slider = stars.findViewById<RangeSlider>(R.id.filter_star_slider)
        val reset = stars.findViewById<View>(R.id.filter_star_button_reset)
        fun shown() = listOf(
            stars.findViewById<TextView>(R.id.filter_star_input_from).text.toString(),
            stars.findViewById<TextView>(R.id.filter_star_input_to).text.toString()
        )
        assertEquals(listOf(2f, 4f), slider.values)
        assertEquals(listOf("2", "4"), shown())
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        assertEquals(listOf(1f, 5f), slider.values)
        assertEquals(listOf("1", "5"), shown())
        assertEquals(View.GONE, reset.visibility)
        slider.values = listOf(3f, 5f)
        assertEquals(listOf("3", "5"), shown())
        // Back returns RESULT_OK with the slider's two ends as whole-number extras.
        stars.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(stars).resultCode)
        assertEquals(3, shadowOf(stars).resultIntent.getIntExtra(FilterParameterActivity.RETURN_FIRST_RATE_KEY, 0))
        assertEquals(5, shadowOf(stars).resultIntent.getIntExtra(FilterParameterActivity.RETURN_SECOND_RATE_KEY, 0))
    }
}
