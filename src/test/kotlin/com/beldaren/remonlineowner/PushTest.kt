/*
 * Checks two-factor pushes and the device token. With a session, NotificationService shows a push
 * dialog on the open screen and sends the answer to the test API; an answer that fails is reported
 * on its own screen only; without a session a system notification is posted. push builds a
 * RemoteMessage from a Bundle and hands it to a service set up by Robolectric. answer finds the
 * DialogFragment tagged push_dialog, checks its text and presses a button, and answered waits
 * until the API's last recorded answer equals the expected one.
 */
package com.beldaren.remonlineowner

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import apistub.TwoFactorAnswer
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.services.NotificationService
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import com.beldaren.remonlineowner.ui.settings.about.AboutActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Two-factor pushes and the device token. */
class PushTest : AppTest() {

    private fun service() = Robolectric.setupService(NotificationService::class.java)

    /**
     * The "gcm.n." keys are read by RemoteMessage as notification fields, so the body text becomes
     * the notification text when there is no session. An "is_enabled" of "true" or "false" asks to
     * turn two-factor on or off; when it is absent, the push asks to confirm an entrance.
     */
    private fun push(otp: String, enabled: String?) {
        val data = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Confirm the sign-in")
            putString("otp", otp)
            enabled?.let { putString("is_enabled", it) }
        }
        service().onMessageReceived(RemoteMessage(data))
        idle()
    }

    /** Answers the push dialog [screen] shows, after checking its text. */
    private fun answer(screen: AppCompatActivity, message: Int, button: Int) {
        val dialog = (screen.supportFragmentManager.findFragmentByTag("push_dialog") as DialogFragment).dialog!!
        assertTrue(app.getString(message) in texts(dialog.window!!.decorView))
        (dialog as AlertDialog).getButton(button).performClick()
        idle()
    }

    private fun answered(expected: TwoFactorAnswer) = waitUntil { api.twoFactorAnswers.lastOrNull() == expected }

    @Test
    fun signedInPushIsAnsweredOnTheOpenScreen() {
        signIn()
        val main = start(MainActivity::class.java)
        push("111111", "true")
        answer(main.get(), R.string.push_dialog_message_enable, AlertDialog.BUTTON_POSITIVE)
        // Accepting an enable request goes to two-factor/update with both flags true and the
        // push's code; refusing a disable request sends both flags false.
        answered(TwoFactorAnswer("two-factor/update", true, true, "111111"))
        push("222222", "false")
        answer(main.get(), R.string.push_dialog_message_disable, AlertDialog.BUTTON_NEGATIVE)
        answered(TwoFactorAnswer("two-factor/update", false, false, "222222"))

        // The main screen is paused and stopped so that About is the open screen and the dialog
        // appears there.
        main.pause().stop()
        val about = start(AboutActivity::class.java).get()
        push("333333", null)
        answer(about, R.string.push_dialog_message_entrance, AlertDialog.BUTTON_NEGATIVE)
        // An entrance answer goes to two-factor/confirm, with null for the flag such a push lacks.
        answered(TwoFactorAnswer("two-factor/confirm", false, null, "333333"))
    }

    /** An answer that can't reach the server is reported on its screen, not on the next one. */
    @Test
    fun unsentAnswerIsReportedOnce() {
        signIn()
        val noConnection = app.getString(R.string.label_no_conntection_server)
        api.failures["two-factor/update"] = 500
        try {
            val main = start(MainActivity::class.java).get()
            push("555555", "true")
            answer(main, R.string.push_dialog_message_enable, AlertDialog.BUTTON_POSITIVE)
            waitUntil { noConnection in texts(main.window.decorView) }
        } finally {
            api.failures.remove("two-factor/update")
        }
        // After the failure is lifted, a new About screen must not show the earlier error.
        assertFalse(noConnection in texts(start(AboutActivity::class.java).get().window.decorView))
    }

    @Test
    fun pushWithoutSessionPostsNotification() {
        // No sign-in has happened, so the push becomes the one posted notification and carries its
        // body.
        push("444444", null)
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertEquals(1, manager.allNotifications.size)
        assertEquals("Confirm the sign-in", shadowOf(manager.allNotifications[0]).contentText)
    }

    @Test
    fun deviceTokenRegisteredAtSignInAndDroppedAtLogout() {
        // A new token is stored at once, sent to the API at sign-in, and removed there when the
        // user logs out from the no-access screen.
        service().onNewToken("device-1")
        assertEquals("device-1", app.settingsDataSource.getDeviceToken())
        signIn()
        assertTrue("device-1" in api.deviceTokens)
        val noAccess = start(
            NoAccessActivity::class.java,
            Intent(app, NoAccessActivity::class.java).putExtra(NoAccessActivity.ACCESS_TYPE, AccessType.NO_LICENSE)
        ).get()
        noAccess.findViewById<View>(R.id.button_logout).performClick()
        waitUntil { api.deviceTokens.isEmpty() }
    }
}
