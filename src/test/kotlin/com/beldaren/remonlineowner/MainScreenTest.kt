/*
 * Checks the main screen's tab navigation, that the chosen tab survives recreation, and how the
 * version check's result is shown. dialogWith searches the dialogs Robolectric has seen for one
 * still showing the given text. startMain waits until MainViewModel's version check LiveData holds
 * a value, then idles once more so the screen can react to it. The version test changes the API's
 * version data and restores it in a finally block, because that data is shared by the class's
 * tests.
 */
package com.beldaren.remonlineowner

import android.app.Dialog
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.MainViewModel
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesFragment
import com.beldaren.remonlineowner.ui.employees.EmployeesFragment
import com.beldaren.remonlineowner.ui.rates.RatesFragment
import com.beldaren.remonlineowner.ui.report.ReportFragment
import com.beldaren.remonlineowner.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen's tabs and the version check. */
class MainScreenTest : AppTest() {

    /**
     * Returns null when no showing dialog has the text, which the assertNull checks rely on.
     */
    private fun dialogWith(text: Int): Dialog? = ShadowDialog.getShownDialogs()
        .find { it.isShowing && app.getString(text) in texts(it.window!!.decorView) }

    /** Starts MainActivity and waits until it has its version check's answer. */
    private fun startMain(): MainActivity = start(MainActivity::class.java).get().also {
        // ViewModelProvider on the activity returns the same MainViewModel the activity uses, so
        // this sees its result.
        waitUntil { ViewModelProvider(it)[MainViewModel::class.java].getCheckVersionResult().value != null }
        idle()
    }

    @Test
    fun tabsShowTheirFragmentsAndTheChosenOneSurvivesRecreation() {
        signIn()
        val controller = start(MainActivity::class.java)
        fun shown() = controller.get().supportFragmentManager.findFragmentById(R.id.main_nav_host_fragment)
        assertTrue(shown() is ReportFragment)
        // Each tab is clicked in turn and the navigation host must then show that tab's fragment.
        mapOf(
            R.id.cashbox_fragment_nav to CashBoxesFragment::class.java,
            R.id.rates_fragment_nav to RatesFragment::class.java,
            R.id.employees_fragment_nav to EmployeesFragment::class.java,
            R.id.report_fragment_nav to ReportFragment::class.java,
            R.id.settings_fragment_nav to SettingsFragment::class.java
        ).forEach { (tab, fragment) ->
            controller.get().findViewById<View>(tab).performClick()
            idle()
            assertEquals(fragment, shown()!!.javaClass)
        }
        // Rates is chosen before recreation so the restored tab is not the default report tab.
        controller.get().findViewById<View>(R.id.rates_fragment_nav).performClick()
        idle()
        controller.recreate()
        idle()
        assertEquals(RatesFragment::class.java, shown()!!.javaClass)
    }

    @Test
    fun newerVersionOfferedOnceAndUnsupportedOneForced() {
        val versions = api.data.version
        val (newest, lowest) = versions.newest to versions.lowest
        try {
            signIn()
            // With a newer version on offer, a dismissible offer appears. Its neutral button
            // closes it, and the next start does not offer the same version again.
            versions.newest = "1.9.0"
            startMain()
            val offer = dialogWith(R.string.label_new_version_title)
            assertNotNull(offer)
            (offer as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            idle()
            startMain()
            assertNull(dialogWith(R.string.label_new_version_title))

            // A lowest supported version above the app's own brings the forced dialog, which
            // cannot be cancelled and stays open after back is pressed.
            versions.lowest = "1.9.0"
            startMain()
            val forced = dialogWith(R.string.label_update_force_title)!!
            assertFalse(shadowOf(forced).isCancelable)
            forced.onBackPressed()
            assertTrue(forced.isShowing)
        } finally {
            versions.newest = newest
            versions.lowest = lowest
        }
    }

    /** Only a 409 forces the update; another failure is shown and forces nothing. */
    @Test
    fun otherVersionCheckFailureIsShownOnly() {
        signIn()
        api.failures["version"] = 500
        try {
            // A 500 from the version check shows the server error only.
            val main = startMain()
            waitUntil { "Server error" in texts(main.window.decorView) }
            assertNull(dialogWith(R.string.label_update_force_title))
            // No forced update flag is stored after this failure.
            assertFalse(app.settingsDataSource.checkForceUpdate())
        } finally {
            api.failures.remove("version")
        }
    }
}
