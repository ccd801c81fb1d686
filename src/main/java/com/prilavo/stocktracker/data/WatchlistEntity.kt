/*
 * Room row for a watchlist entry, keyed by ticker so each ticker appears once.
 */
package com.prilavo.stocktracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watchlist")
data class WatchlistEntity(
    @PrimaryKey val ticker: String,
    val sortOrder: Int = 0,
    val groupName: String = "默认"
)
