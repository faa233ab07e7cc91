package com.beldaren.remonlineowner.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.model.common.Failure
import com.google.android.material.snackbar.Snackbar

/**
 * Every screen: shown in the language chosen in the app, with the app's ViewModel factory.
 */
open class BaseActivity : AppCompatActivity() {

    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(newBase.getLocale())
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        viewModelFactory = (application as RemOnlineDirectorApplication).viewModelFactory
        super.onCreate(savedInstanceState)
    }

    /**
     * The language may have been changed on another screen since this one was built.
     */
    override fun onResume() {
        super.onResume()
        if (resources.configuration.locales[0] != getLocale()) recreate()
    }

    fun setStatusBar() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.blue_primary)
    }

    /**
     * Shows why a request failed on top of [view].
     */
    fun processRequestError(failure: Failure, view: View) {
        showTopSnack(view, failure.stringId?.let { getString(it) } ?: failure.errorMessage)
    }

    fun showSnackError(message: String) {
        showTopSnack(findViewById(android.R.id.content), message)
    }

    /**
     * Starts [intent], or says so when no app on the device can handle it.
     */
    fun startIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showSnackError(getString(R.string.notify_error_common))
        }
    }

    private fun showTopSnack(view: View, message: String) {
        val snack = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(ContextCompat.getColor(this, R.color.red100_mobile))
        (snack.view.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = Gravity.TOP
            snack.view.layoutParams = it
        }
        snack.show()
    }
}
