/*
 * Fetches one quote, stores it in the quote cache with the current time, and returns it as
 * Success.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.model.StockQuote

/**
 * The return type allows only Success, so a failed fetch can only reach the caller as an
 * exception.
 */
internal suspend fun StockViewModel.fetchQuoteState(ticker: String): UiState.Success<StockQuote> {
    val q = PolygonApi.fetchQuote(ticker)
    quoteMemCache[ticker] = q to System.currentTimeMillis()
    return UiState.Success(q)
}
