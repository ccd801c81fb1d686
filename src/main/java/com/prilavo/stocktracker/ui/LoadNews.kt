/*
 * Fetches news for a ticker and rebuilds the news list on the main thread. Each row is built in
 * code with a headline, an optional source-and-time line and a one-pixel divider below it. Tapping
 * a row opens its url in WebViewActivity. Failures, a null result, a stale ticker or an empty list
 * leave the existing list and card as they were.
 */
package com.prilavo.stocktracker.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.ui.theme.ThemeColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QuoteFragment.loadNews(ticker: String) {
    // A thrown error or a null result returns silently, so the fragment shows no error.
    val items = try { BackendApi.fetchNews(ticker) } catch (_: Throwable) { null } ?: return
    withContext(Dispatchers.Main) {
        // An empty list returns before clearing, so news already on screen from an earlier load
        // stays.
        if (_b == null || currentTicker != ticker || items.isEmpty()) return@withContext
        // Clears earlier rows so a reload replaces the list instead of adding to it.
        b.newsContainer.removeAllViews()
        // Density converts dp to pixels, so at density 2.0 the padding is 16px top and 24px
        // bottom.
        val dm = resources.displayMetrics.density
        items.forEach { item: BackendApi.NewsItem ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, (8 * dm).toInt(), 0, (12 * dm).toInt())
                setOnClickListener {
                    // A row with an empty url does nothing when tapped.
                    if (item.url.isNotEmpty()) requireContext().startActivity(
                        Intent(requireContext(), WebViewActivity::class.java)
                            .putExtra("extra_url", item.url)
                            .putExtra("extra_title", item.headline))
                }
            }
            row.addView(TextView(requireContext()).apply {
                text = item.headline
                textSize = 13f
                setTextColor(ThemeColors.get(requireContext(), com.prilavo.stocktracker.R.color.tiger_text_primary))
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            // The meta line appears only when a source exists, so a timestamp with no source is
            // not shown.
            if (item.source.isNotEmpty()) {
                row.addView(TextView(requireContext()).apply {
                    // The formatter uses the device's default time zone. Locale.US keeps digits
                    // and separators fixed.
                    val sdf = SimpleDateFormat("MM/dd HH:mm", Locale.US)
                    // datetime is in seconds
                    val dateStr = if (item.datetime > 0) sdf.format(Date(item.datetime * 1000)) else ""
                    text = "${item.source}  $dateStr"
                    textSize = 11f
                    setTextColor(ThemeColors.get(requireContext(), com.prilavo.stocktracker.R.color.tiger_text_tertiary))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).also { it.topMargin = (3 * dm).toInt() }
                })
            }
            b.newsContainer.addView(row)
            b.newsContainer.addView(View(requireContext()).apply {
                // The height is 1 raw pixel, not dp, so the divider gets thinner in physical size
                // on denser screens.
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                setBackgroundColor(ThemeColors.get(requireContext(), com.prilavo.stocktracker.R.color.tiger_divider))
            })
        }
        // Drop the trailing divider
        if (b.newsContainer.childCount > 0) b.newsContainer.removeViewAt(b.newsContainer.childCount - 1)
        b.cardNews.visibility = View.VISIBLE
    }
}
