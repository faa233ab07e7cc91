/*
 * Shows a blocking screen for a user without access and leads them back to login. The required
 * AccessType extra chooses the title and description, and the description is prefixed with the
 * date from NoAccessViewModel.paidTill. The logout button and the back key both start logout in
 * the view model. When its loading status turns false, the activity opens LoginActivity and
 * finishes itself.
 */
package com.beldaren.remonlineowner.ui.no_access

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.extentions.toHtmlSpan
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.login.LoginActivity
import timber.log.Timber

class NoAccessActivity : BaseActivity() {

    companion object {
        const val ACCESS_TYPE = "ACCESS_TYPE"
    }

    private lateinit var viewModel: NoAccessViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: the non-null cast throws if it is missing.
        val accessType = intent.getSerializableExtra(ACCESS_TYPE) as AccessType
        viewModelFactory = (application as RemOnlineDirectorApplication).viewModelFactory
        viewModel = ViewModelProvider(this, viewModelFactory).get(NoAccessViewModel::class.java)

        setContentView(R.layout.activity_no_access)
        this.setStatusBar()

        findViewById<TextView>(R.id.title_tv).text = accessType.title?.let { getString(it) }
        // The paid-till sentence appears only with a description; a null description leaves the
        // subtitle empty.
        findViewById<TextView>(R.id.sub_title_tv).text = accessType.description?.let {
            "${getString(R.string.paywall_body_description_year, viewModel.paidTill)} ${getString(it)}".toHtmlSpan()
        }
        findViewById<FrameLayout>(R.id.button_logout).setOnClickListener {
            viewModel.logout()
        }
        // A null value is ignored and true only logs; false means logout is over, so the user is
        // sent to login with clear-top.
        viewModel.loadingStatus.observe(this) {
            it?.let { loading ->
                if (!loading) {
                    startActivity(
                        Intent(
                            this,
                            LoginActivity::class.java
                        ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    finish()
                } else {
                    Timber.d("Loading ... ")
                }
            }

        }
    }


    /**
     * Logout is only launched here, and the activity closes without waiting for it.
     */
    override fun onBackPressed() {
        viewModel.logout()
        super.onBackPressed()
    }
}
