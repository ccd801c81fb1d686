package com.prilavo.stocktracker.data

/**
 * Every call suspends and must be made from a coroutine.
 */
interface DividendDao {
    suspend fun deleteByTicker(ticker: String)

    suspend fun getByTicker(ticker: String): List<DividendEntity>

    suspend fun insertAll(list: List<DividendEntity>)
}
