/*
 * Posts cached daily candles first, then refreshes from the network unless that cache is still
 * valid.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.CandleRepository
import kotlinx.coroutines.withTimeout

/**
 * 加载日线历史。先给缓存，缓存仍有效时不再请求网络。
 */
internal suspend fun StockViewModel.loadHistoryWork(ticker: String, forceRefresh: Boolean) {
    val cached = CandleRepository.getCached(ticker, db)
    val hasCached = cached.isNotEmpty()

    if (hasCached && !forceRefresh) {
        _history.postValue(UiState.Success(cached))
        // A valid cache ends the load here, and a stale one stays shown while the refresh runs.
        if (CandleRepository.isCacheValid(ticker, db)) return
    } else if (!hasCached && !forceRefresh) {
        // With forceRefresh and no cache, no Loading state is posted.
        _history.postValue(UiState.Loading)
    }
    // forceRefresh + hasCached: 不显示 loading spinner，保持旧图表可见，网络请求完成后静默更新

    runCatching {
        // A timeout after 20 seconds fails like any other error, and Error is posted only when
        // nothing cached is on screen.
        withTimeout(20_000L) {
            UiState.Success(CandleRepository.getHistory(ticker, db, true))
        }
    }.onFailure { e ->
        if (!hasCached) _history.postValue(UiState.Error(friendlyError(e)))
    }.onSuccess {
        _history.postValue(it)
    }
}
