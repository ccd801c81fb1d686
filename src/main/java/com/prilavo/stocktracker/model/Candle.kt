package com.prilavo.stocktracker.model

/** OHLCV candle */
data class Candle(
    val date: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Long = 0
)
