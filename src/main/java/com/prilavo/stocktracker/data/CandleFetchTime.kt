/*
 * One last-fetch timestamp per ticker, overwritten on each REPLACE insert.
 */
package com.prilavo.stocktracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "candle_fetch_time")
data class CandleFetchTime(
    @PrimaryKey val ticker: String,
    val fetchedAt: Long,
)
