/*
 * Shows the splash layout and applies a saved interface locale. It then refreshes the auth token
 * off the main thread and hands the outcome to navigateFromSplash, which picks the next screen.
 */
package com.beldaren.remonlineowner.ui

import android.os.Bundle
import androidx.lifecycle.lifecycleScope

import com.lokalise.sdk.Lokalise
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val locale = resources.configuration.locales[0].language
        // The string none is the default for a missing preference and means no locale was chosen.
        // In that case setLocale is skipped, and the device locale read above is only logged.
        val prefsLocale =
            getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE).getString(
                resources.getString(R.string.prefs_locale), "none"
            )

        Timber.d("Current locale: $locale")
        Timber.d("Prefs locale: $prefsLocale")

        if ("none" != prefsLocale) {
            Lokalise.setLocale(prefsLocale!!)
        }

        val repository = (application as RemOnlineDirectorApplication).repository

        // The token refresh runs on IO. Navigation switches back to Main because it starts and
        // finishes activities. Both belong to this activity and stop when it is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val isRefresh = repository.refreshToken()
            launch(Dispatchers.Main) {
                navigateFromSplash(this@SplashActivity, isRefresh, repository)
            }
        }

    }

    /**
     * navigateFromSplash consults this before opening the main screen. As written it returns true
     * for any config, null included.
     */
    internal fun getIsPermissionCanUseApp(config: Config?) = true
}
