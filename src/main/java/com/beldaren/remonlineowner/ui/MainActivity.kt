/*
 * Hosts the main screen after login. A bottom navigation bar swaps five fragments into one
 * container, and MainViewModel sends auth, push and version-check results to the activity through
 * LiveData observers. onCreate wires those observers, starts the version check and handles an
 * "otp" extra, sending an unauthenticated user to LoginActivity. onResume restores the selected
 * tab and may offer fingerprint login. Push intents arrive through onNewIntent or through a
 * receiver that is registered in onStart and unregistered in onStop, and both paths go through
 * processPushIntent.
 */
package com.beldaren.remonlineowner.ui

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.view.Gravity
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.example.biometricloginsample.BiometricPromptUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesFragment
import com.beldaren.remonlineowner.ui.dialogs.FingerPrintOfferDialog
import com.beldaren.remonlineowner.ui.dialogs.PushOfferDialog
import com.beldaren.remonlineowner.ui.employees.EmployeesFragment
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.rates.RatesFragment
import com.beldaren.remonlineowner.ui.report.ReportFragment
import com.beldaren.remonlineowner.ui.settings.SettingsFragment
import timber.log.Timber

class MainActivity : BaseActivity() {

    private lateinit var mainViewModel: MainViewModel

    private lateinit var navHostFragment: FrameLayout

    /**
     * Created only in FingerPrintListener.onPositive, and set back to null by onStop and
     * processBiometricResult, so onStart re-authenticates only while a prompt from that dialog is
     * still pending.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Set together with biometricPrompt and never cleared, so every non-null biometricPrompt has a
     * promptInfo to pass to authenticate.
     */
    private var promptInfo: BiometricPrompt.PromptInfo? = null

    private lateinit var bottomNav: BottomNavigationView

    private lateinit var reportFragment: ReportFragment
    private lateinit var cashBoxesFragment: CashBoxesFragment
    private lateinit var ratesFragment: RatesFragment
    private lateinit var employeesFragment: EmployeesFragment
    private lateinit var settingsFragment: SettingsFragment

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private val pushReceiver = PushBroadcastReceiver()

    /**
     * Menu item id of the last tab NavController showed. The value 0 means no tab has been chosen
     * yet, and onResume then shows the report tab.
     */
    private var currFragId: Int = 0
    private val FRAGMENT_KEY = "CurrFragment"

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(FRAGMENT_KEY, currFragId)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Timber.d("OnRestore ...")

        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is absent, which onResume treats as a fresh start. This
        // callback runs between onStart and onResume, so the restored id is in place when onResume
        // picks the tab.
        currFragId = savedInstanceState.getInt(FRAGMENT_KEY)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        setStatusBar()

        Timber.d("Creating Main activity")

        navHostFragment = findViewById(R.id.main_nav_host_fragment)

        mainViewModel =
            ViewModelProvider(this, viewModelFactory).get(MainViewModel::class.java)

        // Observers are attached before checkVersion so the version result reaches UpdateListener.
        with(mainViewModel) {
            getAuthListener().observe(this@MainActivity, AuthListener())
            getPushListener().observe(this@MainActivity, PushResultListener())
            getCheckVersionResult().observe(this@MainActivity, UpdateListener())
        }
        mainViewModel.checkVersion()

        Timber.e(
            "Intent got: ${intent.action} - ${intent.hasExtra("otp")} - " +
                    "${intent.hasExtra("is_enabled")}  - ${intent.getStringExtra("is_enabled")}"
        )

        // When is_enabled is absent, enabled is null. When it is present, Kotlin toBoolean makes
        // "true" in any letter case true and every other string false; for example "TRUE" gives
        // true and "yes" gives false.
        intent.getStringExtra("otp")?.let {

            val enabled = if (intent.hasExtra("is_enabled"))
                intent.getStringExtra("is_enabled")?.toBoolean()
            else
                null
            mainViewModel.setOTP(it, enabled)

            // Calling finish() inside onCreate skips onStart and onResume, so the lateinit
            // fragments and bottomNav left unset by this early return are never read. It also
            // means the receiver is never registered for this instance.
            if (!mainViewModel.isAuthenticated()) {
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
                return
            }
        }

        // Each fragment is created once per activity instance and reused on every tab switch;
        // NavController replaces whatever fragment currently fills the container.
        reportFragment = ReportFragment()
        cashBoxesFragment = CashBoxesFragment()
        ratesFragment = RatesFragment()
        employeesFragment = EmployeesFragment()
        settingsFragment = SettingsFragment()

        bottomNav = findViewById(R.id.botton_nav_menu)
        bottomNav.setOnNavigationItemSelectedListener(NavController())
        Timber.d("Push needed: ${mainViewModel.getPushNeeded()}")
        // The same dialog is also shown from processPushIntent, so a push that arrives while the
        // activity is running can offer it again.
        if (mainViewModel.getPushNeeded())
            PushOfferDialog(PushListener(), mainViewModel.checkPush())
                .show(supportFragmentManager, "Push dialog")

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("login", null)
    }

    override fun onStart() {
        super.onStart()

        Timber.d("Auth Bio Login by start main")

        // promptInfo is non-null whenever biometricPrompt is, because onPositive assigns both
        // before it authenticates.
        biometricPrompt?.authenticate(promptInfo!!)

        // The receiver is not exported, so it takes only the app's own PUSH_ACTION broadcasts. It
        // must stay paired with unregisterReceiver in onStop.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("com.beldaren.PUSH_ACTION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onResume() {
        super.onResume()
        getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE)

        Timber.d("Curr frag id: ${bottomNav.selectedItemId} :: $currFragId")

        // On a fresh start (id 0) the report tab is selected. Otherwise the saved id is applied
        // only if the bar has no selection. Setting selectedItemId goes through NavController,
        // which performs the fragment replace and updates currFragId.
        if (currFragId == 0)
            bottomNav.selectedItemId = R.id.report_fragment_nav
        else
            if (bottomNav.selectedItemId == 0) {
                bottomNav.selectedItemId = currFragId
            }

        // offerFingerPrint(false) is called right after the dialog is shown, so the offer does not
        // reappear on the next onResume, whatever the user answers.
        if (mainViewModel.checkFingerprint()) {
            if (mainViewModel.canBiometrics()) {
                FingerPrintOfferDialog(FingerPrintListener())
                    .show(supportFragmentManager, "Offer fingerprint")
                mainViewModel.offerFingerPrint(false)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Dropping the prompt here stops onStart from re-authenticating after the user leaves;
        // only a new accept in the fingerprint dialog creates another prompt.
        biometricPrompt?.cancelAuthentication()
        biometricPrompt = null

        unregisterReceiver(pushReceiver)
    }

    /**
     * Success callback handed to BiometricPromptUtils. It passes the result to the view model as
     * the cipher source, turns fingerprint auth on and stops further offers. It then drops the
     * prompt so onStart won't ask again.
     */
    internal fun processBiometricResult(authResult: BiometricPrompt.AuthenticationResult) {
        mainViewModel.setCipher(authResult)
        mainViewModel.setFingerprintAuth(true)
        mainViewModel.offerFingerPrint(false)
        biometricPrompt = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processPushIntent(intent)
    }

    /**
     * Shared by onNewIntent and PushBroadcastReceiver. It stores the OTP the same way as onCreate
     * but does not check authentication. When a push choice is pending it shows the dialog and
     * clears every notification the app has posted.
     */
    private fun processPushIntent(intent: Intent?) {

        Timber.d("Got intent: ${intent?.hasExtra("otp")} --- ")

        intent?.getStringExtra("otp")?.let { otp ->
            val enabled = if (intent!!.hasExtra("is_enabled"))
                intent.getStringExtra("is_enabled")?.toBoolean()
            else
                null
            mainViewModel.setOTP(otp, enabled)
        }
        if (mainViewModel.getPushNeeded()) {
            PushOfferDialog(PushListener(), mainViewModel.checkPush())
                .show(supportFragmentManager, "push_dialog")
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        }
    }

    /**
     * checkForceUpdate selects the variant. The forced dialog cannot be cancelled and has only the
     * update button. The optional one adds "not now" and records that it was offered, so
     * UpdateListener's Success branch won't show it again. Both open the store page for this
     * packageName, and if startActivity throws, for example because no store app is installed, a
     * snackbar error is shown instead.
     */
    fun offerUpdate() {

        if (mainViewModel.checkForceUpdate()) {
            AlertDialog.Builder(this).apply {
                setTitle(R.string.label_update_force_title)
                setMessage(R.string.label_update_force_message)
                setCancelable(false)
                setPositiveButton(R.string.button_update) { _, _ ->
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                                setPackage("com.android.vending")
                            }
                        )
                    } catch (e: Exception) {
                        showSnackError(getString(R.string.notify_error_common))
                    }
                }
                create().run {
                    show()
                    // The dialog's buttons exist only after show(), so the all-caps setting must
                    // come after it.
                    getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                }
            }
        } else {
            AlertDialog.Builder(this).apply {
                setTitle(R.string.label_new_version_title)
                setMessage(R.string.label_new_version_message)
                setPositiveButton(R.string.button_update) { _, _ ->
                    try {
                        startActivity(
                            Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                                setPackage("com.android.vending")
                            }
                        )
                    } catch (e: Exception) {
                        showSnackError(getString(R.string.notify_error_common))
                    }
                }
                setNeutralButton(R.string.button_update_not_now) { _, _ -> }
                create().run {
                    show()
                    getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                    getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false
                }
            }
            mainViewModel.setUpdateOffered()
        }
    }

    /**
     * A true value shows a long red snackbar with the no-connection message. Its gravity is moved
     * from the default bottom to the top of the screen. False or null values show nothing.
     */
    inner class PushResultListener : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            t?.let {
                if (it)
                    Snackbar.make(
                        navHostFragment,
                        getString(R.string.label_no_conntection_server),
                        Snackbar.LENGTH_LONG
                    ).apply {
                        setBackgroundTint(resources.getColor(R.color.red100_mobile))
                        val snackView = view
                        val param = snackView.layoutParams as FrameLayout.LayoutParams
                        param.gravity = Gravity.TOP
                        snackView.layoutParams = param
                        show()
                    }
            }
        }
    }

    /**
     * Inner class, so it can call the activity's processPushIntent directly.
     */
    inner class PushBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            processPushIntent(intent)
        }
    }

    /**
     * onPositive builds the prompt and its info, then authenticates. On
     * UserNotAuthenticatedException it simply retries. On any other exception it first clears the
     * stored cipher and then retries. Declining and dismissing both stop further offers.
     */
    inner class FingerPrintListener : FingerPrintOfferDialog.Listener {
        override fun onPositive() {
            biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                this@MainActivity,
                this@MainActivity::processBiometricResult
            )
            promptInfo = BiometricPromptUtils.createPromptInfo(this@MainActivity)

            Timber.d("Auth Bio Login main by accept")

            try {
                biometricPrompt?.authenticate(promptInfo!!)
            } catch (e: UserNotAuthenticatedException) {
                biometricPrompt?.authenticate(promptInfo!!)
            } catch (e: Exception) {
                mainViewModel.clearCipher()

                Timber.d("Auth Bio Login main by accept exception")
                biometricPrompt?.authenticate(promptInfo!!)
            }
        }

        override fun onNegative() {
            mainViewModel.offerFingerPrint(false)
        }

        override fun onDismiss() {
            mainViewModel.offerFingerPrint(false)
        }
    }

    /**
     * Each known menu id replaces the container with its fragment and records the id for state
     * saving. An unknown id changes nothing, but it still returns true, so the bar shows that item
     * as selected.
     */
    inner class NavController : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            when (item.itemId) {
                R.id.report_fragment_nav -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_nav_host_fragment, reportFragment)
                        .commit()
                    currFragId = item.itemId
                }
                R.id.cashbox_fragment_nav -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_nav_host_fragment, cashBoxesFragment)
                        .commit()
                    currFragId = item.itemId
                }
                R.id.rates_fragment_nav -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_nav_host_fragment, ratesFragment)
                        .commit()
                    currFragId = item.itemId
                }
                R.id.employees_fragment_nav -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_nav_host_fragment, employeesFragment)
                        .commit()
                    currFragId = item.itemId
                }
                R.id.settings_fragment_nav -> {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.main_nav_host_fragment, settingsFragment)
                        .commit()
                    currFragId = item.itemId
                }
            }
            return true
        }
    }

    /**
     * Accept and decline send the user's choice through sendPushResult. Dismissing without
     * choosing only clears the pending push state.
     */
    inner class PushListener : PushOfferDialog.Listener {
        override fun onPositive() {
            mainViewModel.sendPushResult(true)
        }

        override fun onNegative() {
            mainViewModel.sendPushResult(false)
        }

        override fun onDismiss() {
            Timber.d("Push Dismissed")
            mainViewModel.clearPush()
        }
    }

    /**
     * A true value clears this activity's ViewModelStore, which calls onCleared on every view
     * model it holds. No navigation happens here.
     */
    inner class AuthListener : Observer<Boolean> {
        override fun onChanged(t: Boolean) {

            Timber.d("Report unauthorized change: $t")
            if (t) {
                Timber.d("LOGGING OUT>>>")
                viewModelStore.clear()
            }
        }
    }

    /**
     * A Failure with code 409 sets the force-update flag before calling offerUpdate, so the
     * non-cancellable dialog appears whether or not an update was offered before. Other failures
     * go to processRequestError, anchored on navHostFragment. On Success, the optional dialog
     * appears only if an update is available and none has been offered yet.
     */
    inner class UpdateListener : Observer<ApiResponse<CheckVersionResponse>> {
        override fun onChanged(t: ApiResponse<CheckVersionResponse>) {
            Timber.d("Update arrived!!!")

            when (t) {
                is Failure -> {
                    when (t.code) {
                        409 -> {
                            mainViewModel.setForceUpdate()
                            offerUpdate()
                        }
                        else -> processRequestError(t, navHostFragment)
                    }
                }
                is Success -> {
                    if (t.data.isUpdateAvailable && !mainViewModel.checkUpdateOffered()) {
                        Timber.d("offering update!!!")
                        offerUpdate()
                    } else
                        Timber.d("proceed login!!!")
                }
            }

        }
    }

}
