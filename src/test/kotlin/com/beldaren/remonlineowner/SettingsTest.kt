/*
 * Robolectric tests of the settings tab of MainActivity and of the language and about screens it
 * opens, built on AppTest's helpers. Each test signs in, opens the tab through settingsTab, then
 * drives it by clicks and checks three things: the texts on screen, the shared preferences and the
 * intents the activity starts. tap pairs a click with the intent it caused, and the next screen is
 * then launched by hand from that intent through start. The locale tests read and write
 * "rem_locale" in the preferences file named by R.string.prefs_name, the same file the screens are
 * expected to write.
 */
package com.beldaren.remonlineowner

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.settings.about.AboutActivity
import com.beldaren.remonlineowner.ui.settings.language.LanguageActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The settings tab, the language and the about screen. */
class SettingsTest : AppTest() {

    /**
     * This is a getter, not a stored value, so each read fetches the preferences from app at that
     * moment.
     */
    private val prefs get() = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE)

    /**
     * Starts MainActivity and clicks the settings entry of its navigation. It then calls idle()
     * before returning the controller, and callers rely on that when they look up settings views
     * right away.
     */
    private fun settingsTab(): ActivityController<MainActivity> = start(MainActivity::class.java).also {
        it.get().findViewById<View>(R.id.settings_fragment_nav).performClick()
        idle()
    }

    /**
     * Clicks the view with this id and returns the next intent this activity started. A test can
     * check where the click leads and start that screen itself.
     */
    private fun MainActivity.tap(id: Int): Intent {
        findViewById<View>(id).performClick()
        return nextStarted(this)
    }

    /**
     * Walks the settings tab through one session: profile texts and avatar, the show-coins toggle,
     * the support and error actions, and logout. It then signs in a second account whose phone row
     * must be hidden.
     */
    @Test
    fun profileCoinsSupportAndLogout() {
        signIn()
        val main = settingsTab().get()
        assertTrue(texts(main.window.decorView).containsAll(listOf("Maria Ivanenko", OWNER, "+38 (050) 123-45-67")))
        val avatar = main.findViewById<ImageView>(R.id.profile_user_avatar)
        // The avatar's drawable may only arrive after the tab is shown, so the test polls instead
        // of checking once.
        waitUntil { avatar.drawable != null }

        val coins = main.findViewById<CompoundButton>(R.id.appearance_switch_show_coins)
        val coinsKey = app.getString(R.string.prefs_appearance_show_coins)
        main.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        // Clicking the frame, not the switch itself, must flip the switch. Because getBoolean
        // defaults to false here, a missing key fails this check, so the click must have written
        // true.
        assertTrue(coins.isChecked && prefs.getBoolean(coinsKey, false))
        main.findViewById<View>(R.id.appearance_frame_show_coins).performClick()
        // The default is now true, so removing the key would fail this check. The second click
        // must store false.
        assertFalse(coins.isChecked || prefs.getBoolean(coinsKey, true))

        main.findViewById<View>(R.id.settings_button_support).performClick()
        // The support click is not checked. The error frame must log an error whose tag starts
        // with SettingsFragment; the test polls ShadowLog because the log may come after the click
        // returns.
        main.findViewById<View>(R.id.settings_error_frame).performClick()
        waitUntil { ShadowLog.getLogs().any { it.type == Log.ERROR && it.tag.startsWith("SettingsFragment") } }

        // Logout must start LoginActivity, finish MainActivity and leave settingsDataSource
        // unauthenticated.
        assertEquals(LoginActivity::class.java.name, main.tap(R.id.settings_button_logout).component?.className)
        assertTrue(main.isFinishing)
        assertFalse(app.settingsDataSource.isAuthenticated())

        // A second account, with its credentials passed explicitly, shows its own name, and its
        // phone row must be GONE.
        signIn("manager@example.com", "manager-pass")
        val manager = settingsTab().get()
        assertTrue(texts(manager.window.decorView).contains("Dmytro Koval"))
        assertEquals(View.GONE, manager.findViewById<View>(R.id.profile_user_phone).visibility)
    }

    /**
     * Under the ru-RU qualifier the date text and the language screen start in Russian. English is
     * then picked, and the stopped main screen must show English once it is restarted.
     */
    @Test
    @Config(qualifiers = "ru-rRU")
    fun englishChosenFromRussian() {
        signIn()
        val main = settingsTab()
        val november = 1_700_000_000_000L
        // Under ru-RU, toDate with the application context must give the Russian name of the month
        // this instant falls in.
        assertTrue(november.toDate(context = app).contains("ноября"))
        val intent = main.get().tap(R.id.settings_language_frame)
        // Paused and stopped but not destroyed, so the same controller can be restarted after the
        // language change.
        main.pause().stop()

        val language = start(LanguageActivity::class.java, intent)
        assertTrue(texts(language.get().window.decorView).contains("Язык"))
        language.get().findViewById<View>(R.id.language_radio_button_en).performClick()
        idle()
        // Picking English stores "en" under "rem_locale", and the language screen must relabel
        // itself in English without the test recreating it.
        assertEquals("en", prefs.getString("rem_locale", null))
        assertTrue(texts(language.get().window.decorView).contains("Language"))
        language.pause().stop().destroy()

        // restart() and resume() bring back the same MainActivity instance. Its English texts can
        // only come from the app reapplying the locale on this path; the assertion passes the
        // texts found as its message.
        main.restart().resume()
        idle()
        val shown = texts(main.get().window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Language", "English", "Log out")))
        // With the activity as context, toDate now gives the English month name, so the activity's
        // context carries the new locale.
        assertTrue(november.toDate(context = main.get()).contains("November"))
    }

    @Test
    fun aboutFromSettings() {
        signIn()
        // The about frame must start AboutActivity, and the test then starts that screen from the
        // very same intent.
        val intent = settingsTab().get().tap(R.id.settings_about_frame)
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        val about = start(AboutActivity::class.java, intent).get()
        assertTrue(texts(about.window.decorView).contains("Version 1.8.5"))
        about.findViewById<View>(R.id.about_email_frame).performClick()
        val mail = nextStarted(about)
        // The e-mail row must start ACTION_SENDTO with a mailto URI; the pair checks scheme and
        // address in one assertion.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto" to "support@example.com", mail.data?.scheme to mail.data?.schemeSpecificPart)
    }

    /**
     * With no stored choice, getLocale maps an unsupported system locale (de-DE here) to ru-RU and
     * keeps a supported one (pl-PL). A stored "rem_locale" wins over either.
     */
    @Test
    fun localeFallsBackToSupportedSystemOrRussian() {
        RuntimeEnvironment.setQualifiers("de-rDE")
        assertEquals(Locale("ru", "RU"), app.getLocale())
        RuntimeEnvironment.setQualifiers("pl-rPL")
        assertEquals(Locale("pl", "PL"), app.getLocale())
        // The stored tag "tr" has no country, yet getLocale must return tr-TR, so the country is
        // filled in from the language.
        prefs.edit().putString("rem_locale", "tr").commit()
        assertEquals(Locale("tr", "TR"), app.getLocale())
    }
}
