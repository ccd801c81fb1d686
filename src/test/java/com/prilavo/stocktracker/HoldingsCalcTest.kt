package com.prilavo.stocktracker

import com.prilavo.stocktracker.model.Holding
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.utils.CostMethod
import com.prilavo.stocktracker.utils.HoldingsCalc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** HoldingsCalc's three cost methods, checked against numbers worked out by hand. */
class HoldingsCalcTest {
    private var id = 0
    private fun t(side: String, date: String, price: Double, shares: Double, ticker: String = "AAPL") =
        Trade(++id, side, ticker, date, price, shares)

    private fun calc(method: CostMethod, vararg ts: Trade) = HoldingsCalc.compute(ts.toList(), method)

    /** shares, avgCost, totalCost, totalBuyCost, realizedPnl, realizedCostBasis */
    private fun check(h: Holding?, vararg want: Double) = assertEquals(
        want.toList(),
        listOf(h!!.shares, h.avgCost, h.totalCost, h.totalBuyCost, h.realizedPnl, h.realizedCostBasis)
            .map { Math.round(it * 1e6) / 1e6 },
    )

    @Test
    fun averageMovesOnBuysAndBooksSellsAtTheRunningAverage() {
        val b1 = t("BUY", "2024-01-02", 5.0, 10.0)
        val b2 = t("BUY", "2024-01-03", 8.0, 10.0)
        val msft = t("BUY", "2024-01-03", 50.0, 2.0, "MSFT")
        val both = calc(CostMethod.AVERAGE, b1, b2, msft)
        assertEquals(setOf("AAPL", "MSFT"), both.keys)
        assertEquals("MSFT", both["MSFT"]!!.ticker)
        check(both["AAPL"], 20.0, 6.5, 130.0, 130.0, 0.0, 0.0)
        val s1 = t("SELL", "2024-01-04", 10.0, 5.0)
        check(calc(CostMethod.AVERAGE, b1, b2, s1)["AAPL"], 15.0, 6.5, 97.5, 130.0, 17.5, 32.5)
        // a buy after the sell averages with the 15 left: (97.5 + 50) / 20
        val b3 = t("BUY", "2024-01-05", 10.0, 5.0)
        check(calc(CostMethod.AVERAGE, b1, b2, s1, b3)["AAPL"], 20.0, 7.375, 147.5, 180.0, 17.5, 32.5)
        // selling 30 of 20 held: only 20 count, the position closes and keeps its realized P&L
        val s2 = t("SELL", "2024-01-08", 8.0, 30.0)
        check(calc(CostMethod.AVERAGE, b1, b2, s1, b3, s2)["AAPL"], 0.0, 7.375, 0.0, 180.0, 30.0, 180.0)
    }

    @Test
    fun fifoSellsTheOldestLotsFirst() {
        // given out of date order: the replay sorts by date
        val b2 = t("BUY", "2024-01-03", 8.0, 10.0)
        val s1 = t("SELL", "2024-01-04", 10.0, 15.0)
        val b1 = t("BUY", "2024-01-02", 5.0, 10.0)
        check(calc(CostMethod.FIFO, b2, s1, b1)["AAPL"], 5.0, 8.0, 40.0, 130.0, 60.0, 90.0)
        // selling 10 of the 5 left: only 5 count
        val s2 = t("SELL", "2024-01-05", 12.0, 10.0)
        check(calc(CostMethod.FIFO, b2, s1, b1, s2)["AAPL"], 0.0, 0.0, 0.0, 130.0, 80.0, 130.0)
    }

    @Test
    fun dilutedCarriesNetCostUntilTheFullExit() {
        val b = t("BUY", "2024-01-02", 10.0, 10.0)
        val s1 = t("SELL", "2024-01-03", 20.0, 8.0)
        // proceeds beyond purchases turn the cost negative: 100 - 160 over 2 shares
        check(calc(CostMethod.DILUTED, b, s1)["AAPL"], 2.0, -30.0, -60.0, 100.0, 0.0, 0.0)
        // selling 5 of the 2 left: only 2 count; realized = all sold - all bought
        val s2 = t("SELL", "2024-01-04", 20.0, 5.0)
        check(calc(CostMethod.DILUTED, b, s1, s2)["AAPL"], 0.0, 0.0, 0.0, 100.0, 100.0, 100.0)
    }

    @Test
    fun aClosedPositionThatBrokeEvenIsLeftOut() {
        val b = t("BUY", "2024-01-02", 10.0, 10.0)
        val s = t("SELL", "2024-01-03", 10.0, 10.0)
        CostMethod.values().forEach { assertFalse(it.name, "AAPL" in calc(it, b, s)) }
    }
}
