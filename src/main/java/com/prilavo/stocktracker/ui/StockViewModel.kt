/*
 * Holds the screen state for quotes, charts, the watchlist and trades, and exposes each as
 * LiveData. Account writes and full syncs from the server run on the IO dispatcher under one
 * mutex. Each of them checks that the logged-in user still matches the one captured at
 * construction, calls BackendApi first, and then mirrors the result into Room. Room's flows drive
 * watchlistTickers, allTrades and holdings. Market data is loaded either once under a timeout or
 * by three cancellable polling loops, whose pace follows PolygonApi.marketStatus and which stop
 * when the market is closed. friendlyError turns every failure into a short message and raises the
 * unauthorized and proRequired flags.
 */
package com.prilavo.stocktracker.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.data.MarketStatus
import com.prilavo.stocktracker.data.PolygonApi
import com.prilavo.stocktracker.data.RealtimeQuote
import com.prilavo.stocktracker.data.WatchlistEntity
import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.model.Holding
import com.prilavo.stocktracker.model.StockQuote
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.utils.HoldingsCalc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/**
 * 行情与交易的统一 ViewModel。
 */
class StockViewModel(internal val db: AppDatabase) : ViewModel() {

    /**
     * Captured once at construction. requireCurrentAccount compares the live AuthManager.userId
     * against it, so after a logout or account switch every account write from this instance fails
     * with UNAUTHORIZED.
     */
    private val accountId = AuthManager.userId
    /**
     * Session version captured at construction and passed to BackendApi.withSession on every call
     * made through accountRequest.
     */
    private val accountVersion = AuthManager.sessionVersion

    // ========== 认证状态 ==========

    /** 登录过期时为 true */
    val _unauthorized = MutableLiveData<Boolean>()
    /**
     * Set to true only by friendlyError, when an error message contains UNAUTHORIZED; nothing in
     * this class resets it.
     */
    val unauthorized: LiveData<Boolean> = _unauthorized

    /** 需要 Pro 用户时为 true */
    private val _proRequired = MutableLiveData<Boolean>()
    /**
     * Raised by friendlyError on PRO_REQUIRED and cleared only through clearProRequired.
     */
    val proRequired: LiveData<Boolean> = _proRequired

    private fun <T> accountRequest(block: () -> T): T =
        BackendApi.withSession(accountVersion, block)

    /**
     * Runs first in every account write, so no request or Room change happens for a stale account.
     * It throws with the message UNAUTHORIZED, which friendlyError maps to the login-expired text
     * while also raising unauthorized.
     */
    private fun requireCurrentAccount() {
        if (!AuthManager.isLoggedIn || AuthManager.userId != accountId) {
            throw IllegalStateException("UNAUTHORIZED")
        }
    }

    // ========== 数据 ==========

    val watchlistTickers = db.watchlistDao().allWatchlist().asLiveData()

    /**
     * Writes to the server first and then to Room, so if the backend call throws, no local row is
     * inserted. The ticker is upper-cased for both writes, so 'aapl' and 'AAPL' become the same
     * entry.
     */
    fun addToWatchlist(ticker: String) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                accountRequest { BackendApi.addWatchlist(ticker.uppercase()) }
                db.watchlistDao().insert(WatchlistEntity(ticker.uppercase()))
            }.onFailure { _tradeError.postValue("添加自选失败：${friendlyError(it)}") }
        }
    }

    fun removeFromWatchlist(ticker: String) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                accountRequest { BackendApi.removeWatchlist(ticker.uppercase()) }
                db.watchlistDao().delete(WatchlistEntity(ticker.uppercase()))
            }.onFailure { _tradeError.postValue("删除自选失败：${friendlyError(it)}") }
        }
    }

    /**
     * Changes only the group name; the ticker is upper-cased to match the key stored by
     * addToWatchlist.
     */
    fun updateWatchlistGroup(ticker: String, groupName: String) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                accountRequest { BackendApi.updateWatchlistGroup(ticker.uppercase(), groupName) }
                db.watchlistDao().updateGroup(ticker.uppercase(), groupName)
            }.onFailure { _tradeError.postValue("修改分组失败：${friendlyError(it)}") }
        }
    }

    // 全量交易 → 即时持仓
    val allTrades: LiveData<List<Trade>> = db.tradeDao().allTrades().asLiveData()

    // 本地持仓即时计算（无网络依赖）
    val holdings: LiveData<Map<String, Holding>> =
        allTrades.map { list -> HoldingsCalc.compute(list) }


    // ========== 交易操作（先写后端，再写本地 DB，Flow 自动触发 holdings 重算）==========

    /** 操作失败消息 */
    private val _tradeError = MutableLiveData<String>()
    /**
     * Shared by every account write and sync. Each one posts its own prefix plus the friendlyError
     * text; for example, a failed delete gives 删除失败： followed by the reason.
     */
    val tradeError: LiveData<String> = _tradeError

    /**
     * 同步锁：防止多个异步操作（同步 + CRUD）同时写入 Room DB，导致竞态。
     * 所有同步方法和 CRUD 方法都在 withLock 内执行。
     */
    private val syncMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Replaces the whole local watchlist with the server copy. Each entity gets its 0-based
     * position in the server list as its second field, so the server order is kept. If the fetch
     * throws, Room is not touched.
     */
    fun syncWatchlistFromServer() = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                val serverWatchlist = accountRequest { BackendApi.fetchWatchlist() }
                db.watchlistDao().replaceAll(serverWatchlist.mapIndexed { index, w -> WatchlistEntity(w.ticker, index, w.groupName) })
            }.onFailure { _tradeError.postValue("自选同步失败：${friendlyError(it)}") }
        }
    }

    /**
     * Follows the same pattern for trades. Replacing the table makes allTrades emit again, which
     * recomputes holdings.
     */
    fun syncTradesFromServer() = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                val serverTrades = accountRequest { BackendApi.fetchTrades() }
                db.tradeDao().replaceAll(serverTrades)
            }.onFailure { _tradeError.postValue("交易同步失败：${friendlyError(it)}") }
        }
    }

    /**
     * Stores the Trade returned by createTrade rather than the argument, so the local row matches
     * what the server returned. onSaved runs on an IO thread while the mutex is still held, and
     * only after both steps succeed.
     */
    fun addTrade(trade: Trade, onSaved: () -> Unit = {}) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                val saved = accountRequest { BackendApi.createTrade(trade) }
                db.tradeDao().insert(saved)
                onSaved()
            }.onFailure { _tradeError.postValue("添加失败：${friendlyError(it)}") }
        }
    }

    /**
     * A backend failure leaves Room unchanged. If the backend succeeds but the Room update throws,
     * the error is shown even though the server already holds the change.
     */
    fun updateTrade(trade: Trade) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                accountRequest { BackendApi.updateTrade(trade) }
                db.tradeDao().update(trade)
            }.onFailure { _tradeError.postValue("更新失败：${friendlyError(it)}") }
        }
    }

    /**
     * Deletes on the server by id, then removes the local row; a server failure keeps the local
     * trade.
     */
    fun delTrade(trade: Trade) = viewModelScope.launch(Dispatchers.IO) {
        syncMutex.withLock {
            runCatching {
                requireCurrentAccount()
                accountRequest { BackendApi.deleteTrade(trade.id) }
                db.tradeDao().delete(trade)
            }.onFailure { _tradeError.postValue("删除失败：${friendlyError(it)}") }
        }
    }

    // ========== 行情（内存缓存 + TTL） ==========

    private val _quote = MutableLiveData<UiState<StockQuote>>()
    val quote: LiveData<UiState<StockQuote>> = _quote
    /**
     * Maps a ticker to its quote and the time it was stored, in ms. The holdings poller also fills
     * it, so a recent poll lets loadQuote answer without a request. It is synchronized because the
     * poller writes from an IO thread.
     */
    internal val quoteMemCache: MutableMap<String, Pair<StockQuote, Long>> = java.util.Collections.synchronizedMap(LinkedHashMap())
    private val QUOTE_TTL_MS = 5 * 60 * 1000L

    var pendingTicker: String? = null

    /**
     * Must be called on the main thread, because it sets _quote.value directly.
     */
    fun loadQuote(ticker: String, forceRefresh: Boolean = false) {
        if (!forceRefresh) {
            // A cached entry is used only while its age is strictly below the 5-minute TTL. For
            // example, an entry stored at 0 ms is returned for a call at 299,999 ms, but a call at
            // 300,000 ms fetches again.
            quoteMemCache[ticker]?.let { (q, t) ->
                if (System.currentTimeMillis() - t < QUOTE_TTL_MS) {
                    _quote.value = UiState.Success(q); return
                }
            }
        }
        _quote.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            // A timeout throws TimeoutCancellationException, which runCatching catches and
            // friendlyError turns into 请求超时.
            val result = runCatching {
                // 整个 quote 请求包 15s 上限
                kotlinx.coroutines.withTimeout(15_000L) { fetchQuoteState(ticker) }
            }.getOrElse { UiState.Error(friendlyError(it)) }
            _quote.postValue(result)
        }
    }

    // ========== Polygon 实时行情 ==========

    private val _realtimeQuote = MutableLiveData<UiState<RealtimeQuote>>()
    val realtimeQuote: LiveData<UiState<RealtimeQuote>> = _realtimeQuote

    private var pollingJob: Job? = null

    private val POLL_OPEN_MS    = 15_000L   // 交易时段 15 秒
    private val POLL_OTHER_MS   = 60_000L   // 盘前 / 盘后 60 秒

    /**
     * Cancels any previous loop first, so only one ticker is polled at a time.
     */
    fun startRealtimePolling(ticker: String) {
        stopRealtimePolling()
        pollingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val result = runCatching {
                    // 单次请求包 12s 上限
                    kotlinx.coroutines.withTimeout(12_000L) { fetchRealtimeQuoteState(ticker) }
                }.getOrElse { UiState.Error(friendlyError(it)) }
                _realtimeQuote.postValue(result)
                // The status is read after each fetch. OPEN waits 15 s, pre-market and after-hours
                // wait 60 s, and CLOSED ends the loop, so polling resumes only when
                // startRealtimePolling is called again.
                when (PolygonApi.marketStatus) {
                    MarketStatus.OPEN       -> delay(POLL_OPEN_MS)
                    MarketStatus.PRE_MARKET -> delay(POLL_OTHER_MS)
                    MarketStatus.AFTER_HOURS -> delay(POLL_OTHER_MS)
                    MarketStatus.CLOSED     -> break   // 休市不轮询
                }
            }
        }
    }

    fun stopRealtimePolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    // ========== 盘中数据（分时，带轮询） ==========

    private val _intraday = MutableLiveData<UiState<List<PolygonApi.IntradayBar>>>()
    val intraday: LiveData<UiState<List<PolygonApi.IntradayBar>>> = _intraday
    private var intradayJob: Job? = null

    /**
     * Sets Loading before the first fetch, so it must be called on the main thread; it replaces
     * any running intraday job.
     */
    fun startIntradayPolling(ticker: String) {
        intradayJob?.cancel()
        _intraday.value = UiState.Loading
        intradayJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                val result = runCatching {
                    kotlinx.coroutines.withTimeout(15_000L) { fetchIntradayState(ticker) }
                }.getOrElse { UiState.Error(friendlyError(it)) }
                _intraday.postValue(result)
                // 盘中每 2 分钟，盘前/盘后 5 分钟，休市不轮询
                val ms = when (PolygonApi.marketStatus) {
                    MarketStatus.OPEN        -> 120_000L
                    MarketStatus.AFTER_HOURS -> 300_000L
                    MarketStatus.PRE_MARKET  -> 300_000L
                    // break exits the while loop before delay, so a closed market gets exactly one
                    // fetch.
                    MarketStatus.CLOSED      -> break
                }
                delay(ms)
            }
        }
    }

    fun stopIntradayPolling() {
        intradayJob?.cancel()
        intradayJob = null
    }

    // ========== 持仓实时价格轮询（Overview 页持仓市值） ==========

    private val _holdingsPrices = MutableLiveData<Map<String, Double>>()
    val holdingsPrices: LiveData<Map<String, Double>> = _holdingsPrices

    // 持仓昨收价，用于计算日内涨跌
    private val _holdingsPrevClose = MutableLiveData<Map<String, Double>>()
    val holdingsPrevClose: LiveData<Map<String, Double>> = _holdingsPrevClose

    private var holdingsPollingJob: Job? = null

    /**
     * Each round fetches every held ticker in turn, and a ticker whose fetch fails is left out of
     * that round's maps. Because each posted map replaces the previous one, that ticker's price is
     * missing until a later round succeeds. If every fetch fails, nothing is posted and the old
     * maps stay.
     */
    fun startHoldingsPolling() {
        stopHoldingsPolling()
        holdingsPollingJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // 每轮在主线程重新读取持仓标的（应对交易新增/删除）
                val tickers = withContext(Dispatchers.Main) { holdingTickers() }
                if (tickers.isNotEmpty()) {
                    val priceMap    = mutableMapOf<String, Double>()
                    val prevCloseMap = mutableMapOf<String, Double>()
                    for (t in tickers) {
                        runCatching {
                            val q = PolygonApi.fetchQuote(t)
                            quoteMemCache[t] = q to System.currentTimeMillis()
                            priceMap[t]     = q.price
                            // Previous closes of zero or below are skipped; for example, a quote
                            // with prevClose 0.0 gives a price but no base for the daily change.
                            if (q.prevClose > 0) prevCloseMap[t] = q.prevClose
                        }
                    }
                    if (priceMap.isNotEmpty())     _holdingsPrices.postValue(priceMap)
                    if (prevCloseMap.isNotEmpty())  _holdingsPrevClose.postValue(prevCloseMap)
                }
                when (PolygonApi.marketStatus) {
                    MarketStatus.OPEN        -> delay(POLL_OPEN_MS)
                    MarketStatus.PRE_MARKET  -> delay(POLL_OTHER_MS)
                    MarketStatus.AFTER_HOURS -> delay(POLL_OTHER_MS)
                    MarketStatus.CLOSED      -> break
                }
            }
        }
    }

    fun stopHoldingsPolling() {
        holdingsPollingJob?.cancel()
        holdingsPollingJob = null
    }

    // ========== 全持仓历史价格 ==========

    /**
     * 批量预加载所有持仓标的历史价格。
     */
    fun loadAllHoldingsHistory(tickers: List<String>) {
        // The returned Job is not kept, so this load cannot be cancelled here and runs until
        // viewModelScope ends.
        viewModelScope.launch(Dispatchers.IO) {
            loadAllHoldingsHistoryWork(tickers)
        }
    }

    // ========== 个股/持仓历史日价 ==========

    internal val _history = MutableLiveData<UiState<List<Candle>>>()
    val history: LiveData<UiState<List<Candle>>> = _history

    /** 持仓组合日收盘历史（key = ticker） */
    internal val _holdingsHistory = MutableLiveData<Map<String, List<Candle>>>()
    val holdingsHistory: LiveData<Map<String, List<Candle>>> = _holdingsHistory

    fun loadHistory(ticker: String, forceRefresh: Boolean = false) {
        // Like loadAllHoldingsHistory, this is not tracked, so overlapping calls for different
        // tickers may finish in any order.
        viewModelScope.launch(Dispatchers.IO) {
            loadHistoryWork(ticker, forceRefresh)
        }
    }


    // ========== 工具 ==========

    private val _watchlist = MutableLiveData<UiState<Map<String, StockQuote>>>()
    val watchlist: LiveData<UiState<Map<String, StockQuote>>> = _watchlist

    /** 默认关注列表 */
    val defaultWatchlist = listOf("AAPL", "TSLA", "NVDA", "MSFT", "AMZN", "GOOGL")

    /**
     * Skips the load only when the current value is Success and the last successful load is under
     * 5 minutes old; a Loading or Error state always fetches again. Must be called on the main
     * thread, because it sets _watchlist.value.
     */
    fun loadWatchlist(forceRefresh: Boolean = false) {
        // 避免重复加载
        if (!forceRefresh) {
            val cur = _watchlist.value
            if (cur is UiState.Success &&
                System.currentTimeMillis() - watchlistCacheTime < WATCHLIST_TTL_MS) return
        }
        _watchlist.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                kotlinx.coroutines.withTimeout(60_000L) { fetchWatchlistState() }
            }.getOrElse { UiState.Error(friendlyError(it)) }
            // Only a success refreshes the timestamp, so an error does not extend the cache
            // window.
            if (result is UiState.Success) watchlistCacheTime = System.currentTimeMillis()
            _watchlist.postValue(result)
        }
    }

    private var watchlistCacheTime = 0L
    private val WATCHLIST_TTL_MS = 5 * 60 * 1000L

    /**
     * Cancels and clears the three polling jobs; the one-shot loads end with viewModelScope's own
     * cancellation.
     */
    override fun onCleared() {
        super.onCleared()
        stopRealtimePolling()
        stopHoldingsPolling()
        stopIntradayPolling()
    }



    /**
     * The checks run in order and the first match wins. For example, the message 'HTTP 403' gives
     * the 403 text rather than the generic network one. A message containing UNAUTHORIZED also
     * posts true to unauthorized. The timeout check runs only after every message check has
     * failed.
     */
    internal fun friendlyError(e: Throwable): String = when {
        // 登录失效 → 通知 UI
        e.message?.contains("UNAUTHORIZED") == true ->
            "登录已过期，请重新登录".also { _unauthorized.postValue(true) }
        // 需要 Pro 会员 → 通知 UI
        e.message?.contains("PRO_REQUIRED") == true ->
            "需要 Pro 会员".also { _proRequired.postValue(true) }
        e.message?.contains("403")         == true -> "需要更高权限（403）"
        e.message?.contains("429")         == true -> "请求过于频繁，稍后再试"
        e.message?.contains("HTTP")        == true -> "网络错误：${e.message}"
        e is kotlinx.coroutines.TimeoutCancellationException -> "请求超时"
        else                                        -> e.message ?: "未知错误"
    }

    /**
     * Sets the value directly, so it must be called from the main thread.
     */
    fun clearProRequired() {
        _proRequired.value = false
    }

    /**
     * Ignores modelClass and always builds a StockViewModel over the given database, so it is only
     * usable for this class.
     */
    class Factory(private val db: AppDatabase) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = StockViewModel(db) as T
    }
}
