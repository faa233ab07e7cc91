/*
 * Shows an About screen with a version label and links to a login page, a support email and a
 * privacy page, and handles one-time-password pushes. Push data arrive either as a broadcast with
 * action com.beldaren.PUSH_ACTION while the activity is started, or through onNewIntent. Both
 * paths go through processPushIntent, which hands the OTP to the view model and may show a
 * PushOfferDialog whose answer goes back to the view model. A LiveData observer shows a red
 * snackbar at the top when the view model reports no server connection.
 */
package com.beldaren.remonlineowner.ui.settings.about

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import timber.log.Timber

class AboutActivity : BaseActivity() {

    /**
     * One receiver per activity instance; it is registered in onStart and unregistered in onStop,
     * so broadcasts reach it only while the activity is started.
     */
    private val pushReceiver = PushBroadcastReceiver()
    private lateinit var aboutViewModel: AboutViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setStatusBar()

        //toolbar layout
        val toolbar = findViewById<Toolbar>(R.id.about_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.navigationIcon?.setColorFilter(
            resources.getColor(
                R.color.blue_primary
            ), PorterDuff.Mode.SRC_ATOP
        )

        //View Model
        aboutViewModel = ViewModelProvider(this, viewModelFactory).get(AboutViewModel::class.java)
        // Bound to this activity's lifecycle, so onChanged runs only while the activity is at
        // least started.
        aboutViewModel.getPushListener().observe(this, PushResultListener())

        //layout
        val verName = findViewById<TextView>(R.id.about_version_name)
        // Appends to whatever text the layout gives the label, adding a space and 1.8.5.
        val version = verName.text.toString() + " 1.8.5"
        verName.text = version

        findViewById<TextView>(R.id.about_enter_account).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url_login))))
        }

        findViewById<LinearLayout>(R.id.about_email_frame).setOnClickListener {
            // SENDTO with a mailto URI offers only apps that handle email, with the support
            // address prefilled.
            val emailIntent = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", getString(R.string.about_email_support), null
                )
            )
            startActivity(emailIntent)
        }

        findViewById<LinearLayout>(R.id.about_confidential_frame).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.about_url_privacy))))
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the closing transition replaces the default animation.
        overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_left_right)
    }

    override fun onStart() {
        super.onStart()
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("com.beldaren.PUSH_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // Must pair with the registration in onStart, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(pushReceiver)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    private fun processPushIntent(intent: Intent?) {
        // the one-time password itself is kept out of the log
        Timber.d("Got intent: ${if (intent?.getStringExtra("otp") != null) "<otp>" else null} --- ")
        if ((intent != null) && (intent.getStringExtra("otp") != null)) {
            // Three states: no extra gives null; a string equal to "true" in any case gives true;
            // any other string gives false.
            val boolIsEnabled: Boolean? = if (intent.hasExtra("is_enabled")) {
                intent.getStringExtra("is_enabled")?.toBoolean()
            } else {
                null
            }
            // The check above guarantees the otp extra is non-null here.
            aboutViewModel.setOTP(intent.getStringExtra("otp")!!, boolIsEnabled)
        }
        // Runs even when the intent carries no OTP, so the dialog depends only on the view model's
        // state. Once the dialog is shown, all of this app's notifications are cleared.
        if (aboutViewModel.getPushNeeded()) {
            val dialog = PushOfferDialog(PushListener(), aboutViewModel.checkPush())
            dialog.show(supportFragmentManager, "push_dialog")

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()
        }
    }


    inner class PushBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            processPushIntent(intent)
        }
    }

    inner class PushResultListener : Observer<Boolean> {
        /**
         * A null value is ignored, and false shows nothing; only true shows the snackbar.
         */
        override fun onChanged(noConnect: Boolean?) {
            if (noConnect != null) {
                if (noConnect) {
                    val snackBar = Snackbar.make(
                        findViewById(R.id.about_frame),
                        getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG
                    )
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))
                    // The cast requires the snackbar's parent to use FrameLayout params; setting
                    // TOP gravity moves the bar to the top of that frame.
                    val params: FrameLayout.LayoutParams =
                        snackBar.view.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP
                    snackBar.view.layoutParams = params
                    snackBar.show()

                }
            }
        }
    }

    /**
     * The positive and negative buttons send the user's choice to the view model, and dismissing
     * the dialog clears the pending push state.
     */
    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            aboutViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            aboutViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            aboutViewModel.clearPush()
        }

    }
}
