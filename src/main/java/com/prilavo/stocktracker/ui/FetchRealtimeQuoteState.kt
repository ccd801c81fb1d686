package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.data.RealtimeQuote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the realtime quote for [ticker] off the main thread and wraps it
 * as a success state.
 */
suspend fun fetchRealtimeQuoteState(ticker: String): UiState<RealtimeQuote> =
    withContext(Dispatchers.IO) { UiState.Success(PolygonApi.fetchRealtimeQuote(ticker)) }
