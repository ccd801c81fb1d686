/*
 * Builds one Holding per ticker from a flat trade list. compute groups the trades by ticker, runs
 * each group through the cost routine chosen by CostMethod, and drops groups that come back null.
 * Each routine replays its trades in date-then-id order, treats any side other than "BUY" as a
 * sell, and caps sells at the shares still held. The Double extensions below format amounts with a
 * fixed US locale.
 */
package com.prilavo.stocktracker.utils

import com.prilavo.stocktracker.model.Holding
import com.prilavo.stocktracker.model.Trade
import java.util.Locale

object HoldingsCalc {

    /**
     * Defaults to DILUTED. The routines leave ticker empty, so the copy fills it from the group
     * key. A ticker whose position is closed with zero realized profit is left out of the map.
     */
    fun compute(
        trades: List<Trade>,
        method: CostMethod = CostMethod.DILUTED
    ): Map<String, Holding> =
        trades.groupBy { it.ticker }.mapNotNull { (ticker, ts) ->
            when (method) {
                CostMethod.AVERAGE -> computeAverage(ts)
                CostMethod.FIFO -> computeFifo(ts)
                CostMethod.DILUTED -> computeDiluted(ts)
            }?.copy(ticker = ticker)?.let { ticker to it }
        }.toMap()

    // ── AVERAGE (移动平均法): weighted avg price updates on each BUY; SELL uses current avg ──
    private fun computeAverage(trades: List<Trade>): Holding? {
        if (trades.isEmpty()) return null
        var totalBuyAmount = 0.0
        var totalBuyShares = 0.0
        var totalSellShares = 0.0
        var runningAvgCost = 0.0
        var realizedPnl = 0.0
        var realizedCostBasis = 0.0

        trades.sortedWith(compareBy({ it.date }, { it.id })).forEach { t ->
            if (t.side == "BUY") {
                val newShares = totalBuyShares - totalSellShares + t.shares
                // prevCost is the held shares valued at the current average. For example, holding
                // 10 at 100 and buying 10 at 120 gives (1000 + 1200) / 20 = 110.
                val prevCost = runningAvgCost * (totalBuyShares - totalSellShares)
                totalBuyAmount += t.price * t.shares
                totalBuyShares += t.shares
                runningAvgCost = t.price
                if (newShares > 0) {
                    runningAvgCost = (prevCost + runningAvgCost * t.shares) / newShares
                }
            } else {
                val avail = totalBuyShares - totalSellShares
                val sellShares = minOf(t.shares, avail)
                // A sell with nothing left to match changes nothing, and sells never move the
                // average. For example, selling 5 at 130 against an average of 110 adds 100 to
                // profit and 550 to cost basis.
                if (sellShares > 1e-9) {
                    realizedPnl += (t.price - runningAvgCost) * sellShares
                    realizedCostBasis += runningAvgCost * sellShares
                    totalSellShares += sellShares
                }
            }
        }

        val remainShares = totalBuyShares - totalSellShares
        val totalCost = runningAvgCost * remainShares
        // At or below 0.001 remaining shares with zero realized profit, null is returned and
        // compute drops the ticker.
        if (remainShares <= 0.001 && realizedPnl == 0.0) return null
        return Holding(
            ticker = "",
            shares = remainShares,
            avgCost = runningAvgCost,
            totalCost = totalCost,
            totalBuyCost = totalBuyAmount,
            realizedPnl = realizedPnl,
            realizedCostBasis = realizedCostBasis
        )
    }

    // ── FIFO: sell the oldest purchase lots first ──
    private fun computeFifo(trades: List<Trade>): Holding? {
        data class Lot(val price: Double, var shares: Double)

        if (trades.isEmpty()) return null
        val lots = ArrayDeque<Lot>()
        var totalBuyAmount = 0.0
        var realizedPnl = 0.0
        var realizedBuyAmount = 0.0

        trades.sortedWith(compareBy({ it.date }, { it.id })).forEach { t ->
            if (t.side == "BUY") {
                totalBuyAmount += t.price * t.shares
                lots.addLast(Lot(t.price, t.shares))
            } else {
                var remaining = t.shares
                // The oldest lots are consumed first, and sell shares beyond all remaining lots
                // are ignored. For example, with lots of 10 at 100 and 10 at 120, selling 15 at
                // 130 takes 10 from the first lot (+300) and 5 from the second (+50). That gives
                // 350 profit, a 1600 basis, and 5 shares left at 120.
                while (remaining > 1e-9 && lots.isNotEmpty()) {
                    val lot = lots.first()
                    val consumed = minOf(remaining, lot.shares)
                    realizedPnl += (t.price - lot.price) * consumed
                    realizedBuyAmount += lot.price * consumed
                    lot.shares -= consumed
                    // Near-empty lots are removed so that float residue never stays at the head of
                    // the queue.
                    if (lot.shares < 1e-9) lots.removeFirst()
                    remaining -= consumed
                }
            }
        }

        val remainShares = lots.sumOf { it.shares }
        val totalCost = lots.sumOf { it.price * it.shares }
        val avgCost = if (remainShares > 1e-9) totalCost / remainShares else 0.0
        if (remainShares <= 0.001 && realizedPnl == 0.0) return null
        return Holding(
            ticker = "",
            shares = remainShares,
            avgCost = avgCost,
            totalCost = totalCost,
            totalBuyCost = totalBuyAmount,
            realizedPnl = realizedPnl,
            realizedCostBasis = realizedBuyAmount
        )
    }

    // ── DILUTED (累计净投入法): remaining position carries net cost (bought − sold) ──
    private fun computeDiluted(trades: List<Trade>): Holding? {
        if (trades.isEmpty()) return null
        var totalBuyAmount = 0.0
        var totalSellAmount = 0.0
        var totalBuyShares = 0.0
        var totalSellShares = 0.0

        trades.sortedWith(compareBy({ it.date }, { it.id })).forEach { t ->
            if (t.side == "BUY") {
                totalBuyAmount += t.price * t.shares
                totalBuyShares += t.shares
            } else {
                // Surplus sell shares add neither proceeds nor share count.
                val sellShares = minOf(t.shares, totalBuyShares - totalSellShares)
                if (sellShares > 1e-9) {
                    totalSellAmount += t.price * sellShares
                    totalSellShares += sellShares
                }
            }
        }

        val remainShares = totalBuyShares - totalSellShares
        // A position at or below 0.001 shares counts as a full exit, and its realized result is
        // total proceeds minus total purchases. For example, buying 10 at 100 and selling 10 at
        // 110 gives 100. An exact breakeven returns null.
        if (remainShares <= 0.001) {
            val realizedPnl = totalSellAmount - totalBuyAmount
            if (realizedPnl == 0.0) return null
            val realizedBuyAmount = totalBuyAmount   // full exit
            return Holding(
                ticker = "",
                shares = 0.0,
                avgCost = 0.0,
                totalCost = 0.0,
                totalBuyCost = totalBuyAmount,
                realizedPnl = realizedPnl,
                realizedCostBasis = realizedBuyAmount
            )
        }

        // While shares remain, sale proceeds lower the carried cost and nothing is realized. For
        // example, buys of 10 at 100 and 10 at 120, then a sale of 15 at 130, leave 5 shares
        // costing 2200 − 1950 = 250, an average of 50.
        val netCost = totalBuyAmount - totalSellAmount
        val avgCost = if (remainShares > 1e-9) netCost / remainShares else 0.0
        return Holding(
            ticker = "",
            shares = remainShares,
            avgCost = avgCost,
            totalCost = netCost,
            totalBuyCost = totalBuyAmount,
            realizedPnl = 0.0,
            realizedCostBasis = 0.0
        )
    }
}

/**
 * Locale.US keeps the decimal separator a dot whatever the device locale.
 */
fun Double.fmt2(): String = "%.2f".format(Locale.US, this)

fun Double.fmt1(): String = "%.1f".format(Locale.US, this)

/**
 * Expects a value already in percent and always prints its sign, so 3.456 becomes "+3.46%".
 */
fun Double.fmtPct(): String = "%+.2f%%".format(Locale.US, this)

/**
 * Zero and positive values get "+", while negatives take their minus from fmt2. So 1.5 becomes
 * "+1.50" and -1.5 becomes "-1.50".
 */
fun Double.fmtChg(): String =
    (if (this >= 0) "+" else "") + fmt2()
