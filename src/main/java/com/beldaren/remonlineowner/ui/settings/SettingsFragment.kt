/*
 * Builds the settings screen by inflating its layout, filling it from the view model's config and
 * SharedPreferences, and routing taps to other activities, browser pages, the Play Store or the
 * Intercom messenger. The biometric switch is driven by clicks on its frame, not by the switch
 * itself. Turning it on runs a strong-biometric prompt, whose success callback hands the result to
 * the view model and stores the fingerprint pref. Turning it off asks the view model to desecure
 * credentials. A preference listener, registered only between onStart and onStop, keeps the switch
 * matched to the stored pref, and a false loading status from the view model sends the user to the
 * login screen.
 */
package com.beldaren.remonlineowner.ui.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.example.biometricloginsample.BiometricPromptUtils
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.phoneByMask
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.settings.about.AboutActivity
import com.beldaren.remonlineowner.ui.settings.employees.EmployeesSettingsActivity
import com.beldaren.remonlineowner.ui.settings.language.LanguageActivity
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.IntercomError
import io.intercom.android.sdk.IntercomStatusCallback
import io.intercom.android.sdk.UserAttributes
import timber.log.Timber

class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    /**
     * Held in a field so that onStart and onStop register and unregister the same instance;
     * SharedPreferences keeps its listeners only weakly, so a listener with no other reference
     * could be collected.
     */
    private val prefsListener = PrefChangeListener()
    private var prefs: SharedPreferences? = null

    private lateinit var settingsViewModel: SettingsViewModel
    private lateinit var fingerprintSwitch: SwitchCompat
    private lateinit var frameFingerprint: RelativeLayout
    private lateinit var logoutButton: FrameLayout
    private lateinit var languagesButton: RelativeLayout
    private var aboutButton: RelativeLayout? = null
    private var supportButton: RelativeLayout? = null
    private var biometricPrompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null
    /**
     * Stays null until a biometric success sets it to true. The disable path treats anything but
     * an exact false as secured, so a switch checked from the stored pref, with this still null,
     * is still desecured.
     */
    private var secured: Boolean? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val listener = SettingListener()
        // Null when the fragment has no context; every read below then falls back to false.
        prefs = context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
        settingsViewModel = ViewModelProvider(this, viewModelFactory!!).get(SettingsViewModel::class.java)
        settingsViewModel.getloadingStatus().observe(viewLifecycleOwner, LoadingObserver())


        val root = inflater.inflate(R.layout.fragment_settings, container, false)
        fingerprintSwitch = root.findViewById(R.id.settings_switch_fingerprint)
        fingerprintSwitch.isChecked = prefs?.getBoolean(getString(R.string.prefs_fingerprint), false) ?: false
        // The switch never toggles itself. Frame taps decide what to do, and the visible state
        // changes only after authentication succeeds or the pref changes.
        fingerprintSwitch.isClickable = false
        // A disabled switch also makes frame taps do nothing, since SettingListener checks
        // isEnabled first.
        if (!settingsViewModel.canBiometrics()) fingerprintSwitch.isEnabled = false
        frameFingerprint = root.findViewById(R.id.settings_frame_fingerprint)

        frameFingerprint.setOnClickListener(listener)

        logoutButton = root.findViewById(R.id.settings_button_logout)
        // The outcome of logout is not handled here; it arrives through LoadingObserver.
        logoutButton.setOnClickListener {
            settingsViewModel.logout()
        }

        languagesButton = root.findViewById(R.id.settings_language_frame)
        languagesButton.setOnClickListener {
            // REORDER_TO_FRONT brings a running instance of the activity forward instead of
            // stacking a second copy.
            activity?.startActivity(Intent(activity, LanguageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }

        aboutButton = root.findViewById(R.id.settings_about_frame)
        aboutButton?.setOnClickListener {
            activity?.startActivity(Intent(activity, AboutActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.settings_employees_frame).setOnClickListener {
            activity?.startActivity(Intent(activity, EmployeesSettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        requireView().findViewById<RelativeLayout>(R.id.settings_base_frame)
                .setOnClickListener {
                    // build flavor check
                    if ("ru" == "world") {
                        if (settingsViewModel.getLang() == "es") {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.product-world.example/es/")))
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.product-world.example/")))
                        }
                    } else {
                        // Ukrainian gets a localized help path; every other language gets the root
                        // page.
                        if (settingsViewModel.getLang() == "uk") {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.product-app.example/uk/")))
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.product-app.example/")))
                        }

                    }
                }
        requireView().findViewById<RelativeLayout>(R.id.settings_politic_frame)
                .setOnClickListener {
                    // build flavor check
                    if ("ru" == "world") {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://product-world.example/privacy-policy/")))
                    } else {
                        if (settingsViewModel.getLang() == "uk") {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://product-ua.example/privacy-policy/")))
                        } else {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://product-app.example/privacy-policy/")))
                        }
                    }
                }
        requireView().findViewById<RelativeLayout>(R.id.settings_rate_frame)
                .setOnClickListener {
                    val goToMarket = Intent(Intent.ACTION_VIEW)
                    // Opens this app's own store page. setPackage limits the intent to the Play
                    // Store app, so without that app startActivity throws and the catch shows a
                    // generic error snackbar.
                    goToMarket.data = Uri.parse("https://play.google.com/store/apps/details?id=${requireActivity().packageName}")
                    goToMarket.setPackage("com.android.vending")
                    try {
                        startActivity(goToMarket)
                    } catch (e: Exception) {
                        showSnackError(getString(R.string.notify_error_common))
                    }
                }
        requireView().findViewById<RelativeLayout>(R.id.settings_button_support).setOnClickListener {
            // The messenger opens only after the language override is accepted. On failure the
            // error is only logged and the user sees nothing.
            val iUser = UserAttributes.Builder()
                    .withLanguageOverride(settingsViewModel.getLang())
                    .build()
            Intercom.client().updateUser(iUser, object : IntercomStatusCallback {
                override fun onSuccess() {
                    Intercom.client().displayMessenger()
                }

                override fun onFailure(intercomError: IntercomError) {
                    Timber.e(intercomError.errorMessage)
                }
            })
        }
       requireView().findViewById<RelativeLayout>(R.id.settings_error_frame).setOnClickListener {
           val iUser = UserAttributes.Builder()
                   .withLanguageOverride(settingsViewModel.getLang())
                   .build()
           // The same flow as the support button, but success opens the message composer instead
           // of the messenger.
           Intercom.client().updateUser(iUser, object : IntercomStatusCallback {
               override fun onSuccess() {
                   Intercom.client().displayMessageComposer()
               }

               override fun onFailure(intercomError: IntercomError) {
                   Timber.e(intercomError.errorMessage)
               }
           })
        }

        requireView().findViewById<TextView>(R.id.about_version).text = requireView().findViewById<TextView>(R.id.about_version).text.toString() + " 1.8.5"

        val lang = settingsViewModel.getLang()
        Timber.d("Current loc: $lang")
        // Unknown codes fall back to the English label, so "de" would show English.
        requireView().findViewById<TextView>(R.id.settings_value_language).text =
                when (lang) {
                    "ru" -> getString(R.string.label_russian)
                    "en" -> getString(R.string.label_english)
                    "es" -> getString(R.string.label_spanish)
                    "pt" -> getString(R.string.label_portuguese)
                    "uk" -> getString(R.string.label_ukrainian)
                    "tr" -> getString(R.string.label_turkish)
                    "pl" -> getString(R.string.label_polish)
                    else -> getString(R.string.label_english)
                }

        // With no config, the profile views keep whatever the layout defines.
        settingsViewModel.getConfig()?.let{config ->
            Glide.with(this).load(config.user.avatarUrl).circleCrop().into(requireView().findViewById<ImageView>(R.id.profile_user_avatar))
            requireView().findViewById<TextView>(R.id.profile_user_name).text = config.user.name
            if (config.user.email.isBlank()) {
                Timber.d("Email gone")
                requireView().findViewById<TextView>(R.id.profile_user_email).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.profile_user_email).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.profile_user_email).text = config.user.email
            }
            // The phone is shown only when present and non-empty, and it is formatted with the
            // mask the view model supplies.
            if (config.user.phone != null && config.user.phone!!.length > 0) {
                requireView().findViewById<TextView>(R.id.profile_user_phone).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.profile_user_phone).text = config.user.phone!!.phoneByMask(settingsViewModel.getPhoneMask())
            } else {
                Timber.d("Phone gone")
                requireView().findViewById<TextView>(R.id.profile_user_phone).visibility = View.GONE
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins).isChecked = prefs?.getBoolean(getString(R.string.prefs_appearance_show_coins), false) ?: false
        // SettingListener holds no state, so a fresh instance behaves like the one used for the
        // fingerprint frame.
        requireView().findViewById<RelativeLayout>(R.id.appearance_frame_show_coins).setOnClickListener(SettingListener())
    }

    /**
     * Dispatches by view id; clicks from any other view are ignored.
     */
    inner class SettingListener : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.settings_frame_fingerprint -> {
                    if (fingerprintSwitch.isEnabled) {
                        // Turning on leaves the switch unchecked until processBiometricResult
                        // runs, so cancelling or failing the prompt keeps it off.
                        if (!fingerprintSwitch.isChecked) {
                            showBiometric()
                        } else {
                            // The switch is not unchecked here; it changes only if the prefs
                            // listener sees the fingerprint pref rewritten.
                            if (secured != false) {
                                settingsViewModel.desecureCreds()
                            }
                        }
                    }
                }
                R.id.appearance_frame_show_coins -> {
                    // The pref is written first and the switch flipped to match. apply() saves in
                    // the background, so the new value is readable in memory at once.
                    if (!requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins).isChecked) {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_appearance_show_coins), true)?.apply()
                        requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins).isChecked = true
                    } else {
                        prefs?.edit()?.putBoolean(getString(R.string.prefs_appearance_show_coins), false)?.apply()
                        requireView().findViewById<SwitchCompat>(R.id.appearance_switch_show_coins).isChecked = false
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        prefs?.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onStop() {
        super.onStop()
        prefs?.unregisterOnSharedPreferenceChangeListener(prefsListener)
    }

    private fun showBiometric() {
        // When strong biometrics are unavailable, nothing happens and no message is shown.
        if (BiometricManager.from(requireContext()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            biometricPrompt = BiometricPromptUtils.createBiometricPrompt(activity as AppCompatActivity, ::processBiometricResult)
            promptInfo = BiometricPromptUtils.createPromptInfo(activity as AppCompatActivity)
            Timber.d("Auth Bio Settings")
            try {
                // Binds the prompt to the view model's cipher, so a successful result carries it
                // back. A null cipher throws here and lands in the generic catch.
                biometricPrompt?.authenticate(promptInfo!!, BiometricPrompt.CryptoObject(settingsViewModel.getCipher()!!))
            } catch (e: UserNotAuthenticatedException) {
                // Falls back to a prompt without a crypto object, so this success result carries
                // no cipher.
                biometricPrompt?.authenticate(promptInfo!!)

            } catch (e: Exception) {
                // For any other failure, the cipher is cleared and the crypto prompt retried once.
                // A second failure is not caught and leaves the click handler.
                settingsViewModel.clearCipher()
                biometricPrompt?.authenticate(promptInfo!!, BiometricPrompt.CryptoObject(settingsViewModel.getCipher()!!))
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.settings_switch_fingerprint -> {
                if (isChecked) {
                    prefs?.getBoolean(getString(R.string.prefs_fingerprint), false)
                }

            }
        }
    }
    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(result: Boolean?) {
            // Null is ignored and true is only logged; only false acts.
            result?.let {
                if (it == false) {
                    // CLEAR_TOP removes activities above an existing login instance, and finishing
                    // the host keeps the settings screen from staying behind it.
                    startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    activity?.finish()
                } else Timber.d("Loading ... ")
            }
        }
    }

    private inner class PrefChangeListener : SharedPreferences.OnSharedPreferenceChangeListener  {
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
             // Only the fingerprint key is handled, and only while the fragment is started, since
             // the listener is removed in onStop.
             if (key == getString(R.string.prefs_fingerprint)) {
                 Timber.d("Pref changed ${key} ${sharedPreferences?.getBoolean(key, false)}")
                 fingerprintSwitch.isChecked = sharedPreferences?.getBoolean(getString(R.string.prefs_fingerprint), false) ?: false
             }

        }

    }
    /**
     * Success callback passed to the biometric prompt. It marks the state secured, checks the
     * switch, saves the pref, which also fires the prefs listener with the same value, and passes
     * the authentication result to the view model.
     */
    fun processBiometricResult(result: BiometricPrompt.AuthenticationResult) {
        Timber.d("Finger! Processing biometric result")
        secured = true
        fingerprintSwitch.isChecked = true
        prefs?.edit()?.putBoolean(getString(R.string.prefs_fingerprint), true)?.apply()

        settingsViewModel.setCipher(result)
        settingsViewModel.offerFingerPrint(false)
        secured = true
        // Dropping the prompt means the next enable attempt builds a new one in showBiometric.
        biometricPrompt = null
    }
}
