/*
 * Room DAO that caches price rows per ticker, along with the time each ticker was last fetched.
 * replaceCandles swaps a ticker's whole row set and its fetch time in one transaction.
 */
package com.prilavo.stocktracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface CandleDao {
    @Query("SELECT * FROM candles WHERE ticker = :ticker ORDER BY date ASC")
    suspend fun getCandles(ticker: String): List<CandleEntity>

    @Query("SELECT * FROM candle_fetch_time WHERE ticker = :ticker")
    suspend fun getFetchTime(ticker: String): CandleFetchTime?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCandles(candles: List<CandleEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setFetchTime(ft: CandleFetchTime)

    @Query("DELETE FROM candles WHERE ticker = :ticker")
    suspend fun deleteByTicker(ticker: String)

    @Transaction
    suspend fun replaceCandles(ticker: String, candles: List<CandleEntity>, fetchedAt: Long) {
        // Deleting first drops rows whose dates are missing from the new list, which a REPLACE
        // insert alone would keep.
        deleteByTicker(ticker)
        insertCandles(candles)
        setFetchTime(CandleFetchTime(ticker = ticker, fetchedAt = fetchedAt))
    }
}
