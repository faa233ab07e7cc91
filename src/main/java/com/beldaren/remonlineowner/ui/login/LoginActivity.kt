/*
 * Shows the sign-in screen and offers three ways to sign in: login and password, a scanned QR
 * code, or a fingerprint that unlocks stored credentials. Each path ends in a LoginViewModel call.
 * The activity observes two LiveData streams: loading shows progress and disables both buttons
 * while a request runs, and signInResult either opens the splash screen and finishes or shows the
 * error. The view model is assigned in onCreate, before the scan callback or any observer can
 * fire.
 */
package com.beldaren.remonlineowner.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.ViewModelProvider
import com.example.biometricloginsample.BiometricPromptUtils
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.SplashActivity
import timber.log.Timber

class LoginActivity : BaseActivity() {

    private lateinit var loginViewModel: LoginViewModel
    private lateinit var loginField: EditText
    private lateinit var passwordField: EditText

    // A cancelled scan gives null contents and sends nothing.
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let { loginViewModel.signInByQR(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setStatusBar()

        // Scoped to the activity, so a request in flight and its result outlive a rotation.
        loginViewModel = ViewModelProvider(this, viewModelFactory).get(LoginViewModel::class.java)

        loginField = findViewById(R.id.login_edit_login)
        passwordField = findViewById(R.id.login_edit_password)
        val signInButton = findViewById<Button>(R.id.login_button_sign_in)
        val qrButton = findViewById<Button>(R.id.login_button_qr)
        val progress = findViewById<ProgressBar>(R.id.login_progress)

        signInButton.setOnClickListener { signIn() }
        qrButton.setOnClickListener {
            qrScanLauncher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.login_qr_prompt))
                    .setOrientationLocked(false)
            )
        }

        // Both buttons are disabled while loading, so no second request can start while one is in
        // progress.
        loginViewModel.loading.observe(this) {
            progress.visibility = if (it) View.VISIBLE else View.GONE
            signInButton.isEnabled = !it
            qrButton.isEnabled = !it
        }
        loginViewModel.signInResult.observe(this) {
            when (it) {
                is Success -> {
                    // The splash refreshes the tokens and routes, the licence check included.
                    startActivity(
                        Intent(this, SplashActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    // Finishing removes the login screen from the back stack.
                    finish()
                }
                is Failure -> showSnackError(it.stringId?.let { id -> getString(id) } ?: it.errorMessage)
            }
        }

        // The prompt is built on every create so that it reports to this instance after a rotation.
        if (loginViewModel.getFingerPrintUsage()) {
            val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(this, ::onBiometricSuccess)
            // The prompt opens only on a fresh start; after a rotation it is not shown a second
            // time.
            if (savedInstanceState == null) showBiometricPrompt(biometricPrompt)
        }
    }

    /** An empty field is marked and nothing is sent. */
    private fun signIn() {
        // The texts are not trimmed, so a field holding only spaces counts as filled.
        val login = loginField.text.toString()
        val password = passwordField.text.toString()
        // Both fields are checked before returning, so when both are empty both get marked at
        // once.
        if (login.isEmpty()) loginField.error = getString(R.string.login_error_empty_field)
        if (password.isEmpty()) passwordField.error = getString(R.string.login_error_empty_field)
        if (login.isEmpty() || password.isEmpty()) return
        loginViewModel.signIn(login, password)
    }

    private fun showBiometricPrompt(biometricPrompt: BiometricPrompt) {
        // The cipher ties the prompt to the stored key; when it can't be had there is no prompt
        // and the user signs in by hand.
        val cipher = try {
            loginViewModel.getCipherForDecryption()
        } catch (e: Exception) {
            Timber.e(e, "No fingerprint sign-in: the stored blob can't be opened")
            return
        }
        // On success the prompt calls onBiometricSuccess, passing a result that carries the
        // unlocked cipher.
        biometricPrompt.authenticate(BiometricPromptUtils.createPromptInfo(this), BiometricPrompt.CryptoObject(cipher))
    }

    internal fun onBiometricSuccess(result: BiometricPrompt.AuthenticationResult) {
        // Hands the result to the view model, which decrypts the stored credentials and then signs
        // in.
        loginViewModel.signInRestored(result)
    }
}
