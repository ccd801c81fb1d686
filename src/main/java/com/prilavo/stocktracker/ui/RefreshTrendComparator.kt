package com.prilavo.stocktracker.ui

/** Orders map entries by their key, ascending. */
class RefreshTrendComparator : Comparator<Map.Entry<String, Double>> {
    /**
     * Values are ignored, so entries with equal keys compare as zero.
     */
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int =
        compareValues(a.key, b.key)
}
