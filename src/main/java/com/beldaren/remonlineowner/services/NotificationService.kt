/*
 * Receives Firebase push messages and stores the OTP code and optional enabled flag they carry in
 * the settings data source. If the user is authenticated, it broadcasts an intent with the push
 * action. Otherwise it posts a high-priority notification. onCreate must run before the other
 * callbacks, because it fetches the shared settings data source from the application object. A
 * refreshed device token is saved to the same store.
 */
package com.beldaren.remonlineowner.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import timber.log.Timber

class NotificationService : FirebaseMessagingService() {

    /**
     * Assigned in onCreate from the application object; both onMessageReceived and onNewToken
     * depend on it being set first.
     */
    private lateinit var settingsDataSource: ISettingsDataSource
    override fun onCreate() {
        super.onCreate()
        settingsDataSource = (applicationContext as RemOnlineDirectorApplication).settingsDataSource
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("PUSH: Message: ${remoteMessage.data.keys}")
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val notificationBody = remoteMessage.notification!!.body
        Timber.d("PUSH: Message string: ${remoteMessage.notification?.icon}")
        //Intent to show when click
        val intent = Intent()
        // When is_enabled is present, toBoolean yields true only for the text "true" in any case,
        // so any other value stores false. Without the key, the enabled flag is stored as null.
        if (remoteMessage.data.containsKey("is_enabled")) {
            settingsDataSource.setOTP(
                remoteMessage.data["otp"]!!,
                remoteMessage.data["is_enabled"].toBoolean()
            )

        } else {
            settingsDataSource.setOTP(remoteMessage.data["otp"]!!, null)
        }
        intent.action = "com.beldaren.PUSH_ACTION"

        // An authenticated session gets a broadcast carrying the push action; only an
        // unauthenticated one gets a visible notification.
        if (settingsDataSource.isAuthenticated()) {
            sendBroadcast(intent)

        } else {
            Timber.d("PUSH: params: ${intent.getStringExtra(getString(R.string.push_otp_key))} ${intent.getBooleanExtra(getString(R.string.push_is_enabled_key), false)}")
            val resultPendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            //Set notification
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from Android O. Creating a channel with an id that
            // already exists updates it rather than adding a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    getString(R.string.default_notification_channel_id),
                    "RemPUSHChannel",
                    NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = "Description"
                notificationManager.createNotificationChannel(channel)
            }
            val notificationBuilder = NotificationCompat.Builder(
                this,
                getString(R.string.default_notification_channel_id)
            )
                .setContentText(notificationBody)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.ic_logo_small)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.drawable.ic_logo_small
                    )
                )
                .setChannelId(getString(R.string.default_notification_channel_id))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)

            // Assigning flags replaces the builder's flags, including the ongoing flag from
            // setOngoing, with just auto-cancel and no-clear.
            val notification = notificationBuilder.build().apply {
                flags =
                    Notification.FLAG_AUTO_CANCEL or Notification.FLAG_NO_CLEAR
            }
            // The fixed id 0 makes each new notification replace the previous one rather than
            // stack.
            notificationManager.notify(0, notification)
        }
    }

    override fun onNewToken(token: String) {
        settingsDataSource.setDeviceToken(token)
    }
}
