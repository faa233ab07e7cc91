/*
 * Checks where SplashActivity sends the user: to LoginActivity without a session, to
 * NoAccessActivity with NO_LICENSE for a stored session, and nowhere if it is finished before a
 * slowed token refresh answers.
 */
package com.beldaren.remonlineowner

import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.ui.SplashActivity
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher routes by the stored session and the licence. */
class StartTest : AppTest() {

    @Test
    fun noSessionOpensLogin() {
        val splash = start(SplashActivity::class.java).get()
        assertEquals(LoginActivity::class.java.name, nextStarted(splash).component?.className)
    }

    @Test
    fun storedSessionMeetsTheExpiredLicence() {
        signIn()
        val splash = start(SplashActivity::class.java).get()
        val next = nextStarted(splash)
        assertEquals(NoAccessActivity::class.java.name, next.component?.className)
        assertEquals(AccessType.NO_LICENSE, next.getSerializableExtra(NoAccessActivity.ACCESS_TYPE))
    }

    @Test
    fun splashLeftDuringTheRefreshOpensNothing() {
        signIn()
        // Refresh answers are delayed 1000 ms and the test sleeps 1500 ms after destroy. The
        // answer therefore lands after the activity is gone, and any start it caused would be
        // recorded. The delay is reset in finally so it does not carry over if api outlives this
        // test.
        api.refreshDelayMs = 1000
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).create()
            splash.get().finish()
            splash.destroy()
            Thread.sleep(1500)
            idle()
            assertNull(shadowOf(splash.get()).nextStartedActivity)
        } finally {
            api.refreshDelayMs = 0
        }
    }
}
