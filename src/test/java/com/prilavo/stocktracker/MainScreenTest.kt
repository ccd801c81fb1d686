/*
 * Starts MainActivity under Robolectric for a freshly signed-up user and checks the bottom
 * navigation, back handling between tabs, the start-up pull of trades and watchlist into the local
 * database, logout on a session the server rejects, and a ticker extra opening the quote tab.
 * start() builds the launching intent, optionally carrying "ticker", and idle() flushes the main
 * looper so posted fragment work completes before views are checked.
 */
package com.prilavo.stocktracker

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.HoldingsFragment
import com.prilavo.stocktracker.ui.LoginActivity
import com.prilavo.stocktracker.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen's tabs and back, start-up sync, expired session, ticker in the intent. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : BackendTest() {
    private fun start(ticker: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Only a non-null ticker adds the extra, so start() with no argument gives a plain launch.
        ticker?.let { intent.putExtra("ticker", it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun fiveTabsAndBackGoesToTabBefore() {
        TestBackend.signUp()
        val a = start()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        assertEquals(5, nav.menu.size())
        // Selecting holdings then trades leaves holdings as the tab before, which back must return
        // to.
        nav.selectedItemId = R.id.nav_holdings
        nav.selectedItemId = R.id.nav_trades
        idle()
        // Back goes through the dispatcher, so any callback the activity registered handles it.
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.nav_holdings, nav.selectedItemId)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.fragment_container) is HoldingsFragment)
    }

    @Test
    fun tradesAndWatchlistSyncedFromServerAtStart() {
        TestBackend.signUp()
        // Both records exist only on the server before the activity starts, so finding them
        // locally proves the start-up sync.
        BackendApi.createTrade(Trade(side = "BUY", ticker = "MSFT", date = "2024-01-02", price = 300.0, shares = 2.0))
        BackendApi.addWatchlist("NVDA")
        val db = AppDatabase.get(start())
        TestBackend.waitUntil {
            // The DAO calls are suspending, hence runBlocking inside the polled condition.
            runBlocking { db.tradeDao().tickers() == listOf("MSFT") && db.watchlistDao().exists("NVDA") == 1 }
        }
    }

    @Test
    fun expiredSessionLogsOut() {
        TestBackend.signUp()
        // Both tokens are replaced by values the server rejects, so refreshing cannot rescue the
        // session.
        AuthManager.accessToken = "expired"
        AuthManager.refreshToken = "expired"
        val a = start()
        // Waits until the activity has started something, which must then be the login screen.
        TestBackend.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertFalse(AuthManager.isLoggedIn)
    }

    @Test
    fun tickerInLaunchingIntentOpensItsQuote() {
        TestBackend.signUp()
        val a = start("MSFT")
        idle()
        // The ticker both selects the quote tab and fills its ticker field.
        assertEquals(R.id.nav_quote, a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId)
        assertEquals("MSFT", a.findViewById<TextView>(R.id.tv_ticker)!!.text.toString())
    }
}
