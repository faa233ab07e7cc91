/*
 * Chooses the screen that follows the splash and finishes the splash in every branch. A user who
 * is authenticated and whose token refresh succeeded goes on to a license and permission check
 * against the loaded config. Everyone else ends at the login screen, as does anyone whose check
 * raises an exception.
 */
package com.beldaren.remonlineowner.ui

import android.content.Intent

import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.AccessType
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.ui.login.LoginActivity
import com.beldaren.remonlineowner.ui.no_access.NoAccessActivity

import java.util.Calendar

import timber.log.Timber

internal fun navigateFromSplash(
    activity: SplashActivity,
    isRefresh: Boolean,
    repository: IRepository
) {
    val application = activity.application as RemOnlineDirectorApplication
    // Both conditions must hold, so a stored session whose refresh failed still goes to login.
    if (application.settingsDataSource.isAuthenticated() && isRefresh) {
        try {
            // Runs on the main thread, since SplashActivity calls this function from a Main
            // coroutine.
            val config = repository.getConfig()
            val activeTill = config?.company?.license?.activeTill
            // A missing config or a missing expiry skips the license test and falls through to the
            // permission check in the else branch.
            if (config != null && activeTill != null) {
                val activeDate = Calendar.getInstance()
                // activeTill is treated as epoch milliseconds.
                activeDate.timeInMillis = activeTill

                // The test is strictly after now. With activeTill one second in the past, or equal
                // to the current time, the result is false and the user gets NO_LICENSE.
                if (activeDate.after(Calendar.getInstance())) {
                    if (activity.getIsPermissionCanUseApp(config)) {
                        Timber.d("Calling Main")
                        val intent = Intent(activity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        activity.startActivity(intent)
                        activity.finish()
                    } else {
                        val intent = Intent(activity, NoAccessActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // NoAccessActivity receives the reason as the ACCESS_TYPE extra, here
                        // NO_ACCESS_APP for a valid license without app permission.
                        intent.putExtra("ACCESS_TYPE", AccessType.NO_ACCESS_APP)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                } else {
                    val intent = Intent(activity, NoAccessActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("ACCESS_TYPE", AccessType.NO_LICENSE)
                    activity.startActivity(intent)
                    activity.finish()
                }
            } else {
                if (activity.getIsPermissionCanUseApp(config)) {
                    Timber.d("Calling Main")
                    val intent = Intent(activity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(intent)
                    activity.finish()
                } else {
                    val intent = Intent(activity, NoAccessActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("ACCESS_TYPE", AccessType.NO_ACCESS_APP)
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
        } catch (e: Exception) {
            Timber.d("Calling Login" + e.message)
            val intent = Intent(activity, LoginActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    } else {
        Timber.d("Calling Login")
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
        activity.finish()
    }
}
