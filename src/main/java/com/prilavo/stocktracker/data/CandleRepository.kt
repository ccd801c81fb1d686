package com.prilavo.stocktracker.data

import com.prilavo.stocktracker.model.Candle

private const val CACHE_TTL_MS = 3_600_000L // 1 小时内复用缓存

/**
 * Both mappings pass fields by position, so their order must match the constructors.
 */
fun CandleEntity.toCandle() = Candle(date, open, high, low, close, volume)
fun Candle.toEntity(ticker: String) = CandleEntity(ticker, date, open, high, low, close, volume)

object CandleRepository {
    /**
     * 获取历史K线。优先从本地缓存读取，过期或空则回源 Polygon。
     * @param forceRefresh 强制跳过缓存
     */
    suspend fun getHistory(ticker: String, db: AppDatabase, forceRefresh: Boolean = false): List<Candle> {
        val dao = db.candleDao()
        if (!forceRefresh) {
            val fetchTime = dao.getFetchTime(ticker)
            // Cached candles are reused for one hour (CACHE_TTL_MS): data fetched 59 minutes ago
            // is returned, and data fetched 61 minutes ago is fetched again.
            if (fetchTime != null && System.currentTimeMillis() - fetchTime.fetchedAt < CACHE_TTL_MS) {
                val cached = dao.getCandles(ticker)
                if (cached.isNotEmpty()) return cached.map { it.toCandle() }
            }
        }
        // 回源 Polygon
        val candles = PolygonApi.fetchHistory(ticker)
        // An empty fetch is returned as is and leaves the stored candles and their fetch time
        // untouched.
        if (candles.isNotEmpty()) {
            dao.replaceCandles(ticker, candles.map { it.toEntity(ticker) }, System.currentTimeMillis())
        }
        return candles
    }

    /** 直接返回本地缓存（无网络） */
    suspend fun getCached(ticker: String, db: AppDatabase): List<Candle> =
        db.candleDao().getCandles(ticker).map { it.toCandle() }

    /** 缓存是否有效 */
    suspend fun isCacheValid(ticker: String, db: AppDatabase): Boolean {
        val ft = db.candleDao().getFetchTime(ticker) ?: return false
        return System.currentTimeMillis() - ft.fetchedAt < CACHE_TTL_MS
    }
}
