package com.prilavo.stocktracker.ui

import android.view.View

/** Draws the wealth-trend (nav) chart points. */
internal fun HoldingsFragment.showPortfolioHistory(pts: List<com.prilavo.stocktracker.data.BackendApi.PortfolioPoint>) {
    if (_binding == null) return
    // Points are set even for an empty list, and the card is hidden below.
    b.navChart.setDataPoints(pts.map { PnlTrendView.DataPoint(it.date, it.value) })
    // Hide the card when there are no points
    b.cardPortfolioHistory.visibility = if (pts.isEmpty()) View.GONE else View.VISIBLE
}
