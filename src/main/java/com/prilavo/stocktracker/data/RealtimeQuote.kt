/*
 * Immutable quote snapshot for one ticker; updatedAt is stamped with wall-clock milliseconds at
 * construction unless the caller supplies one.
 */
package com.prilavo.stocktracker.data

data class RealtimeQuote(
    val ticker: String,
    val price: Double,
    val open: Double,
    val high: Double,
    val low: Double,
    val prevClose: Double,
    val volume: Long,
    val change: Double,
    val changePct: Double,
    val amplitude: Double,
    val marketStatus: MarketStatus,
    val updatedAt: Long = System.currentTimeMillis()
)
