/*
 * Converts stored dividend rows into the chart's dividend type and hands them to the quote
 * fragment's candle chart.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.DividendEntity

internal class LoadDividendsCached(
        private val fragment: QuoteFragment,
        private val ticker: String,
        private val cached: List<DividendEntity>,
) {
    fun update() {
        // Drops stale results when the view is destroyed or another ticker has been loaded since.
        if (fragment._b == null || fragment.currentTicker != ticker) return
        fragment.b.candleChart.dividends =
                cached.map {
                    CandleChartView.Dividend(it.exDate, it.payDate, it.cashAmount, it.frequency)
                }
    }
}
