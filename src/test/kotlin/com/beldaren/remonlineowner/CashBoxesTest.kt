/*
 * Checks the cash boxes tab against the test API: the shown figures, the coins setting,
 * pull-to-refresh, the error snackbar, the cash box filter and its survival across an application
 * restart, and how FilterRepository.updateCashBoxes treats a stored choice. The top-level pull
 * reaches SwipeRefreshLayout's private listener by reflection, so a refresh runs the way a gesture
 * would start it. openTab signs in and opens the tab, tab waits for loaded rows, and shown reads
 * the card texts in view order for the assertions.
 */
package com.beldaren.remonlineowner

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.sources.local.FilterDataSource
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.cashboxes.filter.CashBoxFilterActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Pulls [layout] down as a user does: its refresh listener runs. */
fun pull(layout: SwipeRefreshLayout) =
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** The cash boxes tab and its filter. */
class CashBoxesTest : AppTest() {

    private fun openTab(): MainActivity {
        signIn()
        return start(MainActivity::class.java).get().also { it.tab(R.id.cashbox_fragment_nav) }
    }

    // The wait applies only to the cash boxes tab; the "Bank account" row comes from the server
    // data, so its presence means the balances have loaded.
    private fun MainActivity.tab(id: Int) {
        findViewById<View>(id).performClick()
        idle()
        if (id == R.id.cashbox_fragment_nav) waitUntil { "Bank account" in shown() }
    }

    private fun MainActivity.shown() = texts(findViewById(R.id.cashboxes_card_values_layout))

    // The icon's source resource tells the plain filter icon apart from the one shown while a
    // filter is in use.
    private fun MainActivity.filterIcon() = shadowOf(
        findViewById<Toolbar>(R.id.cashboxes_toolbar).menu.findItem(R.id.action_cashbox_filter).icon
    ).createdFromResId

    // Counts the API's requests to the cash boxes path, so one refresh can be shown to make
    // exactly one new call.
    private fun cashBoxRequestCount() = api.requests.count { it.requestUrl?.encodedPath == "/api/cashboxes" }

    @Test
    fun tabShowsBalancesCoinsRefreshAndErrors() {
        val main = openTab()
        // Row totals come from the unrounded sums, not from the shown whole numbers: Central shows
        // 1 250 and 38 400, which add to 39 650, yet its total is 39 651.
        assertEquals(
            listOf(
                "Total cash ₴", "127 231", "Total cashless ₴", "58 221", "Total sum ₴", "185 452",
                "Company cash boxes", "Cash box", "Sum ₴", "Safe", "125 000", "Bank account", "4 520", "Total", "129 521",
                "Central", "Cash box", "Sum ₴", "Central cash desk", "1 250", "Central card terminal", "38 400", "Total", "39 651",
                "Riverside", "Cash box", "Sum ₴", "Riverside cash desk", "980", "Riverside card terminal", "15 300", "Total", "16 280"
            ),
            main.shown()
        )

        // The coins preference is written directly. The tab is then left and reopened so that it
        // builds its rows again under the new setting.
        app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.prefs_appearance_show_coins), true).apply()
        main.tab(R.id.report_fragment_nav)
        main.tab(R.id.cashbox_fragment_nav)
        // Indexes 1, 3 and 5 are the three header totals in the order asserted above.
        assertEquals(listOf("127 231,40", "58 221,49", "185 452,89"), main.shown().slice(listOf(1, 3, 5)))
        assertTrue(main.shown().containsAll(listOf("125 000,45", "980,20", "16 280,20")))

        val countBefore = cashBoxRequestCount()
        pull(main.findViewById(R.id.cashboxes_swipe_refresh_layout))
        // Both conditions are needed: one new request, and a spinner that has stopped, so the
        // refresh has finished and not merely begun.
        waitUntil { cashBoxRequestCount() == countBefore + 1 && !main.findViewById<SwipeRefreshLayout>(R.id.cashboxes_swipe_refresh_layout).isRefreshing }

        // The API answers this path with a 500 until the key is removed. The finally block removes
        // it because the API is shared by every test in the class.
        api.failures["cashboxes"] = 500
        try {
            pull(main.findViewById(R.id.cashboxes_swipe_refresh_layout))
            waitUntil { "Server error" in texts(main.window.decorView) }
        } finally {
            api.failures.remove("cashboxes")
        }
        val snackText = main.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // The snackbar text's grandparent is the SnackbarLayout; TOP gravity means the error
        // appears at the top of the screen.
        assertEquals(Gravity.TOP, ((snackText.parent.parent as Snackbar.SnackbarLayout).layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun filterLeavesOneCashBoxOutAndHoldsAfterRestart() {
        val main = openTab()
        assertEquals(R.drawable.ic_filter, main.filterIcon())
        main.findViewById<Toolbar>(R.id.cashboxes_toolbar).menu.performIdentifierAction(R.id.action_cashbox_filter, 0)
        // The filter screen is built from the intent the main screen asked to start, since that
        // screen is not launched by itself here.
        val filter = start(CashBoxFilterActivity::class.java, nextStarted(main)).get()
        val list = filter.findViewById<LinearLayout>(R.id.cash_box_filter_list)
        (0 until list.childCount).map { list.getChildAt(it) }.single { "Safe" in texts(it) }.performClick()
        filter.findViewById<View>(R.id.cash_box_filter_done).performClick()
        idle()
        assertTrue(filter.isFinishing)

        // With Safe left out, cash is 127 231,40 − 125 000,45 = 2 230,95, shown as 2 230; the
        // total sum is 2 230,95 + 58 221,49 = 60 452,44, shown as 60 452.
        val expected = listOf("Total cash ₴", "2 230", "Total cashless ₴", "58 221", "Total sum ₴", "60 452",
            "Company cash boxes", "Cash box", "Sum ₴", "Bank account", "4 520", "Total", "4 520")
        assertEquals(expected, main.shown().take(13))
        assertFalse("Safe" in main.shown())
        assertEquals(R.drawable.ic_filter_used, main.filterIcon())

        // Running the application's setup again and refreshing the token stands for a restart; the
        // filter and its icon have to hold through it.
        app.onCreate()
        assertTrue(runBlocking { app.repository.refreshToken() })
        val restarted = start(MainActivity::class.java).get()
        restarted.tab(R.id.cashbox_fragment_nav)
        assertEquals(expected, restarted.shown().take(13))
        assertEquals(R.drawable.ic_filter_used, restarted.filterIcon())
    }

    @Test
    fun updateCashBoxesKeepsAChoiceAndLetsAFullOneFollowTheServer() {
        val filters = FilterRepository(FilterDataSource(app))
        // Idling the main looper lets the LiveData value change before it is read.
        fun load(vararg ids: Int) = filters.updateCashBoxes(ArrayList(ids.toList())).also { idle() }
        load(1, 2, 3)
        filters.setCashBoxFilterValues(hashSetOf())
        // An empty choice stays empty when the same ids load again.
        load(1, 2, 3)
        assertEquals(hashSetOf<Int>(), filters.getCashBoxFilterLiveData().value)
        filters.setCashBoxFilterValues(hashSetOf(1, 2))
        // A partial choice keeps out the newly arrived id 4.
        load(1, 2, 3, 4)
        assertEquals(hashSetOf(1, 2), filters.getCashBoxFilterLiveData().value)
        filters.setCashBoxFilterValues(hashSetOf(1, 2, 3, 4))
        // A choice that held every known id takes in the new id 5 as well.
        load(1, 2, 3, 4, 5)
        assertEquals(hashSetOf(1, 2, 3, 4, 5), filters.getCashBoxFilterLiveData().value)
    }
}
