/*
 * Exercises the quote tab of MainActivity against the test backend and QuoteFragment's candle
 * aggregation. open() starts MainActivity, navigates to a ticker and waits for the fragment tagged
 * "quote" to expose _b. drawn() renders a chart on a recording Canvas to see the texts it draws
 * and where. The tests fill the screen from the server, follow a dividend badge's touch, drop a
 * late answer for an earlier ticker, load a fund's holding and toggle the watchlist heart, and
 * check the week, month, quarter and year aggregations against hand-made daily candles.
 */
package com.prilavo.stocktracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.prilavo.stocktracker.TestBackend.texts
import com.prilavo.stocktracker.TestBackend.views
import com.prilavo.stocktracker.TestBackend.waitUntil
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.data.toEntity
import com.prilavo.stocktracker.databinding.FragmentQuoteBinding
import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.ui.CandleChartView
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.QuoteFragment
import com.prilavo.stocktracker.ui.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The quote tab against the stand-in, and QuoteFragment's candle aggregation. */
@RunWith(RobolectricTestRunner::class)
class QuoteTest : BackendTest() {
    /**
     * Set by open() or by the aggregation test; quote() finds the fragment through it.
     */
    private lateinit var activity: MainActivity

    private fun open(ticker: String): FragmentQuoteBinding {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.navigateToQuote(ticker)
        // Waits until the fragment's _b is non-null before reading b.
        waitUntil { quote()._b != null }
        return quote().b
    }

    /**
     * The cast fails the test if the "quote" tag is missing or names another fragment.
     */
    private fun quote() = activity.supportFragmentManager.findFragmentByTag("quote") as QuoteFragment

    /** The texts the chart draws and where, as the user would see them. */
    private fun drawn(v: View): List<Pair<String, PointF>> {
        val out = mutableListOf<Pair<String, PointF>>()
        // The bitmap only backs the canvas; only this drawText overload is recorded, so text drawn
        // through other overloads is not captured.
        v.draw(object : Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { out += text to PointF(x, y) }
        })
        return out
    }

    private fun drawnTexts(v: View) = drawn(v).map { it.first }

    @Test
    fun quoteScreenFillsFromServer() {
        TestBackend.signUp()
        val b = open("AAPL")
        val q = BackendApi.fetchQuote("AAPL")
        val dividends = BackendApi.fetchDividends("AAPL")
        val news = BackendApi.fetchNews("AAPL").first()
        waitUntil {
            // The price is shown as "$" plus two decimals, e.g. 189.5 becomes "$189.50"; "09:30"
            // in the intraday chart marks it as drawn.
            b.tvPrice.text.toString() == "$" + "%.2f".format(q.price) && b.candleChart.candles.isNotEmpty() &&
                b.candleChart.dividends.isNotEmpty() && b.cardFundamentals.visibility == View.VISIBLE &&
                b.cardNews.visibility == View.VISIBLE && b.tvEarningsBadge.visibility == View.VISIBLE &&
                "09:30" in drawnTexts(b.intradayChart)
        }
        assertEquals(q.name, b.tvName.text.toString())
        // Every daily candle of the server's history is shown.
        assertEquals(BackendApi.fetchHistory("AAPL").size, b.candleChart.candles.size)
        assertEquals(dividends.map { CandleChartView.Dividend(it.exDate, it.payDate, it.cashAmount, it.frequency) },
            b.candleChart.dividends)
        // The dividends were also cached in the local database.
        assertEquals(dividends.size, runBlocking { AppDatabase.get(activity).dividendDao().getByTicker("AAPL") }.size)
        assertEquals("%.2f".format(BackendApi.fetchFundamentals("AAPL").pe), b.tvPe.text.toString())
        // Market cap as one digit, two decimals and T, e.g. "2.95T".
        assertTrue(b.tvMarketCap.text.toString(), Regex("""\d\.\d{2}T""").matches(b.tvMarketCap.text))
        assertEquals(BackendApi.fetchNextEarnings("AAPL")!!.date, b.tvEarningsDate.text.toString())
        assertEquals("盘后", b.tvEarningsBadge.text.toString())

        // The first news row opens WebViewActivity with that item's url and headline.
        b.newsContainer.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component?.className)
        assertEquals(news.url, next.getStringExtra("extra_url"))
        assertEquals(news.headline, next.getStringExtra("extra_title"))

        // A free user asking for a Pro period gets the membership dialog; the daily candles stay.
        val daily = b.candleChart.candles
        b.tabCandle.performClick()
        b.tabWeek.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("membership") != null }
        // The candles are still the daily list after the refused period.
        assertEquals(daily, b.candleChart.candles)
    }

    /** With real text widths the dividend popup is wider than the plot on the default screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dividendBadgeOpensItsPopupWiderThanThePlot() {
        TestBackend.signUp()
        val b = open("AAPL")
        b.tabCandle.performClick()
        // A width above zero means the chart is laid out, so badge positions are real.
        waitUntil { b.candleChart.dividends.isNotEmpty() && b.candleChart.width > 0 }
        val badge = drawn(b.candleChart).first { it.first == "红" }.second // the label's baseline, 6px under the centre
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and up at the badge's centre make a tap.
            b.candleChart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, badge.x, badge.y - 6f, 0))
        // The popup is drawn on the next render, starting with its dividend label.
        assertTrue(drawnTexts(b.candleChart).any { it.startsWith("分红") })
    }

    @Test
    fun quoteOfAnEarlierTickerArrivingLateIsNotShown() {
        TestBackend.signUp()
        val b = open("MSFT")
        val msft = "$" + "%.2f".format(BackendApi.fetchQuote("MSFT").price)
        waitUntil { b.tvPrice.text.toString() == msft }
        val asked = ProfileScreen.requests("GET /quote/QQQ")
        // QQQ is requested first and MSFT second, so QQQ's answer comes last.
        quote().load("QQQ")
        quote().load("MSFT") // answered at once from the quote cache
        // Waits until the server has received the QQQ request.
        waitUntil { ProfileScreen.requests("GET /quote/QQQ") > asked }
        // Gives QQQ's answer time to arrive and post, then runs it on the main looper.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The screen still shows MSFT and its price, so the later QQQ answer was dropped.
        assertEquals(listOf("MSFT", msft), listOf(b.tvTicker.text.toString(), b.tvPrice.text.toString()))
    }

    @Test
    fun fundHoldingsLoadTickerAndHeartTogglesWatchlist() {
        TestBackend.signUp()
        val b = open("QQQ")
        // The fund holdings card and the intraday chart are both ready before rows are searched.
        waitUntil { b.cardFundHoldings.visibility == View.VISIBLE && "09:30" in drawnTexts(b.intradayChart) }
        // Picks the holdings row whose first text is NVDA.
        val row = views(b.holdingsContainer).drop(1).filterIsInstance<LinearLayout>().first { texts(it).firstOrNull() == "NVDA" }
        row.performClick()
        waitUntil { b.tvTicker.text.toString() == "NVDA" && b.tvPrice.text.startsWith("$") }
        assertEquals("NVIDIA Corporation", b.tvName.text.toString())

        b.btnWatchlist.performClick()
        // The heart's drawable resource tells whether the ticker is saved.
        waitUntil { shadowOf(b.ivWatchlistHeart.drawable).createdFromResId == R.drawable.ic_heart_saved }
        assertEquals(listOf("NVDA"), BackendApi.fetchWatchlist().map { it.ticker })
        b.btnWatchlist.performClick()
        waitUntil { shadowOf(b.ivWatchlistHeart.drawable).createdFromResId == R.drawable.ic_heart_add }
        assertTrue(BackendApi.fetchWatchlist().isEmpty())

        // The server refuses a free user's sixth ticker.
        val five = listOf("AAPL", "TSLA", "MSFT", "AMZN", "GOOGL")
        // Added through the API, so the screen's heart does not know of them.
        five.forEach { BackendApi.addWatchlist(it) }
        b.btnWatchlist.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "添加自选失败：需要 Pro 会员" }
        // The server kept the five and did not add NVDA.
        assertEquals(five, BackendApi.fetchWatchlist().map { it.ticker })
    }

    /** QuoteFragment's aggregation by week, month, quarter and year, fed from the user's candle cache. */
    @Test
    fun proPeriodsAggregateDailyCandles() {
        // A Pro user, so period tabs do not open the membership dialog.
        TestBackend.signUp(pro = true)
        fun c(date: String, o: Double, h: Double, l: Double, cl: Double, v: Long) = Candle(date, o, h, l, cl, v)
        val d1 = c("2024-03-28", 10.0, 12.0, 9.0, 11.0, 100)  // Thu
        val d2 = c("2024-03-29", 11.0, 15.0, 10.0, 14.0, 200) // Fri, same week, month, quarter
        val d3 = c("2024-04-01", 14.0, 16.0, 13.0, 15.0, 300) // Mon: new week, month, quarter
        val d4 = c("2024-05-15", 15.0, 17.0, 12.0, 16.0, 50)  // same quarter as d3
        val d5 = c("2024-12-31", 20.0, 22.0, 18.0, 21.0, 400) // Tue
        val d6 = c("2025-01-02", 21.0, 25.0, 19.0, 24.0, 500) // Thu: same week as d5, new year
        val daily = listOf(d1, d2, d3, d4, d5, d6)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runBlocking {
            // Fills the local candle cache for ZZZZ so the screen shows these six days.
            AppDatabase.get(activity).candleDao()
                .replaceCandles("ZZZZ", daily.map { it.toEntity("ZZZZ") }, System.currentTimeMillis())
        }
        activity.navigateToQuote("ZZZZ")
        // Waits until the chart shows exactly the cached candles.
        waitUntil { quote()._b?.candleChart?.candles == daily }
        val b = quote().b
        b.tabCandle.performClick()

        b.tabWeek.performClick()
        // d1 and d2 merge: open 10, high max(12, 15) = 15, low 9, close 14, volume 300, dated by
        // d1; d5 and d6 give high 25, low 18, close 24, volume 900.
        assertEquals(listOf(c("2024-03-28", 10.0, 15.0, 9.0, 14.0, 300), d3, d4, c("2024-12-31", 20.0, 25.0, 18.0, 24.0, 900)),
            b.candleChart.candles)
        b.tabMonth.performClick()
        // Only d1 and d2 share a month, so the rest stay as they were.
        assertEquals(listOf(c("2024-03-28", 10.0, 15.0, 9.0, 14.0, 300), d3, d4, d5, d6), b.candleChart.candles)
        b.tabQuarter.performClick()
        // d3 and d4 merge in the second quarter: open 14, high 17, low 12, close 16, volume 350.
        assertEquals(listOf(c("2024-03-28", 10.0, 15.0, 9.0, 14.0, 300), c("2024-04-01", 14.0, 17.0, 12.0, 16.0, 350), d5, d6),
            b.candleChart.candles)
        b.tabYear.performClick()
        // All 2024 days merge: open 10, high 22, low 9, close 21, volume 100 + 200 + 300 + 50 +
        // 400 = 1050; d6 alone opens 2025.
        assertEquals(listOf(c("2024-03-28", 10.0, 22.0, 9.0, 21.0, 1050), d6), b.candleChart.candles)
        b.tabDay.performClick()
        // Back on the day tab the original daily candles return.
        assertEquals(daily, b.candleChart.candles)
        // A Pro user switched through every period without the membership dialog appearing.
        assertFalse(activity.supportFragmentManager.findFragmentByTag("membership") != null)
    }
}
