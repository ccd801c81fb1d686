/*
 * Checks push handling through PriceMessagingService: a new device token is stored by the backend
 * while the user is signed in and removed at logout, and a price alert notifies only the signed-in
 * user, with a tap that reaches that ticker's quote. serverTokens() reads the backend's store
 * directly, and the tests poll it because registration and removal run asynchronously. The alert
 * test follows the notification's content intent through LoginActivity to the MainActivity it
 * starts.
 */
package com.prilavo.stocktracker

import android.Manifest
import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import com.google.firebase.messaging.RemoteMessage
import com.prilavo.stocktracker.push.PriceMessagingService
import com.prilavo.stocktracker.ui.LoginActivity
import com.prilavo.stocktracker.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Device token kept by the backend while signed in; a price alert opens its ticker's quote. */
@RunWith(RobolectricTestRunner::class)
class PushTest : BackendTest() {
    /**
     * Opened read-only on each call, so every poll sees the store's current rows.
     */
    private fun serverTokens(userId: Int): List<String> =
        SQLiteDatabase.openDatabase(TestBackend.store.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT token FROM device_tokens WHERE user_id = ?", arrayOf("$userId")).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }

    @Test
    fun newTokenRegisteredAndRemovedAtLogout() {
        val auth = TestBackend.signUp()
        val token = TestBackend.newName("device")
        // setupService creates the service; onNewToken is called directly as the messaging library
        // would call it.
        Robolectric.setupService(PriceMessagingService::class.java).onNewToken(token)
        // A failed read counts as not yet, so the poll keeps going instead of failing.
        TestBackend.waitUntil { runCatching { serverTokens(auth.userId) }.getOrNull() == listOf(token) }
        // Logging out from MainActivity must also remove the token on the server.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().logout()
        TestBackend.waitUntil { runCatching { serverTokens(auth.userId) }.getOrNull()?.isEmpty() == true }
    }

    @Test
    fun alertForSignedInUserNotifiesAndTapOpensQuote() {
        val auth = TestBackend.signUp()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(PriceMessagingService::class.java)
        // Builds a price alert for TSLA addressed to userId.
        fun alert(userId: Int) = RemoteMessage.Builder("alerts@fcm.googleapis.com")
            .setData(mapOf("type" to "price_alert", "user_id" to "$userId", "ticker" to "TSLA")).build()

        // An alert for another user id must show nothing.
        service.onMessageReceived(alert(auth.userId + 1))
        assertTrue(notifications.allNotifications.isEmpty())
        service.onMessageReceived(alert(auth.userId))
        // single() also checks that exactly one notification was shown.
        val shown = notifications.allNotifications.single()
        assertEquals("TSLA 价格提醒", shadowOf(shown).contentTitle)

        // The intent the notification's pending intent would launch when tapped.
        val tap = shadowOf(shown.contentIntent).savedIntent
        val login = Robolectric.buildActivity(LoginActivity::class.java, tap).setup().get()
        // A signed-in user is passed on to MainActivity with the ticker kept.
        val main = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals("TSLA", main.getStringExtra("ticker"))
    }
}
