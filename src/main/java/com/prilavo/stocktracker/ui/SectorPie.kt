/*
 * Puts the slices into the pie view and hides its card when the list is empty.
 */
package com.prilavo.stocktracker.ui

import android.view.View

/** Draws the sector allocation pie chart. */
internal fun HoldingsFragment.showSectorPie(slices: List<SectorPieView.Slice>) {
    if (_binding == null) return
    b.sectorPie.slices = slices
    b.cardSector.visibility = if (slices.isEmpty()) View.GONE else View.VISIBLE
}
