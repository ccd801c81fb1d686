package com.prilavo.stocktracker.model

/** Stock quote */
data class StockQuote(
    val ticker: String,
    val name: String,
    val price: Double,
    val prevClose: Double,
    val open: Double,
    val high: Double,
    val low: Double,
    val volume: Long,
    val change: Double,
    val changePct: Double,
    val source: String = "polygon"
)
