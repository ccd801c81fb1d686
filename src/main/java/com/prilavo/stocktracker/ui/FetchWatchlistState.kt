package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.model.StockQuote
import kotlinx.coroutines.flow.first

internal suspend fun StockViewModel.fetchWatchlistState(): UiState.Success<Map<String, StockQuote>> {
    // The user's own tickers (the rows behind watchlistTickers); the default list serves a user who
    // has none.
    val tickers = db.watchlistDao().allWatchlist().first().map { it.ticker }.ifEmpty { defaultWatchlist }
    val map = PolygonApi.fetchSnapshots(tickers)
    // Every quote in this batch gets the same cache timestamp.
    val now = System.currentTimeMillis()
    map.forEach { (t, q) -> quoteMemCache[t] = q to now }
    return UiState.Success(map)
}
