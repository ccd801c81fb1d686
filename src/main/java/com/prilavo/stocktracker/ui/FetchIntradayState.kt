/*
 * Fetches one ticker's intraday bars and wraps them in a UI state, turning an empty list into
 * Error.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.PolygonApi

internal suspend fun fetchIntradayState(ticker: String): UiState<List<PolygonApi.IntradayBar>> {
    val bars = PolygonApi.fetchIntraday(ticker)
    return if (bars.isEmpty()) UiState.Error("暂无分时数据") else UiState.Success(bars)
}
