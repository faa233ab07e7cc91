/*
 * Covers session upkeep against the fake API: the no-access screen's paid-till text and logout,
 * the Authorization header, and refreshing the access token after a 401. Tests that expire tokens
 * call app.repository.checkVersion directly and read api.requests to see the order of calls.
 */
package com.beldaren.remonlineowner

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The no-access screen and session upkeep. */
class SessionTest : AppTest() {

    private val settings get() = app.settingsDataSource

    @Test
    fun noAccessShowsThePaidTillDateAndLogsOut() {
        app.settingsDataSource.setDeviceToken("device-1")
        signIn()
        // The expected text uses paidTill moved on one year and formatted in UTC.
        val paidTill = Calendar.getInstance().apply {
            timeInMillis = app.repository.getConfig()!!.company.license!!.paidTill!!
            add(Calendar.YEAR, 1)
        }
        val intent = Intent(app, NoAccessActivity::class.java).putExtra(NoAccessActivity.ACCESS_TYPE, AccessType.NO_LICENSE)
        val activity = start(NoAccessActivity::class.java, intent).get()

        assertEquals(app.getString(R.string.label_no_license_title), activity.findViewById<TextView>(R.id.title_tv).text)
        val date = SimpleDateFormat("dd.MM.yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(paidTill.time)
        assertTrue(activity.findViewById<TextView>(R.id.sub_title_tv).text.contains(date))
        // The device token is registered by sign-in, and logout must remove it.
        assertTrue("device-1" in api.deviceTokens)

        // Logout opens LoginActivity and clears the authentication, the refresh token, the config
        // and the filters preferences.
        activity.findViewById<FrameLayout>(R.id.button_logout).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted(activity).component?.className)
        assertFalse(settings.isAuthenticated())
        assertEquals("", settings.getRefreshToken())
        assertNull(app.repository.getConfig())
        assertTrue(app.getSharedPreferences("filters", Context.MODE_PRIVATE).all.isEmpty())
        assertFalse("device-1" in api.deviceTokens)
    }

    @Test
    fun callsCarryTheTokenAndRefreshItOnceOn401() {
        signIn()
        val login = api.requests.last { it.path!!.endsWith("auth/login") }
        // Login goes without an Authorization header, and later calls carry the bearer access
        // token.
        assertNull(login.getHeader("Authorization"))
        val oldToken = settings.getAccessToken()
        assertEquals("Bearer $oldToken", api.requests.last().getHeader("Authorization"))

        api.expireAccessTokens()
        api.requests.clear()
        // After an expired token, a single call runs version, then refresh, then version again
        // with the new token.
        assertTrue(runBlocking { app.repository.checkVersion() } is Success)
        assertEquals(
            listOf("/api/version", "/api/auth/refresh", "/api/version"),
            api.requests.map { it.path }
        )
        val newToken = settings.getAccessToken()
        assertFalse(newToken == oldToken)
        assertEquals("Bearer $newToken", api.requests.last().getHeader("Authorization"))
    }

    @Test
    fun twoCallsFailingTogetherShareOneRefresh() {
        signIn()
        api.expireAccessTokens()
        api.requests.clear()
        // The 300 ms delay holds the first refresh open while the second call also gets a 401, so
        // the two must share it. finally clears the delay for later tests.
        api.refreshDelayMs = 300
        val results = try {
            runBlocking { List(2) { async(Dispatchers.IO) { app.repository.checkVersion() } }.awaitAll() }
        } finally {
            api.refreshDelayMs = 0
        }
        assertTrue(results.all { it is Success })
        assertEquals(1, api.requests.count { it.path == "/api/auth/refresh" })
        // A shared refresh that succeeds starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun refusedRefreshOpensLogin() {
        signIn()
        // With both tokens expired the refresh is refused: the call fails with 401 and
        // LoginActivity is started from the app context.
        api.expireAllTokens()
        val result = runBlocking { app.repository.checkVersion() }
        assertEquals(401, (result as Failure).code)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
