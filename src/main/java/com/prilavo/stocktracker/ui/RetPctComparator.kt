/*
 * Orders ticker stats by return percentage, lowest first.
 */
package com.prilavo.stocktracker.ui

class RetPctComparator : Comparator<TickerStats> {
    override fun compare(a: TickerStats, b: TickerStats): Int =
        compareValues(a.retPct, b.retPct)
}
