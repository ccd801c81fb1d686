package com.prilavo.stocktracker.data

/**
 * Dates are kept as strings, and frequency may be null.
 */
data class DividendEntity(
    val ticker: String,
    val exDate: String,
    val payDate: String,
    val cashAmount: Double,
    val frequency: Int?
)
