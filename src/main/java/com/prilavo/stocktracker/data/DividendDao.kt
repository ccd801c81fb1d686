/*
 * Room queries for the dividends table, all keyed by ticker; insertAll overwrites any row whose
 * ticker and exDate already exist.
 */
package com.prilavo.stocktracker.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DividendDao {
    @Query("DELETE FROM dividends WHERE ticker = :ticker")
    suspend fun deleteByTicker(ticker: String)

    @Query("SELECT * FROM dividends WHERE ticker = :ticker")
    suspend fun getByTicker(ticker: String): List<DividendEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<DividendEntity>)
}
