/*
 * Room DAO over the trades table: allTrades streams every row newest first and re-emits after
 * writes, while the suspend calls do one-shot reads and writes, with inserts replacing any row
 * that has a conflicting primary key.
 */
package com.prilavo.stocktracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.prilavo.stocktracker.model.Trade
import kotlinx.coroutines.flow.Flow

@Dao
interface TradeDao {
    @Query("SELECT * FROM trades ORDER BY date DESC")
    fun allTrades(): Flow<List<Trade>>
    /**
     * Exact ticker match with no ORDER BY, so the row order is not fixed.
     */
    @Query("SELECT * FROM trades WHERE ticker = :t")
    suspend fun byTicker(t: String): List<Trade>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(trade: Trade)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertAll(trades: List<Trade>)
    @Update suspend fun update(trade: Trade)
    @Delete suspend fun delete(trade: Trade)
    @Query("DELETE FROM trades") suspend fun deleteAll()
    /**
     * Runs the delete and the insert as one transaction, so a failing insert rolls back the delete
     * and allTrades observers never see the table empty in between.
     */
    @Transaction
    suspend fun replaceAll(trades: List<Trade>) {
        deleteAll()
        insertAll(trades)
    }
    @Query("SELECT DISTINCT ticker FROM trades") suspend fun tickers(): List<String>
}
