package com.prilavo.stocktracker

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.ui.MainActivity
import java.time.Duration
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Test helpers of the profile and membership tests: the profile tab reached as a user reaches it,
 * what a screen or dialog shows, the stand-in's request log and store.
 */
object ProfileScreen {
    /**
     * Starts the main screen for the signed-in user, taps the profile tab and waits for its refresh.
     * The controller's get() is the activity in use, also after the app recreates it.
     */
    fun openProfile(): Pair<ActivityController<MainActivity>, View> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.nav_profile)!!.performClick()
        var profile: Fragment? = null
        TestBackend.waitUntil {
            profile = activity.supportFragmentManager.findFragmentByTag("profile")
            profile?.isResumed == true && profile!!.lifecycleScope.coroutineContext[Job]!!.children.none()
        }
        return controller to profile!!.requireView()
    }

    fun View.textViews(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
        else -> emptyList()
    }

    /** The texts of the visible text views under this view. */
    fun View.texts() = textViews().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    fun View.withText(text: String) = textViews().first { it.text.toString() == text }

    fun latestDialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** How many requests the stand-in has logged with [line] in them, e.g. "PUT /auth/change-email". */
    fun requests(line: String) = TestBackend.log.readLines().count { line in it }

    fun storeExec(sql: String, vararg args: Any?) =
        SQLiteDatabase.openDatabase(TestBackend.store.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL(sql, args)
        }

    fun storeQuery(sql: String, vararg args: String): List<String> =
        SQLiteDatabase.openDatabase(TestBackend.store.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }

    /** Like TestBackend.waitUntil, but also lets the app's delays (e.g. polling) run on the main looper. */
    fun waitWithClock(done: () -> Boolean) = TestBackend.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }
}
