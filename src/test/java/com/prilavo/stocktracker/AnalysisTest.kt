package com.prilavo.stocktracker

import android.view.View
import android.widget.TextView
import com.prilavo.stocktracker.ui.MainActivity
import com.prilavo.stocktracker.ui.MembershipDialog
import com.prilavo.stocktracker.ui.PnlCalendarView
import com.prilavo.stocktracker.ui.SectorPieView
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The holdings tab's analysis pane (Pro), and the daily P&L replay it rests on. */
@RunWith(RobolectricTestRunner::class)
class AnalysisTest : BackendTest() {
    private fun click(a: MainActivity, id: Int) { a.findViewById<View>(id)!!.performClick(); Portfolio.idle() }
    private fun signed(v: Double) = (if (v >= 0) "+" else "") + "%.2f".format(v)

    /** Opens the analysis pane once the holdings show, and steps the calendar back to [date]'s month. */
    private fun openAnalysisAt(date: String): MainActivity {
        val a = Portfolio.openTab(R.id.nav_holdings)
        TestBackend.waitUntil { a.findViewById<View>(R.id.scroll_content)!!.visibility == View.VISIBLE }
        click(a, R.id.tab_analysis)
        repeat(ChronoUnit.MONTHS.between(YearMonth.parse(date.take(7)), YearMonth.now()).toInt()) {
            click(a, R.id.btn_prev_period)
        }
        return a
    }

    @Test
    fun analysisPaneDrawsCalendarTrendStatsNavBenchmarkAndSectors() {
        TestBackend.signUp(pro = true)
        val aapl = Portfolio.closes("AAPL")
        val tsla = Portfolio.closes("TSLA")
        val i = aapl.size - 25
        val d = aapl[i].first
        Portfolio.trades("BUY AAPL $d 100 10", "BUY TSLA $d 100 5")
        // by hand: the buy day from the price paid, then close to close
        val daily = (i until aapl.size).map { k ->
            if (k == i) 10 * (aapl[k].second - 100) + 5 * (tsla[k].second - 100)
            else 10 * (aapl[k].second - aapl[k - 1].second) + 5 * (tsla[k].second - tsla[k - 1].second)
        }
        fun total(prefix: String) = (i until aapl.size).filter { aapl[it].first.startsWith(prefix) }.sumOf { daily[it - i] }
        val a = openAnalysisAt(d)
        fun text(id: Int) = a.findViewById<TextView>(id)!!.text.toString()
        fun shown(id: Int) = a.findViewById<View>(id)!!.visibility == View.VISIBLE

        val month = total(d.take(7))
        TestBackend.waitUntil { text(R.id.tv_cal_total_pnl) == signed(month) }
        // nothing was held when the month began: the percent is of the month's purchases (1500)
        assertEquals(signed(month / 1500 * 100) + "%", text(R.id.tv_cal_total_pct))
        val cal = a.findViewById<View>(R.id.cal_grid)!!
        assertTrue(Portfolio.drawnTexts(Portfolio.draw(cal)).contains(signed(daily[0])))
        click(a, R.id.btn_show_pct)
        val pctLabels = Portfolio.drawnTexts(Portfolio.draw(cal))
        assertFalse(pctLabels.contains(signed(daily[0])))
        assertTrue(pctLabels.contains("0.00%"))   // the buy day has no earlier value to divide by
        click(a, R.id.btn_cal_year)
        assertEquals("${d.take(4)}年 盈亏 (USD)", text(R.id.tv_cal_period_title))
        assertEquals(signed(total(d.take(4))), text(R.id.tv_cal_total_pnl))

        assertEquals(listOf("${daily.count { it > 0 }}", "${daily.count { it < 0 }}"),
            listOf(text(R.id.tv_win_days), text(R.id.tv_lose_days)))
        val trend = Portfolio.draw(a.findViewById(R.id.trend_chart)!!)
        assertTrue(trend.hasDrawnPath())
        assertTrue(Portfolio.drawnTexts(trend).contains("$d ~ ${aapl.last().first}"))

        TestBackend.waitUntil { shown(R.id.card_portfolio_history) && shown(R.id.card_benchmark) && shown(R.id.card_sector) }
        assertTrue(Portfolio.draw(a.findViewById(R.id.nav_chart)!!).hasDrawnPath())
        val bench = Portfolio.draw(a.findViewById(R.id.benchmark_chart)!!)
        assertEquals(2, (0 until bench.pathPaintHistoryCount).map { bench.getDrawnPathPaint(it).color }.toSet().size)
        val legend = Portfolio.drawnTexts(bench)
        listOf("组合", "SPY").forEach { s -> assertTrue(legend.toString(), legend.any { it.matches(Regex("$s [+-]\\d+\\.\\d\\d%")) }) }
        val pie = a.findViewById<SectorPieView>(R.id.sector_pie)!!
        assertEquals(setOf("信息技术", "非必需消费品"), pie.slices.map { it.label }.toSet())
    }

    @Test
    fun freeUserGetsTheMembershipDialogInstead() {
        TestBackend.signUp()
        Portfolio.trades("BUY AAPL 2024-03-01 100 10")
        val a = Portfolio.openTab(R.id.nav_holdings)
        click(a, R.id.tab_analysis)
        assertTrue(a.supportFragmentManager.findFragmentByTag("membership") is MembershipDialog)
        assertEquals(View.GONE, a.findViewById<View>(R.id.scroll_analysis)!!.visibility)
    }

    @Test
    fun dailyPnlReplaysBuysHoldingsAndSellsDayByDay() {
        TestBackend.signUp(pro = true)
        val c = Portfolio.closes("AAPL")
        // eight trading days within one month, some months back
        val i = (c.size - 60 downTo 0).first { c[it].first.take(7) == c[it + 7].first.take(7) }
        val d = (0..7).map { c[i + it].first }
        val p = (0..7).map { c[i + it].second }
        Portfolio.trades("BUY AAPL ${d[0]} 100 10", "BUY AAPL ${d[2]} 90 5", "SELL AAPL ${d[4]} 120 8", "SELL AAPL ${d[6]} 130 20")
        val want = mapOf(
            d[0] to (p[0] - 100) * 10,
            d[1] to (p[1] - p[0]) * 10,
            d[2] to (p[2] - p[1]) * 10 + (p[2] - 90) * 5,
            d[3] to (p[3] - p[2]) * 15,
            d[4] to (p[4] - p[3]) * 15 + (120 - p[4]) * 8,
            d[5] to (p[5] - p[4]) * 7,
            // selling 20 of the 7 held counts 7; with nothing held, later days are left out
            d[6] to (p[6] - p[5]) * 7 + (130 - p[6]) * 7,
        )
        val cal = openAnalysisAt(d[0]).findViewById<PnlCalendarView>(R.id.cal_grid)!!
        TestBackend.waitUntil { cal.dayData.isNotEmpty() }
        assertEquals(want.keys, cal.dayData.keys)
        want.forEach { (day, v) -> assertEquals(day, v, cal.dayData.getValue(day), 1e-6) }
    }
}
