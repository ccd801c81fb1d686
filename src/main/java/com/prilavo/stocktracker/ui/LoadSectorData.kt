/*
 * Sums each active holding's market value per backend-reported sector, then turns the totals into
 * colored pie slices, largest first, and draws them via showSectorPie on the main thread.
 */
package com.prilavo.stocktracker.ui

import android.graphics.Color
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.model.Holding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Computes sector allocation from a snapshot of the active holdings and renders the pie chart.
 */
internal suspend fun HoldingsFragment.loadSectorData(active: List<Holding>) {
    val sliceMap = mutableMapOf<String, Double>()
    for (h in active) {
        // Uses the average cost when priceMap has no price for the ticker.
        val price = priceMap[h.ticker] ?: h.avgCost
        val mv = h.shares * price
        try {
            val info = BackendApi.fetchSectorInfo(h.ticker)
            sliceMap[info.sector] = (sliceMap[info.sector] ?: 0.0) + mv
        } catch (_: Exception) {
            // Any failed sector lookup adds the value to one shared fallback bucket.
            sliceMap["其他"] = (sliceMap["其他"] ?: 0.0) + mv
        }
    }
    val totalMv = sliceMap.values.sum()
    // An empty list or a zero total draws nothing.
    if (totalMv <= 0) return
    val colors = listOf("#FF6B35","#19C27E","#F04B4B","#00BFFF","#FFD700","#DA70D6","#69DB7C","#FF8C00")
    // Colors cycle through the eight-entry list, so a ninth sector reuses the first color.
    val slices = sliceMap.entries.sortedByDescending { it.value }.mapIndexed { i, e ->
        SectorPieView.Slice(e.key, e.value.toFloat(), Color.parseColor(colors[i % colors.size]))
    }
    withContext(Dispatchers.Main) { showSectorPie(slices) }
}
