/*
 * Robolectric tests of the three ways in: login and password, a scanned QR code, and a fingerprint
 * that unlocks credentials saved at an earlier sign-in. Each successful path has LoginActivity
 * start SplashActivity, which routeAfter launches to read where it leads; with this company data
 * that is NoAccessActivity. The fingerprint tests never show a real prompt. Instead they call the
 * activities' result handlers directly, with an AuthenticationResult built around a cipher taken
 * from settingsDataSource. api.expireAllTokens() forces the stored-credential path.
 */
package com.beldaren.remonlineowner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.ui.MainActivity
import com.beldaren.remonlineowner.ui.SplashActivity
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity
import com.google.zxing.client.android.Intents
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Sign-in with login and password, a QR code, or the fingerprint. */
class SignInTest : AppTest() {

    /**
     * Empty strings are typed as given, which is how the validation test leaves one field blank
     * per call.
     */
    private fun LoginActivity.type(login: String, password: String) {
        findViewById<EditText>(R.id.login_edit_login).setText(login)
        findViewById<EditText>(R.id.login_edit_password).setText(password)
        findViewById<Button>(R.id.login_button_sign_in).performClick()
    }

    /**
     * Polls until the text appears anywhere in the activity's view tree; snackbar messages are
     * checked this way.
     */
    private fun snackShows(activity: Activity, text: String) = waitUntil { text in texts(activity.window.decorView) }

    /** Follows the route from the splash that [login] started. */
    private fun routeAfter(login: Activity): Intent {
        // Login must have started SplashActivity. That screen is launched from the intent, and
        // whatever it starts next is returned for the caller to check.
        val splash = nextStarted(login)
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        return nextStarted(start(SplashActivity::class.java, splash).get())
    }

    @Test
    fun passwordSignInMeetsTheLicenceCheck() {
        // The default account signs in through the form, is routed past the splash to
        // NoAccessActivity, and leaves a non-empty access token stored.
        val login = start(LoginActivity::class.java).get()
        login.type(OWNER, OWNER_PASSWORD)
        assertEquals(NoAccessActivity::class.java.name, routeAfter(login).component?.className)
        assertTrue(app.settingsDataSource.getAccessToken().isNotEmpty())
    }

    @Test
    fun wrongOrEmptyFieldsStay() {
        val login = start(LoginActivity::class.java).get()
        // Requests are counted before the empty-field attempts. The count must be unchanged
        // afterwards, so validation must stop both attempts before any request is sent.
        val sent = api.requests.size
        login.type("", OWNER_PASSWORD)
        login.type(OWNER, "")
        idle()
        assertEquals(sent, api.requests.size)
        assertNotNull(login.findViewById<EditText>(R.id.login_edit_login).error)
        assertNotNull(login.findViewById<EditText>(R.id.login_edit_password).error)

        // A wrong password does reach the server, which refuses it. The login screen must show the
        // server's message, stay open and start nothing.
        login.type(OWNER, "wrong")
        snackShows(login, "Wrong login or password")
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun qrSignIn() {
        val login = start(LoginActivity::class.java).get()
        // Clicks the QR button, takes the scanner intent it started and feeds back RESULT_OK with
        // uuid under zxing's result key, as if the scanner had read it.
        fun scan(uuid: String) {
            login.findViewById<Button>(R.id.login_button_qr).performClick()
            val scanner = shadowOf(login).nextStartedActivity
            shadowOf(login).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, uuid))
        }
        // This code must be refused with the unknown-code message, which leaves the login screen
        // ready for the second scan.
        scan("00000000-0000-0000-0000-000000000000")
        snackShows(login, "Unknown or outdated QR code")
        scan(QR)
        assertEquals(NoAccessActivity::class.java.name, routeAfter(login).component?.className)
    }

    @Test
    fun fingerprintSignIn() {
        // Covers the whole fingerprint cycle: the offer after sign-in, enrolment, sign-in by
        // fingerprint once every token has expired, and logout, which must end it.
        signIn()
        val main = start(MainActivity::class.java).get()
        // The offer dialog is found by its fragment tag. Accepting it must add the androidx prompt
        // fragment, which is found by PROMPT.
        val offer = main.supportFragmentManager.findFragmentByTag("Offer fingerprint") as DialogFragment
        (offer.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(PROMPT))
        // The success handler gets an encryption cipher as if the prompt had returned it.
        // Afterwards the settings switch must show fingerprint sign-in as on.
        main.processBiometricResult(authResult(app.settingsDataSource.getCipherForEncryption()))
        main.findViewById<View>(R.id.settings_fragment_nav).performClick()
        idle()
        assertTrue(main.findViewById<SwitchCompat>(R.id.settings_switch_fingerprint).isChecked)

        // With access and refresh tokens both expired, the splash must send the user to login, and
        // login must open the prompt by itself.
        api.expireAllTokens()
        val toLogin = nextStarted(start(SplashActivity::class.java).get())
        val login = start(LoginActivity::class.java, toLogin).get()
        assertNotNull(login.supportFragmentManager.findFragmentByTag(PROMPT))
        // A decryption cipher is passed as a successful scan. The sign-in that follows must take
        // the same route as a password sign-in.
        login.onBiometricSuccess(authResult(app.settingsDataSource.getCipherForDecryption()))
        val noAccess = routeAfter(login)
        assertEquals(NoAccessActivity::class.java.name, noAccess.component?.className)

        val prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        // The encrypted credentials are read before logout so they can be written back afterwards.
        val blob = prefs.getString(app.getString(R.string.prefs_creds), null)
        val shown = start(NoAccessActivity::class.java, noAccess).get()
        shown.findViewById<View>(R.id.button_logout).performClick()
        assertNull(start(LoginActivity::class.java, nextStarted(shown)).get().supportFragmentManager.findFragmentByTag(PROMPT))
        // Putting the old blob back does not restore fingerprint sign-in: decrypting it with the
        // cipher now offered fails the GCM tag check with AEADBadTagException.
        prefs.edit().putString(app.getString(R.string.prefs_creds), blob).commit()
        assertThrows(AEADBadTagException::class.java) {
            app.settingsDataSource.getLoginPassDecrypted(authResult(app.settingsDataSource.getCipherForDecryption()))
        }
    }

    /** The offer comes once, and only where strong biometrics can be used. */
    @Test
    fun fingerprintOfferedOnceAndOnlyWithBiometrics() {
        signIn()
        // Each call starts a fresh MainActivity and returns its offer fragment, or null when none
        // is shown.
        fun offer() = start(MainActivity::class.java).get().supportFragmentManager
            .findFragmentByTag("Offer fingerprint") as DialogFragment?
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // The shadow of the platform BiometricManager is switched off, then on. While it is off no
        // offer appears; once the offer is declined, later starts show none.
        biometrics.setCanAuthenticate(false)
        assertNull(offer())
        biometrics.setCanAuthenticate(true)
        (offer()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(offer())
    }

    /** A blob without login and password (a QR session) can't outlive the session. */
    @Test
    fun fingerprintAfterQrSessionAsksForThePassword() {
        // Signs in by QR through the repository directly, bypassing the screens; the call must
        // return Success.
        assertTrue(runBlocking { app.repository.signInByQR(QR) } is Success)
        // Enrols the fingerprint during the QR session without the offer dialog. Every token is
        // then expired, so the decrypted blob has nothing left to sign in with.
        start(MainActivity::class.java).get()
            .processBiometricResult(authResult(app.settingsDataSource.getCipherForEncryption()))
        api.expireAllTokens()
        val login = start(LoginActivity::class.java).get()
        login.onBiometricSuccess(authResult(app.settingsDataSource.getCipherForDecryption()))
        // Login must show the app's own sign-in-again text and start nothing.
        snackShows(login, app.getString(R.string.label_sign_in_again))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}

/**
 * Both qrSignIn and the QR-session test rely on the API accepting this code.
 */
private const val QR = "7f3c2a9e-4b1d-4e8a-9c60-2d5b8e1f0a42"

/**
 * The tag under which androidx.biometric adds its prompt fragment; the tests detect the prompt by
 * it.
 */
private const val PROMPT = "androidx.biometric.BiometricFragment"

/** What a successful biometric prompt hands back (its constructor is package-private). */
private fun authResult(cipher: Cipher): BiometricPrompt.AuthenticationResult =
    BiometricPrompt.AuthenticationResult::class.java
        .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .newInstance(BiometricPrompt.CryptoObject(cipher), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
