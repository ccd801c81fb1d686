/*
 * Stores one position and derives its value and profit in getters, which are recomputed on each
 * read.
 */
package com.prilavo.stocktracker.model

/** Represents a single stock holding */
data class Holding(
    val ticker: String,
    val shares: Double,
    val avgCost: Double,
    val totalCost: Double,
    val totalBuyCost: Double = 0.0,
    val marketPrice: Double = 0.0,
    val realizedPnl: Double = 0.0,
    val realizedCostBasis: Double = 0.0
) {
    val marketValue: Double get() = shares * marketPrice
    val unrealizedPnl: Double get() = marketValue - totalCost
    /**
     * Zero when avgCost*shares is not positive; e.g. 10 shares, avgCost 10, price 12, totalCost
     * 100 gives 20.0.
     */
    val unrealizedPnlPct: Double get() = if (avgCost * shares > 0) (unrealizedPnl / (avgCost * shares)) * 100 else 0.0
    val pnl: Double get() = unrealizedPnl + realizedPnl
    val pnlPct: Double get() = if (totalBuyCost > 0) 100.0 * (pnl / totalBuyCost) else 0.0
}
