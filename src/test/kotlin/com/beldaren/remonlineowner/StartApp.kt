/*
 * A single Robolectric run. The companion starts the API once and publishes its URL under the
 * application's own property key before the application exists. start() may first sign in through
 * the repository, then launches SplashActivity and keeps following each activity started. After
 * the loop it prints the visible texts of the screen reached and renders that window with native
 * graphics into a PNG. The server is shut down in finally, even when a step throws.
 */
package com.beldaren.remonlineowner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apistub.ApiStandIn
import com.beldaren.remonlineowner.ui.SplashActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches SplashActivity against the API stand-in, follows the
 * screens it opens, prints the texts of the one it reaches and saves its picture to
 * target/start-screen.png. -Dstart.login/-Dstart.password sign in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        private val api = ApiStandIn()

        /** Before the application is created, which reads the setting. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            System.setProperty(RemOnlineDirectorApplication.API_URL_SETTING, api.start())
        }
    }

    @Test
    fun start() {
        try {
            val app = RuntimeEnvironment.getApplication() as RemOnlineDirectorApplication
            System.getProperty("start.login")?.let {
                // The result is printed, not checked, so a failed sign-in still goes on to the
                // splash.
                println("Sign in: " + runBlocking { app.repository.signIn(it, System.getProperty("start.password", "")) })
            }
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // There is no early exit: the loop always runs 100 rounds. Each round drains the main
            // looper, and when nothing new was started it sleeps 50 ms, so a run with no
            // transitions waits about 5 s.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(activity).peekNextStartedActivity()
                // Intents without a component, that is implicit ones, are not followed.
                if (next != null && next.component != null) {
                    // Pops the intent just peeked, so the same intent is not followed again next
                    // round.
                    shadowOf(activity).nextStartedActivity
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(next.component!!.className) as Class<Activity>
                    activity = Robolectric.buildActivity(type, next).setup().get()
                } else Thread.sleep(50)
            }
            val root = activity.window.decorView
            println("Screen: ${activity.javaClass.simpleName}")
            printTexts(root)
            // coerceAtLeast(1) avoids the exception createBitmap throws for a zero width or height
            // when the window was never laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target folder must already
            // exist or opening the stream fails.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/start-screen.png")
        } finally {
            api.shutdown()
        }
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with its whole subtree. Non-blank TextView
        // texts are printed indented, in depth-first order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
