package com.prilavo.stocktracker.ui

import android.view.View

/** Draws the benchmark chart (portfolio vs benchmark, normalized). */
internal fun HoldingsFragment.showBenchmarkCharts(
    portfolioNorm: List<BenchmarkChartView.Point>,
    spyNorm: List<BenchmarkChartView.Point>,
) {
    // b is only read once _binding is non-null.
    if (_binding == null) return
    b.benchmarkChart.setPortfolioPoints(portfolioNorm)
    b.benchmarkChart.setBenchmarkPoints(spyNorm)
    // The card is shown only after both series are set.
    b.cardBenchmark.visibility = View.VISIBLE
}
