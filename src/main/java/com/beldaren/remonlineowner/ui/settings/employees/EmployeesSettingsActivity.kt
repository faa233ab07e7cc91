/*
 * An Android screen that shows employee display options as switches stored in SharedPreferences,
 * and handles incoming push intents that carry a one-time code. onCreate copies the saved values
 * into six switches. The name/surname and role switches are locked, while the other four flip when
 * their row is tapped, through SettingListener. Push intents arrive either through onNewIntent or
 * through a broadcast receiver that is registered only between onStart and onStop, and both paths
 * go to processPushIntent. That method passes the code to the view model and may show
 * PushOfferDialog, whose answers go back to the view model. A true value from the view model's
 * pushListener shows an error snackbar at the top of the screen.
 */
package com.beldaren.remonlineowner.ui.settings.employees

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog

import timber.log.Timber

class EmployeesSettingsActivity : BaseActivity() {

    private lateinit var nameSurnameSwitch: SwitchCompat
    private lateinit var roleSwitch: SwitchCompat
    private lateinit var entranceSwitch: SwitchCompat
    private lateinit var ipSwitch: SwitchCompat
    private lateinit var callButtonSwitch: SwitchCompat
    private lateinit var smsButtonSwitch: SwitchCompat

    private lateinit var frameNameSurname: RelativeLayout
    private lateinit var frameRole: RelativeLayout
    private lateinit var frameEntrance: RelativeLayout
    private lateinit var frameIP: RelativeLayout
    private lateinit var frameCallButton: RelativeLayout
    private lateinit var frameSMSButton: RelativeLayout

    /**
     * Assigned in onCreate. Reads fall back through the elvis operator and writes are chained with
     * ?., so if this is null no preference is written.
     */
    private var prefs: SharedPreferences? = null

    private lateinit var employeesSettingsViewModel: EmployeesSettingsViewModel

    /**
     * One receiver instance is reused across every start/stop cycle, so each registration in
     * onStart must be matched by the unregistration in onStop.
     */
    private val pushReceiver = PushBroadcastReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_employees_settings)

        setStatusBar()

        val toolbar: Toolbar = findViewById(R.id.employees_settings_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // SRC_ATOP keeps the icon's shape but paints its visible pixels in the primary blue.
        toolbar.navigationIcon?.setColorFilter(
            resources.getColor(R.color.blue_primary),
            PorterDuff.Mode.SRC_ATOP
        )

        employeesSettingsViewModel =
            ViewModelProvider(this, viewModelFactory).get(EmployeesSettingsViewModel::class.java)

        // Observing with the activity as lifecycle owner means results are delivered only while
        // the screen is at least started.
        employeesSettingsViewModel.pushListener.observe(this, PushResultListener());

        prefs = getSharedPreferences(getString((R.string.prefs_name)), Context.MODE_PRIVATE)

        // A single listener instance serves all four toggleable rows and tells them apart by view
        // id.
        val settingsListener = SettingListener()

        nameSurnameSwitch = findViewById(R.id.settings_switch_name_surname)
        // If the key has never been written, the switch starts checked.
        nameSurnameSwitch.isChecked =
            prefs?.getBoolean(getString(R.string.prefs_name_surname), true) ?: true
        // Besides being disabled, this row gets no click listener, so the value cannot be changed
        // from this screen.
        nameSurnameSwitch.isEnabled = false
        nameSurnameSwitch.isClickable = false
        frameNameSurname = findViewById(R.id.settings_frame_name_surname)

        roleSwitch = findViewById(R.id.settings_switch_role)
        // A missing key still reads as true. The false after the elvis operator applies only when
        // prefs is null.
        roleSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_role), true) ?: false
        roleSwitch.isEnabled = false
        roleSwitch.isClickable = false

        entranceSwitch = findViewById(R.id.settings_switch_entrance)
        entranceSwitch.isChecked =
            prefs?.getBoolean(getString(R.string.prefs_entrance), true) ?: false
        // The switch itself ignores taps, so it changes only through the row's listener, which
        // writes the preference in the same step.
        entranceSwitch.isClickable = false
        frameEntrance = findViewById(R.id.settings_frame_entrance)
        frameEntrance.setOnClickListener(settingsListener)

        ipSwitch = findViewById(R.id.settings_switch_ip)
        ipSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_ip), true) ?: false
        ipSwitch.isClickable = false
        frameIP = findViewById(R.id.settings_frame_ip)
        frameIP.setOnClickListener(settingsListener)

        callButtonSwitch = findViewById(R.id.settings_switch_call_button)
        callButtonSwitch.isChecked =
            prefs?.getBoolean(getString(R.string.prefs_call_button), true) ?: false
        callButtonSwitch.isClickable = false
        frameCallButton = findViewById(R.id.settings_frame_call_button)
        frameCallButton.setOnClickListener(settingsListener)

        smsButtonSwitch = findViewById(R.id.settings_switch_sms_button)
        smsButtonSwitch.isChecked =
            prefs?.getBoolean(getString(R.string.prefs_sms_button), true) ?: false
        smsButtonSwitch.isClickable = false
        frameSMSButton = findViewById(R.id.settings_frame_sms_button)
        frameSMSButton.setOnClickListener(settingsListener)
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver. Only
        // intents with this exact action are delivered.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("com.beldaren.PUSH_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this depends on the matching registration in onStart.
        unregisterReceiver(pushReceiver)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the system back action.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Intents delivered to an already running instance take the same path as pushes that
        // arrive by broadcast.
        processPushIntent(intent)
    }

    private fun processPushIntent(intent: Intent?) {
        Timber.d("Got intent: ${intent?.getStringExtra("otp")} --- ")

        // The code is forwarded only when the "otp" extra is present. An intent without it skips
        // straight to the dialog check.
        if (intent != null && intent.getStringExtra("otp") != null) {
            var enabled: Boolean? = null

            if (intent.hasExtra("is_enabled")) {
                // String.toBoolean returns true only for "true" in any letter case, so "TRUE"
                // gives true and "yes" gives false. If the extra is absent, enabled stays null.
                enabled = intent.getStringExtra("is_enabled")?.toBoolean()
            }

            employeesSettingsViewModel.setOTP(intent.getStringExtra("otp")!!, enabled)
        }

        // This check runs for every intent, including ones without a code, and depends only on the
        // view model's state.
        if (employeesSettingsViewModel.pushNeeded) {

            val pushDialogListiner = PushListener()

            // The view model's result is passed to the dialog's constructor together with the
            // listener that receives the user's answer.
            val checkPush = employeesSettingsViewModel.checkPush()

            PushOfferDialog(pushDialogListiner, checkPush).show(
                supportFragmentManager,
                "push_dialog"
            )

            // Close all notifications if other exists
            val mNotifyMgr =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // cancelAll removes every notification this app has posted, not just the one that
            // delivered this push.
            mNotifyMgr.cancelAll()
        }
    }

    inner class SettingListener : View.OnClickListener {

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.settings_frame_entrance -> {
                    // Each row works as a toggle: it saves the opposite of the switch's current
                    // state and then updates the switch to match. For example, an unchecked
                    // entrance switch saves true and becomes checked. apply writes to disk
                    // asynchronously.
                    if (!entranceSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_entrance), true)
                            ?.apply();

                        entranceSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_entrance), false)
                            ?.apply();

                        entranceSwitch.isChecked = false
                    }
                }
                R.id.settings_frame_ip -> {
                    if (!ipSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_ip), true)
                            ?.apply();

                        ipSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_ip), false)
                            ?.apply();

                        ipSwitch.isChecked = false
                    }
                }
                R.id.settings_frame_call_button -> {
                    if (!callButtonSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_call_button), true)
                            ?.apply();

                        callButtonSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_call_button), false)
                            ?.apply();

                        callButtonSwitch.isChecked = false
                    }
                }

                R.id.settings_frame_sms_button -> {
                    if (!smsButtonSwitch.isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_sms_button), true)
                            ?.apply();

                        smsButtonSwitch.isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_sms_button), false)
                            ?.apply();

                        smsButtonSwitch.isChecked = false
                    }
                }
            }
        }
    }

    inner class PushResultListener : Observer<Boolean> {

        /**
         * Null and false are ignored. Only true shows the no-connection message.
         */
        override fun onChanged(t: Boolean?) {
            if (t != null) {
                if (t) {
                    val snack = Snackbar.make(
                        findViewById<View>(R.id.employees_settings_frame),
                        getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG
                    )
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))

                    val snackbarView: View = snack.view
                    // The cast requires the snackbar's view to sit in a FrameLayout parent.
                    // Setting gravity to TOP moves the bar from its usual bottom position to the
                    // top edge.
                    val params = snackbarView.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP

                    snackbarView.layoutParams = params
                    snack.show()
                }
            }
        }
    }

    /**
     * The positive and negative buttons report true or false to the view model, and closing the
     * dialog clears the pending push state there.
     */
    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            employeesSettingsViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            employeesSettingsViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            employeesSettingsViewModel.clearPush()
        }
    }

    inner class PushBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcast pushes are handled by the same method as onNewIntent. Receivers registered
            // this way run onReceive on the main thread, so the dialog can be shown directly.
            processPushIntent(intent)
        }
    }
}
