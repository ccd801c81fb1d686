/*
 * One price row per ticker and date, so inserting the same pair again replaces the old row.
 */
package com.prilavo.stocktracker.data

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "candles", primaryKeys = ["ticker", "date"])
data class CandleEntity(
    val ticker: String,
    val date: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    @ColumnInfo(defaultValue = "0") val volume: Long = 0L,
)
