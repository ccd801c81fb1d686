/*
 * Handles Firebase Cloud Messaging callbacks. A new token is passed to PushManager.registerToken.
 * An incoming data message becomes a notification that opens LoginActivity with the ticker as an
 * extra. The message is dropped unless a user is logged in, its user_id matches that user, its
 * type is price_alert and, on Android 13 or later, notification permission is granted.
 */
package com.prilavo.stocktracker.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.ui.LoginActivity

/** 处理云端价格提醒推送。 */
class PriceMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushManager.registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message sent while logged out, or one with another user's id, is ignored silently and
        // not kept for later.
        if (
            !AuthManager.isLoggedIn ||
            data["user_id"] != AuthManager.userId.toString() ||
            data["type"] != "price_alert"
        ) {
            return
        }
        // Below Android 13 no runtime permission exists, so the check starts at TIRAMISU; without
        // the permission the alert is discarded.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val ticker = data["ticker"] ?: return
        val intent = Intent(this, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("ticker", ticker)
        }
        // The ticker's hash serves as both the request code and the notification id. A newer alert
        // for the same ticker therefore replaces the shown notification, and FLAG_UPDATE_CURRENT
        // refreshes its extras instead of stacking entries.
        val pendingIntent = PendingIntent.getActivity(
            this,
            ticker.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The title and body fall back to text built from the ticker when the payload leaves them
        // out.
        val notification = NotificationCompat.Builder(this, PushManager.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(data["title"] ?: "$ticker 价格提醒")
            .setContentText(data["body"] ?: "$ticker 已触达提醒价格")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(ticker.hashCode(), notification)
    }
}
