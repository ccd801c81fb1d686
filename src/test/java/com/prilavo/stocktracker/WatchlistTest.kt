/*
 * Drives the watchlist tab of MainActivity under Robolectric, using TestBackend for account setup,
 * view helpers and polling, and BackendApi to seed and check the server-side list. Each test
 * prepares the account first, then calls start() and acts on the fragment's binding, waiting on
 * asynchronous loads with waitUntil. One test covers an empty list, adding a ticker through search
 * suggestions and opening its quote. The other covers a five-ticker list at the free limit,
 * removal through the long-press menu and moving a ticker into a new group.
 */
package com.prilavo.stocktracker

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.prilavo.stocktracker.TestBackend.texts
import com.prilavo.stocktracker.TestBackend.views
import com.prilavo.stocktracker.TestBackend.waitUntil
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.databinding.FragmentWatchlistBinding
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.QuoteFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The watchlist tab against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WatchlistTest : BackendTest() {
    /**
     * Set only by start(), so every test must call start() before touching these fields.
     */
    private lateinit var activity: MainActivity
    private lateinit var b: FragmentWatchlistBinding

    private fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment's view appears asynchronously, and requireView() below throws while it is
        // still null, so this wait must come first.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("watchlist")?.view != null }
        b = FragmentWatchlistBinding.bind(activity.supportFragmentManager.findFragmentByTag("watchlist")!!.requireView())
    }

    /**
     * Skips the container's first child and takes only LinearLayout children. It matches a row
     * whose first text equals the ticker and returns null when none does.
     */
    private fun row(ticker: String) =
        views(b.watchlistContainer).drop(1).filterIsInstance<LinearLayout>().firstOrNull { texts(it).firstOrNull() == ticker }

    /**
     * A row counts as priced once any of its texts starts with "$". A missing row gives false,
     * because null == true is false.
     */
    private fun priced(ticker: String) = row(ticker)?.let { r -> texts(r).any { it.startsWith("$") } } == true

    /**
     * Clicks by position in the newest AlertDialog's list, so it must directly follow the action
     * that opened that dialog.
     */
    private fun pick(item: Int) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.listView.performItemClick(null, item, item.toLong())
    }

    @Test
    fun newUserAddsBySearchAndTapOpensQuote() {
        TestBackend.signUp()
        start()
        waitUntil { b.tvEmpty.visibility == View.VISIBLE }
        assertEquals("共 0 只", b.tvCount.text.toString())

        b.btnAddWatchlist.performClick()
        b.btnSearchConfirm.performClick() // empty entry: nothing added, bar stays open
        assertEquals(View.VISIBLE, b.searchBar.visibility)

        b.etSearch.setText("NVD")
        // Advances the main-looper clock by 300 ms so that work posted with a delay up to that
        // long runs before the suggestions are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { texts(b.suggestionList).contains("NVDA") }
        b.suggestionList.getChildAt(0).performClick()
        waitUntil { priced("NVDA") }
        assertEquals("共 1 只", b.tvCount.text.toString())
        assertEquals(View.GONE, b.tvEmpty.visibility)
        assertEquals(listOf("NVDA"), BackendApi.fetchWatchlist().map { it.ticker })

        row("NVDA")!!.performClick()
        waitUntil { (activity.supportFragmentManager.findFragmentByTag("quote") as? QuoteFragment)?._b?.tvTicker?.text?.toString() == "NVDA" }
    }

    @Test
    fun syncedListFreeLimitRemoveAndRegroup() {
        TestBackend.signUp()
        val five = listOf("AAPL", "TSLA", "MSFT", "AMZN", "GOOGL")
        // Seeded through the backend before start(), so the tab shows these tickers on its first
        // load.
        five.forEach { BackendApi.addWatchlist(it) }
        start()
        waitUntil { five.all { priced(it) } }
        assertEquals("共 5 只", b.tvCount.text.toString())

        // A free user at the limit gets the membership dialog instead of a sixth ticker.
        b.btnAddWatchlist.performClick()
        b.etSearch.setText("NVDA")
        b.btnSearchConfirm.performClick()
        // Runs pending main-thread work so that the membership fragment's transaction is committed
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("membership"))
        assertEquals(five, BackendApi.fetchWatchlist().map { it.ticker })

        row("TSLA")!!.performLongClick()
        pick(1) // 删除自选
        waitUntil { row("TSLA") == null && b.tvCount.text.toString() == "共 4 只" }
        assertEquals(five - "TSLA", BackendApi.fetchWatchlist().map { it.ticker })

        row("AAPL")!!.performLongClick()
        pick(0) // 修改分组
        // getLatestDialog() now returns the follow-up dialog opened by the previous pick, so this
        // index applies to that list.
        pick(0) // 新建分组…
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails unless the name dialog holds exactly one EditText.
        views(d.window!!.decorView).filterIsInstance<EditText>().single().setText("科技")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The group header reads as the name followed by its member count in parentheses, here one
        // ticker.
        waitUntil { texts(b.watchlistContainer).contains("科技 (1)") }
        assertEquals("科技", BackendApi.fetchWatchlist().single { it.ticker == "AAPL" }.groupName)
    }
}
