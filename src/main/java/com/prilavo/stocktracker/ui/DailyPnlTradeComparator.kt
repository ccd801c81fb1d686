package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.model.Trade

/**
 * Comparator for trades, sorted by date ascending.
 */
class DailyPnlTradeComparator : Comparator<Trade> {
    /**
     * Orders by date ascending. compareValues puts a null before any value.
     */
    override fun compare(a: Trade, b: Trade): Int = compareValues(a.date, b.date)
}
