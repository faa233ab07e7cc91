/*
 * Lets the user choose the app language and relays push-confirmation prompts. At start, the radio
 * group is preselected from the view model's language. Choosing a different language than the
 * current resource locale sets the Lokalise locale, stores the code and a changed flag in shared
 * preferences, and recreates the screen. Push intents arrive through a receiver that is registered
 * between onStart and onStop, and through onNewIntent. Both paths go to processPushIntent, which
 * hands the OTP to the view model and may open a PushOfferDialog whose answers go back to the view
 * model.
 */
package com.beldaren.remonlineowner.ui.settings.language

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RadioGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.lokalise.sdk.Lokalise
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog

import timber.log.Timber

class LanguageActivity : BaseActivity() {

    /**
     * Assigned in onCreate, which runs before onStart registers the receiver, so processPushIntent
     * can use it.
     */
    private lateinit var languageViewModel: LanguageViewModel
    private lateinit var radioGroup: RadioGroup
    /**
     * One instance lives as long as the activity, so the object registered in onStart is the same
     * one unregistered in onStop.
     */
    private val pushReceiver: PushBroadcastReceiver = PushBroadcastReceiver()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        setStatusBar()
        val toolbar: Toolbar = findViewById(R.id.language_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // SRC_ATOP fills the up arrow's own shape with blue_primary, leaving transparent pixels
        // untouched.
        toolbar.navigationIcon?.setColorFilter(resources.getColor(R.color.blue_primary), PorterDuff.Mode.SRC_ATOP)
        // An activity-scoped provider returns the same view model after the recreate() calls
        // below, because recreation is treated like a configuration change.
        languageViewModel = ViewModelProvider(this, viewModelFactory)
                .get(LanguageViewModel::class.java)
        // The observation is bound to this activity's lifecycle, so the observer only gets updates
        // while the screen is started and is removed when it is destroyed.
        languageViewModel.getPushListener().observe(this, PushResultListener())
        radioGroup = findViewById(R.id.language_radio_group)
        // Unknown languages fall back to Russian
        when (languageViewModel.lang) {
            "en" -> radioGroup.check(R.id.language_radio_button_en)
            "uk" -> radioGroup.check(R.id.language_radio_button_ukr)
            "pl" -> radioGroup.check(R.id.language_radio_button_pl)
            "tr" -> radioGroup.check(R.id.language_radio_button_tr)
            else -> radioGroup.check(R.id.language_radio_button_rus)
        }
        // The listener is attached after the preselection above, so that programmatic check() does
        // not fire it and trigger a locale change on every launch.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.language_radio_button_rus -> {
                    Timber.d("Language RU")
                    // Each branch compares against the locale the resources actually use, not the
                    // stored preference. For example, tapping Russian while resources are already
                    // "ru" writes nothing and does not recreate.
                    val locale = resources.configuration.locale
                    val lang = locale.language
                    Timber.d("Current locale: $lang")
                    Timber.d("Prefs locale: ${getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                            .getString(resources.getString(R.string.prefs_locale), "en")}")
                    if (lang != "ru") {
                        Lokalise.setLocale("ru")
                        // The locale code and the changed flag are committed by two separate
                        // editors, each applied asynchronously.
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putString(resources.getString(R.string.prefs_locale), "ru")
                                .apply()
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(resources.getString(R.string.prefs_locale_changed), true)
                                .apply()
                        // Restarts the activity so onCreate runs again and the layout is inflated
                        // under the new locale; the radio group is then preselected from the view
                        // model's language.
                        recreate()
                    }
                }
                R.id.language_radio_button_pl -> {
                    Timber.d("Language PL")
                    val locale = resources.configuration.locale
                    val lang = locale.language
                    Timber.d("Current locale: $lang")
                    Timber.d("Prefs locale: ${getSharedPreferences(
                            getString(R.string.prefs_name), Context.MODE_PRIVATE)
                            .getString(resources.getString(R.string.prefs_locale), "en")}")
                    if (lang != "pl") {
                        Lokalise.setLocale("pl")
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putString(resources.getString(R.string.prefs_locale), "pl")
                                .apply()
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(resources.getString(R.string.prefs_locale_changed), true)
                                .apply()
                        recreate()
                    }
                }
                R.id.language_radio_button_ukr -> {
                    Timber.d("Language UA")
                    val locale = resources.configuration.locale
                    val lang = locale.language
                    Timber.d("Current locale: $lang")
                    Timber.d("Prefs locale: ${getSharedPreferences(
                            getString(R.string.prefs_name), Context.MODE_PRIVATE)
                            .getString(resources.getString(R.string.prefs_locale), "en")}")
                    if (lang != "uk") {
                        Lokalise.setLocale("uk")
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putString(resources.getString(R.string.prefs_locale), "uk")
                                .apply()
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(resources.getString(R.string.prefs_locale_changed), true)
                                .apply()
                        recreate()
                    }
                }
                R.id.language_radio_button_tr -> {
                    Timber.d("Language TR")
                    val locale = resources.configuration.locale
                    val lang = locale.language
                    Timber.d("Current locale: $lang")
                    Timber.d("Prefs locale: ${getSharedPreferences(
                            getString(R.string.prefs_name), Context.MODE_PRIVATE)
                            .getString(resources.getString(R.string.prefs_locale), "en")}")
                    if (lang != "tr") {
                        Lokalise.setLocale("tr")
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putString(resources.getString(R.string.prefs_locale), "tr")
                                .apply()
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(resources.getString(R.string.prefs_locale_changed), true)
                                .apply()
                        recreate()
                    }
                }
                R.id.language_radio_button_en -> {
                    Timber.d("Language EN")
                    val locale = resources.configuration.locale
                    val lang = locale.language
                    Timber.d("Current locale: $lang")
                    Timber.d("Prefs locale: ${getSharedPreferences(
                            getString(R.string.prefs_name), Context.MODE_PRIVATE)
                            .getString(resources.getString(R.string.prefs_locale), "en")}")
                    if (lang != "en") {
                        Lokalise.setLocale("en")
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putString(resources.getString(R.string.prefs_locale), "en")
                                .apply()
                        getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(resources.getString(R.string.prefs_locale_changed), true)
                                .apply()
                        recreate()
                    }
                }
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // Only broadcasts with this action reach the receiver, and RECEIVER_NOT_EXPORTED keeps it
        // from being reachable by other apps.
        val filter = IntentFilter("com.beldaren.PUSH_ACTION")
        ContextCompat.registerReceiver(this, pushReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStop() {
        super.onStop()
        // This pairs with the registration in onStart, so each start/stop cycle registers the
        // receiver exactly once and no broadcasts are handled while the screen is hidden.
        unregisterReceiver(pushReceiver)
    }

    /**
     * The toolbar's up arrow behaves like the back button; returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * This runs when an intent is delivered to this existing instance, so pushes that arrive this
     * way take the same path as broadcasts.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    /**
     * The method does two independent steps. Storing the OTP happens only when the intent carries
     * one. The dialog check runs on every call, even with a null intent, and depends only on the
     * view model's pushNeeded.
     */
    private fun processPushIntent(intent: Intent?) {
        Timber.d("Got intent: ${intent?.getStringExtra("otp")} --- ")
        if (intent != null && intent.getStringExtra("otp") != null) {
            // isEnabled becomes null when the extra is absent or not a string. It becomes true for
            // "true" in any letter case, and false for any other text, such as "yes" or "1".
            val isEnabled: Boolean? = if (intent.hasExtra("is_enabled")) {
                intent.getStringExtra("is_enabled")?.toBoolean()
            } else {
                null
            }
            // The non-null check just above is what allows the extra to be cast straight to
            // String.
            languageViewModel.setOTP(intent.getStringExtra("otp") as String, isEnabled)
        }
        if (languageViewModel.pushNeeded) {
            val listener = PushListener()
            // checkPush() is evaluated when the dialog is built, so the dialog receives the view
            // model's value at that moment.
            val pDialog = PushOfferDialog(listener, languageViewModel.checkPush())
            pDialog.show(supportFragmentManager, "push_dialog")
            // cancelAll clears every notification this app has posted, not only the one tied to
            // this push.
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.cancelAll()
        }
    }

    /**
     * The receiver is inner so it can reach the activity's processPushIntent; it ignores the
     * context argument.
     */
    inner class PushBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            processPushIntent(intent)
        }

    }

    /**
     * Positive and negative answers are sent through sendPushResult as true and false, and any
     * dismissal calls clearPush. Which of these fire together depends on PushOfferDialog.
     */
    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            languageViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            languageViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            languageViewModel.clearPush()
        }
    }

    /**
     * Only a true value shows the error snackbar; false and null leave the screen unchanged.
     */
    inner class PushResultListener : Observer<Boolean> {
        override fun onChanged(result: Boolean?) {
            if (result != null && result) {
                val snack = Snackbar.make(findViewById(R.id.language_frame),
                        getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG)
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))
                val view = snack.view
                // The cast needs the snackbar view's parent to supply FrameLayout params; with
                // other params it throws ClassCastException. Setting gravity to TOP moves the bar
                // from the bottom edge to the top.
                val params = view.layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.TOP
                view.layoutParams = params
                snack.show()
            }
        }

    }

}
