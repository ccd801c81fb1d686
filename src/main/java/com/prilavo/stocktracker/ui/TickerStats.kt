/*
 * Bundles a Holding with two Double figures, totalPnl and retPct.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.model.Holding

data class TickerStats(
    val h: Holding,
    val totalPnl: Double,
    val retPct: Double
)
