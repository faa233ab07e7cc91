/*
 * Drives the report filter flow end to end under Robolectric. The report screen opens
 * FilterReportActivity, which opens FilterParameterActivity for branches or order types, and each
 * result is handed back with receiveResult because nothing else delivers it. pick and done chain
 * these hops in a fixed order: click, capture the started intent, start the next screen, act on
 * it, back out, deliver the result, then idle. The last test skips the screens and checks
 * FilterRepository directly: which filters take a new branch list, how buffered edits wait for
 * applyChanges, and that a new repository over the same FilterDataSource reads what was applied.
 */
package com.beldaren.remonlineowner

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import com.beldaren.remonlineowner.ui.report.filter.FilterReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ReportFilterTest : AppTest() {

    /**
     * Reads the rows of whichever list the parameter screen shows: the location recycler when it
     * exists, otherwise the order-type one.
     */
    private fun rows(parameter: Activity): List<View> {
        val list = parameter.findViewById<RecyclerView>(
            if (parameter.findViewById<View>(R.id.filter_location_recycler) != null) R.id.filter_location_recycler
            else R.id.filter_order_types_recycler
        )
        // Only laid-out children are seen, not every adapter item, and only those with the
        // item_location_frame id count as rows.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.id == R.id.item_location_frame }
    }

    /** Taps [button] on the filter screen; [choose] taps on the parameter screen; back hands the result over. */
    private fun pick(filter: ActivityController<FilterReportActivity>, button: Int, choose: (List<View>) -> Unit) {
        // The click makes the filter screen start the parameter screen; nextStarted yields that
        // intent so the test can start it by hand.
        filter.get().findViewById<View>(button).performClick()
        val intent = nextStarted(filter.get())
        val parameter = start(FilterParameterActivity::class.java, intent).get()
        choose(rows(parameter))
        // Back is what sets the result, and isFinishing confirms the screen closed. The original
        // intent goes back with receiveResult so the filter screen can tell which request the
        // result answers.
        parameter.onBackPressed()
        assertTrue(parameter.isFinishing)
        shadowOf(filter.get()).receiveResult(intent, shadowOf(parameter).resultCode, shadowOf(parameter).resultIntent)
        idle()
    }

    /**
     * Builds a chooser that leaves only the rows naming [name] checked. A row is clicked when its
     * checkbox disagrees with whether it names [name]. With "Central" wanted, a checked Riverside
     * row and an unchecked Central row are both clicked, while a checked Central row is left
     * alone.
     */
    private fun only(name: String): (List<View>) -> Unit = { rows ->
        rows.filter { (it.findViewById<CheckBox>(R.id.item_location_checkbox).isChecked) != (texts(it).contains(name)) }
            .forEach { it.performClick() }
    }

    /**
     * Gives the resource the filter menu icon was created from; the tests compare it with
     * ic_filter and ic_filter_used to see whether a filter is in force.
     */
    private fun filterIcon(screen: ReportScreen) = shadowOf(
        screen.fragment.requireView().findViewById<Toolbar>(R.id.report_toolbar).menu
            .findItem(R.id.action_report_filter).icon
    ).createdFromResId

    /** Runs [filter]'s done and hands its result to the report. */
    private fun done(screen: ReportScreen, filter: ActivityController<FilterReportActivity>) {
        filter.get().findViewById<View>(R.id.report_filter_button_done).performClick()
        // Only the result code reaches the report, with no data intent.
        shadowOf(screen.main).receiveResult(filter.get().intent, shadowOf(filter.get()).resultCode, null)
        screen.back(filter)
    }

    /** One branch and one order type go into the request and the figures; reset; discard asks. */
    @Test
    fun filterNarrowsReportResetsAndAsksBeforeDiscarding() {
        val screen = ReportScreen.openSignedIn(this)
        assertEquals(R.drawable.ic_filter, filterIcon(screen))

        var filter = screen.open(R.id.action_report_filter, FilterReportActivity::class.java)
        pick(filter, R.id.report_filter_button_location, only("Central"))
        pick(filter, R.id.report_filter_button_order_type, only("Repair"))
        // After one branch and one order type are picked, both summary texts read 1.
        assertEquals(listOf("1", "1"), listOf(R.id.report_filter_location_text, R.id.report_filter_order_type_text)
            .map { filter.get().findViewById<TextView>(it).text.toString() })
        done(screen, filter)
        // The report loads asynchronously, so the test waits for the narrowed day's figure instead
        // of asserting at once.
        waitUntil { "3 700,50" in screen.currentPage() }
        val asked = screen.reportRequests().last().requestUrl!!
        assertEquals("[1]", asked.queryParameter("branches"))
        assertEquals("[1]", asked.queryParameter("order_types"))
        assertFalse("Riverside" in screen.currentPage())
        assertEquals(R.drawable.ic_filter_used, filterIcon(screen))
        // Stepping one page back shows that the filter also holds for earlier days, not only for
        // the page that was open when it was set.
        screen.pager.setCurrentItem(screen.pager.currentItem - 1, false)
        waitUntil { screen.currentPage().let { "1 800,00" in it && "Riverside" !in it } }

        filter = screen.open(R.id.action_report_filter, FilterReportActivity::class.java)
        // Reset brings back every branch: the next request lists [1, 2, 3] and the icon returns to
        // ic_filter.
        filter.get().findViewById<View>(R.id.report_filter_reset).performClick()
        done(screen, filter)
        waitUntil { "2 750,00" in screen.currentPage() }
        assertEquals("[1, 2, 3]", screen.reportRequests().last().requestUrl!!.queryParameter("branches"))
        assertEquals(R.drawable.ic_filter, filterIcon(screen))

        filter = screen.open(R.id.action_report_filter, FilterReportActivity::class.java)
        pick(filter, R.id.report_filter_button_location, only("Riverside"))
        // With an unsaved pick, back opens a dialog instead of closing the screen. The positive
        // button discards the pick, and the screen finishes with RESULT_CANCELED.
        filter.get().onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing && !filter.get().isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(filter.get().isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter.get()).resultCode)
    }

    /** Branches picked back as they were are the ones saved when only the order types change. */
    @Test
    fun branchesPickedBackStayWhenOrderTypesChange() {
        val screen = ReportScreen.openSignedIn(this)
        val filter = screen.open(R.id.action_report_filter, FilterReportActivity::class.java)
        pick(filter, R.id.report_filter_button_location, only("Central"))
        // Checks every unchecked row, so the selection is back to all branches before the order
        // type changes.
        pick(filter, R.id.report_filter_button_location) { rows ->
            rows.filter { !it.findViewById<CheckBox>(R.id.item_location_checkbox).isChecked }.forEach { it.performClick() }
        }
        pick(filter, R.id.report_filter_button_order_type, only("Repair"))
        done(screen, filter)
        // Waits on order_types, because the branches value alone would also match a request sent
        // before done.
        waitUntil { screen.reportRequests().last().requestUrl!!.queryParameter("order_types") == "[1]" }
        assertEquals("[1, 2, 3]", screen.reportRequests().last().requestUrl!!.queryParameter("branches"))
    }

    /** The branch list reaches filters the user left whole, not a narrowed one; edits wait for applyChanges. */
    @Test
    fun branchListAndBufferRules() {
        val source = FilterDataSource(app)
        val filters = FilterRepository(source)
        // Both lambdas read the live value on every call, so each assertion sees the state after
        // the preceding steps.
        val report = { filters.getReportFilterLiveData().value!!.branchIds }
        val reviews = { filters.getReviewsFilterLiveData().value!!.branchIds }
        // Both filters start whole, so each follows the branch list when it grows to 1..4.
        filters.updateBranches(arrayListOf(1, 2, 3))
        filters.updateBranches(arrayListOf(1, 2, 3, 4))
        idle()
        assertEquals(listOf(listOf(1, 2, 3, 4), listOf(1, 2, 3, 4)), listOf(report(), reviews()))

        reviews() // fetching it makes the reviews filter the one edited
        // The edit goes to a buffer; discardChanges drops it, and the buffer reads the whole list
        // again.
        filters.setBufferedLocationsChecked(arrayListOf(2))
        filters.discardChanges()
        assertEquals(listOf(1, 2, 3, 4), filters.getBufferedLocationsChecked())
        filters.setBufferedLocationsChecked(arrayListOf(2))
        // Until applyChanges runs, the applied branches stay the whole list even though the buffer
        // holds [2].
        assertEquals(listOf(1, 2, 3, 4), filters.getCheckedBranches())
        filters.applyChanges()
        // The narrowed reviews filter keeps [2] when a list of five branches arrives.
        filters.updateBranches(arrayListOf(1, 2, 3, 4, 5))
        idle()
        assertEquals(listOf(listOf(1, 2, 3, 4), listOf(2)), listOf(report(), reviews()))
        // A fresh repository over the same source reads the same values, so what was applied is
        // stored by FilterDataSource.
        assertEquals(listOf(listOf(1, 2, 3, 4), listOf(2)), FilterRepository(source).let {
            listOf(it.getReportFilterLiveData().value!!.branchIds, it.getReviewsFilterLiveData().value!!.branchIds)
        })
    }
}
