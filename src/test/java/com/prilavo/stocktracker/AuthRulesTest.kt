package com.prilavo.stocktracker

import android.os.Looper
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.StockViewModel
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The session rules jobs 2–16 rest on: token refresh, 401 → refresh → retry, and the error texts shown. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest : BackendTest() {
    private val never: (String) -> BackendApi.AuthResult = { throw AssertionError("refresh must not run") }

    @Test
    fun refreshIfNeededRules() {
        TestBackend.signUp()
        val token = AuthManager.accessToken
        // The session changed since the call started: nothing to refresh.
        assertFalse(AuthManager.refreshIfNeeded(token, AuthManager.sessionVersion - 1, never))
        // Another caller already replaced the failed token: retry with the current one.
        assertTrue(AuthManager.refreshIfNeeded("older-token", refresh = never))
        // Other errors propagate and keep the session.
        assertThrows(IOException::class.java) {
            AuthManager.refreshIfNeeded(refresh = { throw IOException("timeout") })
        }
        assertEquals(token, AuthManager.accessToken)
        // A rejected refresh token ends the session.
        assertFalse(AuthManager.refreshIfNeeded(refresh = { throw Exception("UNAUTHORIZED") }))
        assertFalse(AuthManager.isLoggedIn)
    }

    @Test
    fun expiredTokenRefreshedAndRetriedRejectedRefreshEndsSession() {
        TestBackend.signUp()
        BackendApi.addWatchlist("AAPL")
        AuthManager.accessToken = "expired"
        assertEquals(listOf("AAPL"), BackendApi.fetchWatchlist().map { it.ticker })
        assertNotEquals("expired", AuthManager.accessToken)
        assertTrue(AuthManager.isLoggedIn)

        AuthManager.accessToken = "expired"
        AuthManager.refreshToken = "expired"
        assertEquals("UNAUTHORIZED", assertThrows(Exception::class.java) { BackendApi.fetchWatchlist() }.message)
        assertFalse(AuthManager.isLoggedIn)
    }

    @Test
    fun friendlyErrorBranches() {
        TestBackend.signUp()
        val vm = StockViewModel(AppDatabase.get(RuntimeEnvironment.getApplication()))
        assertEquals("需要更高权限（403）", vm.friendlyError(Exception("HTTP 403: forbidden")))
        assertEquals("请求过于频繁，稍后再试", vm.friendlyError(Exception("HTTP 429: slow down")))
        assertEquals("网络错误：HTTP 500: boom", vm.friendlyError(Exception("HTTP 500: boom")))
        val timeout = runCatching { runBlocking { withTimeout(1) { delay(1_000) } } }.exceptionOrNull()!!
        assertEquals("请求超时", vm.friendlyError(timeout))
        assertEquals("未知错误", vm.friendlyError(Exception()))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.unauthorized.value)
        assertNull(vm.proRequired.value)
        // The session checks come before the status-code ones and raise the UI flags.
        assertEquals("需要 Pro 会员", vm.friendlyError(Exception("HTTP 403: PRO_REQUIRED")))
        assertEquals("登录已过期，请重新登录", vm.friendlyError(Exception("HTTP 401: UNAUTHORIZED")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, vm.proRequired.value)
        assertEquals(true, vm.unauthorized.value)
    }
}
