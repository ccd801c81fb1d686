/*
 * Room DAO for the watchlist: allWatchlist streams rows by sortOrder, the writes replace on ticker
 * conflict, and replaceAll swaps the whole list in one transaction.
 */
package com.prilavo.stocktracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchlistDao {
    @Query("SELECT * FROM watchlist ORDER BY sortOrder ASC")
    fun allWatchlist(): Flow<List<WatchlistEntity>>

    /**
     * Ticker is the primary key, so this count is only ever 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM watchlist WHERE ticker = :ticker")
    suspend fun exists(ticker: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(item: WatchlistEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(items: List<WatchlistEntity>)

    @Delete suspend fun delete(item: WatchlistEntity)
    @Query("DELETE FROM watchlist") suspend fun deleteAll()
    /**
     * If the ticker has no row, nothing is updated and no error is raised.
     */
    @Query("UPDATE watchlist SET groupName = :groupName WHERE ticker = :ticker")
    suspend fun updateGroup(ticker: String, groupName: String)
    /**
     * A failing upsertAll rolls back deleteAll, leaving the old list in place.
     */
    @Transaction
    suspend fun replaceAll(items: List<WatchlistEntity>) {
        deleteAll()
        upsertAll(items)
    }
}
