package com.prilavo.stocktracker

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that run the app: the stand-in is up before Robolectric creates the app, and
 * every activity a test created is destroyed after it, so none of its work runs into the next test.
 */
abstract class BackendTest {
    private val created = mutableListOf<Activity>()

    @Before
    fun trackActivities() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) { created += a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    @After
    fun destroyActivities() {
        created.filterNot { it.isDestroyed }.forEach { a ->
            val state = (a as? LifecycleOwner)?.lifecycle?.currentState ?: Lifecycle.State.CREATED
            val host = InstrumentationRegistry.getInstrumentation()
            runCatching {
                if (state.isAtLeast(Lifecycle.State.RESUMED)) host.callActivityOnPause(a)
                if (state.isAtLeast(Lifecycle.State.STARTED)) host.callActivityOnStop(a)
                host.callActivityOnDestroy(a)
            }
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startBackend() = TestBackend.start()
    }
}

/**
 * Test helper: starts the backend stand-in (stubs/backend.py) once per test JVM on 127.0.0.1 and
 * points the app at it through the backend.url setting, which ApiConfig reads when first used.
 */
object TestBackend {
    private val names = AtomicInteger()
    val store: File = File.createTempFile("backend", ".db")
    val log: File = File.createTempFile("backend", ".log")

    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val script = File(System.getProperty("stubs.dir", "../stubs"), "backend.py")
        val process = ProcessBuilder(
            "python3", script.path, "--port", "$port", "--db", store.path,
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val base = "http://127.0.0.1:$port"
        repeat(100) {
            if (runCatching { URL("$base/pay/config").readText() }.isSuccess) return@lazy base
            Thread.sleep(100)
        }
        error("backend stand-in did not start: ${log.readText()}")
    }

    fun start() {
        System.setProperty("backend.url", url)
    }

    fun newName(prefix: String = "u") = "$prefix${System.nanoTime() % 1_000_000_000}${names.incrementAndGet()}"

    /** Signs a new user up on the stand-in and stores the session, as the login screen does. */
    fun signUp(pro: Boolean = false): BackendApi.AuthResult {
        val name = newName()
        val auth = BackendApi.register(name, "$name@example.com", "secret1", "", "")
        if (pro) setPro(auth.userId)
        AuthManager.save(
            auth.accessToken, auth.refreshToken, auth.userId, auth.username, auth.email,
            if (pro) "pro" else auth.tier, 0L, auth.createdAt,
        )
        return auth
    }

    /** Makes a user paid in the stand-in's store: test code only, as the billing rule asks. */
    fun setPro(userId: Int) {
        SQLiteDatabase.openDatabase(store.path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("UPDATE users SET tier = 'pro', pro_expires_at = 0 WHERE id = ?", arrayOf(userId))
        }
    }

    /** The last password-reset code the stand-in "mailed" (printed to its output). */
    fun lastResetCode(): String =
        Regex("reset code (\\d{6})").findAll(log.readText()).last().groupValues[1]

    /** Runs the main looper until [done] holds, while the app's background calls reach the stand-in. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** [root] and every view under it, depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The texts shown under [root], in layout order. */
    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }
}
