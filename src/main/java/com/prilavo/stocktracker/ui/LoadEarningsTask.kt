/*
 * Fetches the ticker's next earnings date in the caller's coroutine context, then switches to Main
 * to fill the date label, an optional session badge, and an orange highlight when the date is
 * near.
 */
package com.prilavo.stocktracker.ui

import android.view.View
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadEarningsTask(
    private val ticker: String,
    private val fragment: QuoteFragment,
) {
    suspend fun load() {
        // Any fetch failure becomes null, which is shown below as "--".
        val info = runCatching { BackendApi.fetchNextEarnings(ticker) }.getOrNull()
        withContext(Dispatchers.Main) {
            if (fragment._b == null || fragment.currentTicker != ticker) return@withContext
            if (info == null) {
                fragment.b.tvEarningsDate.text = "--"
                return@withContext
            }
            // Only "bmo" and "amc" produce a label, and any other value leaves the badge as it
            // was.
            val timeLabel = when (info.hour) { "bmo" -> "盘前"; "amc" -> "盘后"; else -> "" }
            fragment.b.tvEarningsDate.text = info.date
            if (timeLabel.isNotEmpty()) {
                fragment.b.tvEarningsBadge.text = timeLabel
                fragment.b.tvEarningsBadge.visibility = View.VISIBLE
            }
            // 7 天内高亮
            val today = java.time.LocalDate.now().toString()
            val weekLater = java.time.LocalDate.now().plusDays(7).toString()
            // A plain string range works because LocalDate.toString gives ISO yyyy-MM-dd, whose
            // text order matches date order; both ends are inclusive.
            if (info.date in today..weekLater) {
                fragment.b.tvEarningsDate.setTextColor(fragment.colOrange)
            }
        }
    }
}
