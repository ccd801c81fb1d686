package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.model.Holding

/**
 * Comparator for holdings sorted by market value descending.
 */
class MarketValueDescComparator : Comparator<Holding> {
    /**
     * Arguments are swapped, so the largest market value comes first.
     */
    override fun compare(a: Holding, b: Holding): Int = compareValues(b.marketValue, a.marketValue)
}
