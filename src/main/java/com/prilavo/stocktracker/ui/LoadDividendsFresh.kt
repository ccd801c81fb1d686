/*
 * Maps dividends returned by the backend into the chart's dividend type and passes them to the
 * fragment's candle chart.
 */
package com.prilavo.stocktracker.ui

import com.prilavo.stocktracker.data.BackendApi

internal class LoadDividendsFresh(
        private val fragment: QuoteFragment,
        private val ticker: String,
        private val fresh: List<BackendApi.Dividend>,
) {
    fun update() {
        // Skip if the view is gone or the ticker has changed.
        if (fragment._b == null || fragment.currentTicker != ticker) return
        fragment.b.candleChart.dividends =
                fresh.map { CandleChartView.Dividend(it.exDate, it.payDate, it.cashAmount, it.frequency) }
    }
}
