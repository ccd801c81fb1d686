/*
 * Fetches fundamentals for a ticker and fills the fundamentals card on the main thread, showing
 * "--" for each value that is null. The card is made visible only after a successful fetch.
 */
package com.prilavo.stocktracker.ui

import android.view.View
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QuoteFragment.loadFundamentals(ticker: String) {
    // Any Throwable, including coroutine cancellation, or a null result ends the load here and
    // leaves the card unchanged.
    val f = try {
        BackendApi.fetchFundamentals(ticker)
    } catch (_: Throwable) {
        null
    } ?: return
    withContext(Dispatchers.Main) {
        // Skips the update if the view binding is gone or the user switched ticker while the
        // request was in flight.
        if (_b == null || currentTicker != ticker) return@withContext
        b.tvPe.text = f.pe?.let { "%.2f".format(it) } ?: "--"
        b.tvEps.text = f.eps?.let { "$%.2f".format(it) } ?: "--"
        b.tvMarketCap.text = f.marketCap?.let { formatMarketCap(it) } ?: "--"
        b.tv52wHigh.text = f.week52High?.let { "$%.2f".format(it) } ?: "--"
        b.tv52wLow.text = f.week52Low?.let { "$%.2f".format(it) } ?: "--"
        b.tvDividendYield.text = f.dividendYield?.let { "%.2f%%".format(it) } ?: "--"
        b.cardFundamentals.visibility = View.VISIBLE
    }
}
