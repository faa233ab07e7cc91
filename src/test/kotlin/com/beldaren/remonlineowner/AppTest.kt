package com.beldaren.remonlineowner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiStandIn
import com.beldaren.remonlineowner.model.common.Success
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the real application against a fresh API stand-in per test class; tests wait for the
 * app's background calls with [waitUntil].
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var api: ApiStandIn

        /** Before the application is created, which reads the setting. */
        @BeforeClass
        @JvmStatic
        fun startApi() {
            api = ApiStandIn()
            System.setProperty(RemOnlineDirectorApplication.API_URL_SETTING, api.start())
        }

        @AfterClass
        @JvmStatic
        fun stopApi() = api.shutdown()

        const val OWNER = "owner@example.com"
        const val OWNER_PASSWORD = "owner-pass"
    }

    val app get() = RuntimeEnvironment.getApplication() as RemOnlineDirectorApplication

    /** Material's snackbar queue is process-wide: one left by an earlier test would hold back this one's. */
    @Before
    fun forgetSnackbars() {
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    fun signIn(login: String = OWNER, password: String = OWNER_PASSWORD) =
        assertTrue(runBlocking { app.repository.signIn(login, password) } is Success)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, for up to 10 s. */
    fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        idle()
        assertTrue("condition not met in time", condition())
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { idle() }

    /** The next activity [activity] started, waiting for it. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /** Every visible text under [view]. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
