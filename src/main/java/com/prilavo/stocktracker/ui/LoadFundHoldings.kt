/*
 * Builds one row per fund holding inside the fragment's holdings card, and separates the rows with
 * thin dividers. Each row has an orange symbol badge, the name filling the spare width, the
 * percentage and a chevron. Rows with a symbol are tappable and pass that symbol to the fragment's
 * load. Null or empty holdings, a destroyed view or a changed ticker return before any view is
 * touched, so the card stays as it was.
 */
package com.prilavo.stocktracker.ui

import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prilavo.stocktracker.data.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LoadFundHoldings(
        private val fragment: QuoteFragment,
        private val ticker: String,
        private val holdings: List<BackendApi.FundHolding>?,
) {
    fun update() {
        if (fragment._b == null || fragment.currentTicker != ticker) return
        val list = holdings ?: return
        if (list.isEmpty()) return
        // Density converts dp to pixels; for example, at density 3 the 10dp padding becomes 30px.
        val dp = fragment.resources.displayMetrics.density
        list.forEach { h ->
            val row = android.widget.LinearLayout(fragment.requireContext()).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, (10 * dp).toInt(), 0, (10 * dp).toInt())
                // 整行可点：跳到持仓标的行情
                if (h.symbol.isNotEmpty()) {
                    isClickable = true
                    isFocusable = true
                    // A tap hands the holding's symbol to fragment.load.
                    setOnClickListener { fragment.load(h.symbol) }
                }
            }
            // 代码徽章
            if (h.symbol.isNotEmpty()) {
                val badge = TextView(fragment.requireContext()).apply {
                    text = h.symbol
                    textSize = 13f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(fragment.colOrange)
                    setPadding((8 * dp).toInt(), (3 * dp).toInt(), (8 * dp).toInt(), (3 * dp).toInt())
                    background = fragment.requireContext().getDrawable(com.prilavo.stocktracker.R.drawable.bg_card_elevated)
                }
                row.addView(badge)
            }
            // 股票名
            val name = TextView(fragment.requireContext()).apply {
                text = h.name
                textSize = 13f
                setTextColor(com.prilavo.stocktracker.ui.theme.ThemeColors.get(this.context, com.prilavo.stocktracker.R.color.tiger_text_primary))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding((10 * dp).toInt(), 0, (10 * dp).toInt(), 0)
            }
            // Zero width with weight 1 makes the name take the leftover space, so a long name
            // ellipsizes instead of pushing the percentage out of the row.
            row.addView(name, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // 占比
            val pct = TextView(fragment.requireContext()).apply {
                // Two decimals plus a percent sign, so 4.567 shows as 4.57%; format uses the
                // default locale, so the decimal separator follows the device.
                text = "%.2f".format(h.percent) + "%"
                textSize = 13f
                setTextColor(com.prilavo.stocktracker.ui.theme.ThemeColors.get(this.context, com.prilavo.stocktracker.R.color.tiger_text_secondary))
            }
            row.addView(pct)
            // ›
            if (h.symbol.isNotEmpty()) {
                row.addView(TextView(fragment.requireContext()).apply {
                    text = " ›"
                    textSize = 16f
                    setTextColor(com.prilavo.stocktracker.ui.theme.ThemeColors.get(this.context, com.prilavo.stocktracker.R.color.tiger_text_tertiary))
                })
            }
            fragment.b.holdingsContainer.addView(row)
            // No divider follows the final row.
            if (h != list.last()) {
                fragment.b.holdingsContainer.addView(View(fragment.requireContext()).apply {
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, (dp * 0.5f).toInt())
                    setBackgroundColor(com.prilavo.stocktracker.ui.theme.ThemeColors.get(this.context, com.prilavo.stocktracker.R.color.tiger_divider))
                })
            }
        }
        // The card is revealed only after rows have been added, so it never appears empty.
        fragment.b.cardFundHoldings.visibility = View.VISIBLE
    }
}

suspend fun QuoteFragment.loadFundHoldings(ticker: String) {
    val holdings = try {
        BackendApi.fetchFundHoldings(ticker)
    } catch (_: Throwable) {
        // A failed fetch still reaches LoadFundHoldings.update, with null, so that call must
        // handle a missing result.
        null
    }
    withContext(Dispatchers.Main) {
        LoadFundHoldings(this@loadFundHoldings, ticker, holdings).update()
    }
}
