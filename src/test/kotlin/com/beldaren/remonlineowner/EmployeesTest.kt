/*
 * Checks the employees tab: row contents, the call button's permission request and number format,
 * the bottom sheet for an employee with several numbers, the SMS chooser, the list kept when the
 * server fails, and the display settings that hide row fields. The tall screen qualifier lets the
 * RecyclerView lay out all four rows, because row searches only laid-out children and employeesTab
 * waits for exactly four of them. tap clicks a child view and idles, so its effects are in place
 * before the next check.
 */
package com.beldaren.remonlineowner

import android.Manifest.permission.CALL_PHONE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The employees tab and its display settings (a screen tall enough for all four rows). */
@Config(qualifiers = "h1000dp")
class EmployeesTest : AppTest() {

    private fun employeesTab(): MainActivity = start(MainActivity::class.java).get().also {
        it.findViewById<View>(R.id.employees_fragment_nav).performClick()
        waitUntil { it.findViewById<RecyclerView>(R.id.employees_recycler)?.childCount == 4 }
    }

    /**
     * single fails if the name is missing or appears twice.
     */
    private fun row(main: MainActivity, name: String): View {
        val list = main.findViewById<RecyclerView>(R.id.employees_recycler)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.item_employee_name).text == name }
    }

    private fun View.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }

    @Test
    fun listCallsSmsAndOfflineList() {
        signIn()
        val main = employeesTab()
        val taras = row(main, "Taras Shevchuk")
        // The expected entrance is built from today's date, so the check holds on any day; the row
        // shows it as dd.MM.yyyy with the time.
        val yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        assertTrue(texts(taras).containsAll(listOf("Engineer", "$yesterday 08:55", "10.0.0.8")))

        // The first call tap asks for CALL_PHONE. The test grants it and replays the result into
        // the activity, after which the dial intent with the formatted number starts.
        taras.tap(R.id.item_employee_call_button)
        val asked = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(CALL_PHONE), asked.requestedPermissions)
        shadowOf(app).grantPermissions(CALL_PHONE)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals("tel:+38 (093) 987-65-43", nextStarted(main).dataString)

        // Andrii's number is stored without the country code.
        row(main, "Andrii Melnyk").tap(R.id.item_employee_call_button)
        // The permission is already granted here, so the tap starts the call at once and the
        // country code appears in the number.
        assertEquals("tel:+38 (050) 555-00-11", nextStarted(main).dataString)

        // An employee with two numbers opens the expanded bottom sheet listing both, instead of
        // calling.
        row(main, "Olena Kovalenko").tap(R.id.item_employee_call_button)
        val sheet = main.findViewById<View>(R.id.phone_bottom_sheet)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).state)
        assertEquals(listOf("+38 (067) 111-22-33", "+38 (044) 234-56-78"), texts(sheet))

        // The SMS goes through a chooser. Its inner intent uses the sms: scheme with digits only,
        // so +38 (093) 987-65-43 becomes 380939876543.
        taras.tap(R.id.item_employee_sms_button)
        val chooser = nextStarted(main)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("sms:380939876543", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.dataString)

        // Both employee paths fail after the restart, yet the earlier row is still shown and the
        // error appears too. The finally block clears the failures for later tests in the class.
        api.failures["employees"] = 500
        api.failures["employees/entrances"] = 500
        try {
            app.onCreate()
            runBlocking { app.repository.refreshToken() }
            val again = employeesTab()
            assertTrue(texts(row(again, "Taras Shevchuk")).containsAll(listOf("$yesterday 08:55", "10.0.0.8")))
            waitUntil { "Server error" in texts(again.window.decorView) }
        } finally {
            api.failures.clear()
        }
    }

    @Test
    fun hiddenFieldsFollowAtOnceAndStay() {
        signIn()
        val main = employeesTab()
        // Reaches the employees settings through the settings tab, then switches off the IP field
        // and the call button.
        main.findViewById<View>(R.id.settings_fragment_nav).performClick()
        idle()
        main.findViewById<View>(R.id.settings_employees_frame).performClick()
        val intent = nextStarted(main)
        assertEquals(EmployeesSettingsActivity::class.java.name, intent.component?.className)
        val settings = start(EmployeesSettingsActivity::class.java, intent).get()
        settings.window.decorView.tap(R.id.settings_frame_ip)
        settings.window.decorView.tap(R.id.settings_frame_call_button)
        settings.finish()

        // When the tab is shown again the hidden fields are gone at once, and the SMS button, left
        // on, stays visible.
        main.findViewById<View>(R.id.employees_fragment_nav).performClick()
        waitUntil { main.findViewById<RecyclerView>(R.id.employees_recycler)?.childCount == 4 }
        val taras = row(main, "Taras Shevchuk")
        assertEquals(View.GONE, taras.findViewById<View>(R.id.item_employee_ip_frame).visibility)
        assertEquals(View.GONE, taras.findViewById<View>(R.id.item_employee_call_button).visibility)
        assertEquals(View.VISIBLE, taras.findViewById<View>(R.id.item_employee_sms_button).visibility)

        // The settings screen opened again shows the IP switch off, and a new main screen still
        // hides the IP field.
        val reopened = start(EmployeesSettingsActivity::class.java, intent).get()
        assertEquals(false, reopened.findViewById<android.widget.CompoundButton>(R.id.settings_switch_ip).isChecked)
        val restarted = employeesTab()
        assertEquals(View.GONE, row(restarted, "Taras Shevchuk").findViewById<View>(R.id.item_employee_ip_frame).visibility)
    }
}
