/*
 * Holds process-wide push state. init must run first: it stores the application context and
 * creates the price_alerts channel, and registerToken and onLogout return early while that context
 * is null. onLogin asks once for notification permission, enables FCM auto-init and fetches the
 * token. registerToken caches the token and uploads it with retries on a background scope.
 * onLogout clears notifications, disables auto-init and unregisters the cached token. Session
 * version checks keep a token from being sent for a session that has since ended.
 */
package com.prilavo.stocktracker.push

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PushManager {
    const val CHANNEL = "price_alerts"
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope for later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        appContext = context.applicationContext
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, "股票价格提醒", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun onLogin(activity: Activity) {
        // Push setup is skipped when no FirebaseApp is initialized, since FirebaseMessaging cannot
        // be used then.
        if (FirebaseApp.getApps(activity).isEmpty()) return
        val prefs = activity.getSharedPreferences("push", Context.MODE_PRIVATE)
        // Only the first login that finds the permission missing shows the prompt. Later logins
        // skip it, even after a denial, because permission_asked stays true.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED &&
            !prefs.getBoolean("permission_asked", false)
        ) {
            prefs.edit().putBoolean("permission_asked", true).apply()
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                2001,
            )
        }

        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // The version is captured before the asynchronous token fetch, so a token that arrives
        // after a logout or re-login is not registered.
        val version = AuthManager.sessionVersion
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (version == AuthManager.sessionVersion) registerToken(token)
            }
            .addOnFailureListener { error -> Log.w("Push", "FCM token unavailable", error) }
    }

    fun registerToken(token: String) {
        val context = appContext ?: return
        // The token is saved before the login check, so onLogout can still unregister a token
        // received while logged out.
        context.getSharedPreferences("push", Context.MODE_PRIVATE)
            .edit()
            .putString("device_token", token)
            .apply()
        if (!AuthManager.isLoggedIn) return
        val expectedVersion = AuthManager.sessionVersion
        scope.launch {
            // There are at most three attempts. After failures it waits 15 s, then 30 s, then 45 s
            // before the loop ends, and each attempt first checks that the same session is still
            // active.
            repeat(3) { attempt ->
                if (!AuthManager.isLoggedIn || AuthManager.sessionVersion != expectedVersion) return@launch
                val accepted = runCatching {
                    BackendApi.withSession(expectedVersion) {
                        BackendApi.updateFcmToken(token)
                    }
                }.isSuccess
                if (accepted) return@launch
                delay(15_000L * (attempt + 1))
            }
        }
    }

    fun onLogout(accessToken: String?) {
        val context = appContext ?: return
        context.getSystemService(NotificationManager::class.java)?.cancelAll()
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
        }

        val token = context.getSharedPreferences("push", Context.MODE_PRIVATE)
            .getString("device_token", null)
        // Unregistering happens only when both tokens are known. A failure is swallowed and not
        // retried.
        if (accessToken != null && token != null) {
            scope.launch {
                runCatching { BackendApi.unregisterFcmToken(accessToken, token) }
            }
        }
    }
}
