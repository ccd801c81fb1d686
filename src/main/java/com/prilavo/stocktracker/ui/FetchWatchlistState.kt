package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.model.StockQuote

internal suspend fun StockViewModel.fetchWatchlistState(): UiState.Success<Map<String, StockQuote>> {
    val map = PolygonApi.fetchSnapshots(defaultWatchlist)
    // Every quote in this batch gets the same cache timestamp.
    val now = System.currentTimeMillis()
    map.forEach { (t, q) -> quoteMemCache[t] = q to now }
    return UiState.Success(map)
}
