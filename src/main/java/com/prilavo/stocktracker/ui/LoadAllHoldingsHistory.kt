/*
 * Loads daily candle history for the given tickers one at a time, collects it into a map, and
 * posts that map to _holdingsHistory once.
 */
package com.prilavo.stocktracker.ui

import android.util.Log
import com.prilavo.stocktracker.data.CandleRepository
import com.prilavo.stocktracker.model.Candle

/**
 * 逐支拉取全部持仓的历史 K 线，汇总后一次性发布。
 */

internal suspend fun StockViewModel.loadAllHoldingsHistoryWork(tickers: List<String>) {
    val result = mutableMapOf<String, List<Candle>>()

    // runCatching would also catch coroutine cancellation, so it is rethrown, and other errors are
    // only logged.
    for (ticker in tickers) {
        // 单只失败只记日志，不影响其余股票
        runCatching {
            // A ticker whose fetch fails is left out of the map.
            result[ticker] = CandleRepository.getHistory(ticker, db)
        }.onFailure { e ->
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            Log.w("StockVM", "history fetch failed for $ticker: ${e.message}")
        }
    }

    // An empty ticker list posts an empty map.
    _holdingsHistory.postValue(result)
}
