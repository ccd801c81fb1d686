/*
 * Orders ticker stats by return percentage, highest first, by swapping the arguments.
 */
package com.prilavo.stocktracker.ui

class RetPctDescComparator : Comparator<TickerStats> {
    override fun compare(a: TickerStats, b: TickerStats): Int =
        compareValues(b.retPct, a.retPct)
}
