/*
 * Stores one dividend per ticker and ex-date, the table's composite primary key.
 */
package com.prilavo.stocktracker.data

import androidx.room.Entity

@Entity(tableName = "dividends", primaryKeys = ["ticker", "exDate"])
data class DividendEntity(
    val ticker: String,
    val exDate: String,
    val payDate: String,
    val cashAmount: Double,
    val frequency: Int?
)
