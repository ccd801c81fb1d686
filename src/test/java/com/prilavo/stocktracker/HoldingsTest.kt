package com.prilavo.stocktracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.MainActivity
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas

/** Holdings worked out from the user's trades by the chosen cost method, priced by quotes. */
@RunWith(RobolectricTestRunner::class)
class HoldingsTest : BackendTest() {
    @Test
    fun holdingsFollowTheChosenCostMethodAndOpenTheQuote() {
        TestBackend.signUp()
        Portfolio.trades("BUY MSFT 2024-03-01 100 10", "BUY MSFT 2024-03-04 200 10", "SELL MSFT 2024-03-05 300 10")
        val q = JSONObject(URL("${TestBackend.url}/quote/MSFT").readText())
        val price = q.getDouble("price")
        val prev = q.getDouble("prevClose")
        var activity = Portfolio.openTab(R.id.nav_holdings)
        fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
        TestBackend.waitUntil { text(R.id.tv_total_value) == "$%.2f".format(10 * price) && text(R.id.tv_today_pnl) != "--" }
        // diluted (the default): the sale lowers the cost of the 10 left to 0, nothing realized
        assertEquals(listOf("$0.00", "+$0.00", Portfolio.money(10 * price)),
            listOf(text(R.id.tv_total_cost), text(R.id.tv_realized_pnl), text(R.id.tv_unrealized_pnl)))
        val today = 10 * (price - prev)
        assertEquals(Portfolio.money(today) + " (%.2f%%)".format(today / (10 * prev) * 100), text(R.id.tv_today_pnl))

        activity.findViewById<View>(R.id.btn_cost_fifo)!!.performClick()
        assertEquals(listOf("$2000.00", "+$2000.00", Portfolio.money(10 * (price - 200))),
            listOf(text(R.id.tv_total_cost), text(R.id.tv_realized_pnl), text(R.id.tv_unrealized_pnl)))
        // the choice is kept: the app started again computes by FIFO
        activity = Portfolio.openTab(R.id.nav_holdings)
        TestBackend.waitUntil { text(R.id.tv_realized_pnl) == "+$2000.00" }
        activity.findViewById<View>(R.id.btn_cost_average)!!.performClick()
        assertEquals(listOf("$1500.00", "+$1500.00"), listOf(text(R.id.tv_total_cost), text(R.id.tv_realized_pnl)))

        // rows: header, divider, MSFT; a tap opens its quote
        activity.findViewById<ViewGroup>(R.id.holdings_container)!!.getChildAt(2).performClick()
        TestBackend.waitUntil { activity.findViewById<TextView>(R.id.tv_ticker)?.text?.toString() == "MSFT" }
    }
}

/** Shared steps of the portfolio tests (holdings, analysis, trades). */
object Portfolio {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Puts trades "SIDE TICKER DATE PRICE SHARES [COMMISSION]" on the stand-in for the signed-in user. */
    fun trades(vararg specs: String) = specs.map { s ->
        val f = s.split(" ")
        BackendApi.createTrade(Trade(0, f[0], f[1], f[2], f[3].toDouble(), f[4].toDouble(), f.getOrNull(5)?.toDouble() ?: 0.0))
    }

    /** Starts the main screen for the signed-in user, waits for the trade sync, and taps a bottom tab. */
    fun openTab(navId: Int): MainActivity {
        val onServer = BackendApi.fetchTrades().size
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dao = AppDatabase.get(activity).tradeDao()
        TestBackend.waitUntil { runBlocking { dao.allTrades().first() }.size == onServer }
        activity.findViewById<View>(navId)!!.performClick()
        idle()
        return activity
    }

    /** The stand-in's daily closes of [ticker], oldest first. */
    fun closes(ticker: String): List<Pair<String, Double>> {
        val arr = JSONArray(URL("${TestBackend.url}/history/$ticker?days=800").readText())
        return (0 until arr.length()).map { arr.getJSONObject(it).let { c -> c.getString("date") to c.getDouble("close") } }
    }

    fun money(v: Double) = (if (v >= 0) "+" else "") + "$" + "%.2f".format(v)

    /** Lays [view] out at a fixed width and draws it, returning what was drawn. */
    fun draw(view: View): ShadowCanvas {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, view.measuredHeight)
        val canvas = Canvas(Bitmap.createBitmap(720, view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas)
    }

    fun drawnTexts(c: ShadowCanvas) = (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text }
}
