/*
 * Orders trades by ascending date, comparing each trade's date with compareValues.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.model.Trade

class CalendarTradeComparator : Comparator<Trade> {
    override fun compare(a: Trade, b: Trade): Int = compareValues(a.date, b.date)
}
