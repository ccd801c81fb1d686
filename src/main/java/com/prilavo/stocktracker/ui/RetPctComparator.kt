package com.prilavo.stocktracker.ui

class RetPctComparator : Comparator<HoldingsFragment.TickerStats> {
    /**
     * Lowest retPct comes first. Equal returns compare as 0.
     */
    override fun compare(a: HoldingsFragment.TickerStats, b: HoldingsFragment.TickerStats): Int =
        compareValues(a.retPct, b.retPct)
}
