package com.prilavo.stocktracker.ui

class RetPctDescComparator : Comparator<HoldingsFragment.TickerStats> {
    /**
     * Arguments are swapped, so the highest retPct comes first.
     */
    override fun compare(a: HoldingsFragment.TickerStats, b: HoldingsFragment.TickerStats): Int =
        compareValues(b.retPct, a.retPct)
}
