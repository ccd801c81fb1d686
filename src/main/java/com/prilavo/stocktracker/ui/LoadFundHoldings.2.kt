package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QuoteFragment.loadFundHoldings(ticker: String) {
    val holdings = try {
        BackendApi.fetchFundHoldings(ticker)
    } catch (_: Throwable) {
        // A failed fetch still reaches showFundHoldings, with null, so that call must handle a
        // missing result.
        null
    }
    withContext(Dispatchers.Main) {
        showFundHoldings(ticker, holdings)
    }
}
