package com.prilavo.stocktracker.ui

import android.view.View

/** Draws the sector allocation pie chart. */
internal fun HoldingsFragment.showSectorPie(slices: List<com.prilavo.stocktracker.ui.SectorPieView.Slice>) {
    if (_b == null) return
    b.sectorPie.setSlices(slices)
    b.cardSector.visibility = if (slices.isEmpty()) View.GONE else View.VISIBLE
}
