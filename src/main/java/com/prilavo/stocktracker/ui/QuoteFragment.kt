/*
 * Shows one ticker's quote screen: header price and change, realtime stats, an intraday chart, a
 * candle chart with period grouping and indicators, ticker search with delayed suggestions, and
 * detail cards. load() is the entry point: it sets currentTicker, clears per-ticker state, asks
 * the activity-scoped view model for quote and history, starts both polls and launches the card
 * loaders. LiveData observers registered in onViewCreated bind the results. The quote, realtime
 * and history observers each call maybeInjectTodayCandle, which merges a today candle into
 * dailyHistory and redraws through applyPeriod and aggregateCandles. Polling runs between onResume
 * and onPause, and a pendingTicker set from outside replaces the default load on the next resume.
 */
package com.prilavo.stocktracker.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.data.DividendEntity
import com.prilavo.stocktracker.data.MarketStatus
import com.prilavo.stocktracker.data.RealtimeQuote
import com.prilavo.stocktracker.databinding.FragmentQuoteBinding
import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.model.StockQuote
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.fmt2
import com.prilavo.stocktracker.utils.fmtChg
import com.prilavo.stocktracker.utils.fmtPct
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuoteFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView; b force-unwraps it, so work that can finish
     * after the view is gone checks _b first.
     */
    internal var _b: FragmentQuoteBinding? = null
    internal val b get() = _b!!
    /**
     * Scoped to the activity, so other fragments of the same activity get this same instance; the
     * factory lambda only runs if no instance exists yet.
     */
    private val vm: StockViewModel by activityViewModels {
        StockViewModel.Factory(AppDatabase.get(requireContext()))
    }

    /**
     * The shown ticker; background loaders and observers compare their own ticker against it to
     * drop results that arrive after the user has switched.
     */
    internal var currentTicker = "AAPL"
    /**
     * When set before the fragment resumes, onViewCreated skips the default load and onResume
     * loads this ticker instead, then clears it.
     */
    var pendingTicker: String? = null
    /**
     * Source for every period view: the history observer replaces it wholesale, and
     * maybeInjectTodayCandle swaps in a today candle at the end.
     */
    private var dailyHistory: List<Candle> = emptyList()  // daily candles
    private var latestQuote: StockQuote? = null
    private var latestRtQuote: RealtimeQuote? = null
    private var showingIntraday = true
    /**
     * Index into Period.entries, so the five period tabs must stay in the same order as the enum
     * (day, week, month, quarter, year).
     */
    private var periodIdx = 0
    enum class Period { DAY, WEEK, MONTH, QUARTER, YEAR }

    /**
     * Main-looper handler used only to delay suggestion lookups while typing; searchRunnable holds
     * the one pending lookup so the next keystroke can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * These colour getters resolve through requireContext on every read, so they are only usable
     * while the fragment is attached.
     */
    private val colRed get() = ThemeColors.get(requireContext(), R.color.tiger_red)
    private val colGreen get() = ThemeColors.get(requireContext(), R.color.tiger_green)
    internal val colOrange get() = ThemeColors.get(requireContext(), R.color.tiger_orange)
    private val colMuted get() = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)
    private val colTert get() = ThemeColors.get(requireContext(), R.color.tiger_text_tertiary)
    /**
     * Order matters: selectIndicator gives the i-th moving-average period the i-th colour here.
     */
    private val maColors get() = listOf(
        ThemeColors.get(requireContext(), R.color.tiger_gold),
        ThemeColors.get(requireContext(), R.color.tiger_ma_orange),
        ThemeColors.get(requireContext(), R.color.tiger_ma_cyan),
        ThemeColors.get(requireContext(), R.color.tiger_ma_purple)
    )
    /**
     * Upper, middle and lower band colours, used in that order for the three legend labels built
     * in selectIndicator.
     */
    private val bollColors get() = listOf(
        ThemeColors.get(requireContext(), R.color.tiger_error),
        ThemeColors.get(requireContext(), R.color.tiger_gold),
        ThemeColors.get(requireContext(), R.color.tiger_boll_green)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return FragmentQuoteBinding.inflate(inflater, container, false).also { _b = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the ticker or the price forces a refresh of the current ticker without clearing
        // any shown data.
        b.tvTicker.setOnClickListener { manualRefresh() }
        b.tvPrice.setOnClickListener  { manualRefresh() }

        b.btnAlert.setOnClickListener {
            AlertsBottomSheet(currentTicker).show(childFragmentManager, "alerts")
        }
        b.btnWatchlist.setOnClickListener {
            // A watchlist value that is not yet loaded counts as not listed, so the tap adds the
            // ticker.
            val inList = vm.watchlistTickers.value?.any { it.ticker == currentTicker } == true
            if (inList) vm.removeFromWatchlist(currentTicker)
            else vm.addToWatchlist(currentTicker)
        }
        vm.watchlistTickers.observe(viewLifecycleOwner) { list ->
            updateWatchlistIcon(list.map { it.ticker })
        }


        // Only the IME search action is consumed; returning false for other actions leaves their
        // default handling in place.
        b.etTicker.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH) { search(); true } else false
        }
        b.btnSearch.setOnClickListener { search() }

        b.etTicker.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Debounce: each edit cancels the pending lookup and posts a new one 300 ms later.
            // Typing A, AA, AAP quickly therefore runs a single lookup, for AAP.
            override fun afterTextChanged(s: Editable?) {
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                val q = s?.toString()?.trim() ?: ""
                // Blank input hides suggestions at once and schedules nothing; the pending lookup
                // was already removed just above.
                if (q.isEmpty()) { showSuggestions(emptyList()); return }
                val r = Runnable { triggerSearch(q) }
                searchHandler.postDelayed(r, 300)
                searchRunnable = r
            }
        })
        b.tabIntraday.setOnClickListener { switchChart(true) }
        b.tabCandle.setOnClickListener   { switchChart(false) }


        listOf(b.tabDay, b.tabWeek, b.tabMonth, b.tabQuarter, b.tabYear).forEachIndexed { i, tv ->
            tv.setOnClickListener {
                // Only the day tab (index 0) is free; any other period shows the membership dialog
                // and leaves the current period selected.
                if (i > 0 && !AuthManager.isPro) {
                    MembershipDialog().show(parentFragmentManager, "membership")
                    return@setOnClickListener
                }
                selectPeriod(i)
            }
        }

        b.btnIndicatorNone.setOnClickListener { selectIndicator(CandleChartView.Indicator.NONE) }
        // The MA and BOLL indicators are gated on AuthManager.isPro the same way; NONE is always
        // selectable.
        b.btnIndicatorMa.setOnClickListener {
            if (!AuthManager.isPro) { MembershipDialog().show(parentFragmentManager, "membership"); return@setOnClickListener }
            selectIndicator(CandleChartView.Indicator.MA)
        }
        b.btnIndicatorBoll.setOnClickListener {
            if (!AuthManager.isPro) { MembershipDialog().show(parentFragmentManager, "membership"); return@setOnClickListener }
            selectIndicator(CandleChartView.Indicator.BOLL)
        }

        // A null candle means the crosshair was released, so the header price, change and
        // watchlist button come back; a candle swaps them for its detail row.
        b.candleChart.onCrosshairCandle = { candle, prevClose ->
            if (candle == null) {
                b.crosshairDetail.visibility = View.GONE
                b.tvPrice.visibility = View.VISIBLE
                b.tvChange.visibility = View.VISIBLE
                b.btnWatchlist.visibility = View.VISIBLE
            } else {
                b.crosshairDetail.visibility = View.VISIBLE
                b.tvPrice.visibility = View.GONE
                b.tvChange.visibility = View.GONE

                b.btnWatchlist.visibility = View.GONE
                // Change is measured against the previous close when it is known and positive,
                // otherwise against the candle's own open. For example, previous close 100 and
                // close 103 gives +3.00% in colRed.
                val base = if (prevClose != null && prevClose > 0) prevClose else candle.open
                val isUp = candle.close >= base
                val col  = if (isUp) colRed else colGreen
                // A zero base would divide by zero, so the percentage falls back to 0 in that
                // case.
                val chgPct = if (base != 0.0) (candle.close - base) / base * 100.0 else 0.0
                b.tvCrossCandleDate.text  = candle.date
                b.tvCrossHigh.text        = "\$" + candle.high.fmt2()
                b.tvCrossLow.text         = "\$" + candle.low.fmt2()
                b.tvCrossClose.text       = "\$" + candle.close.fmt2()
                b.tvCrossClose.setTextColor(col)
                b.tvCrossChgPct.text      = "${if (isUp) "+" else ""}${String.format("%.2f", chgPct)}%"
                b.tvCrossChgPct.setTextColor(col)
            }
        }


        vm.quote.observe(viewLifecycleOwner) { state ->
            when (state) {
                is UiState.Loading -> { b.tvPrice.text = "…"; b.tvError.visibility = View.GONE }
                is UiState.Success -> {
                    // The quote is shared with the holdings tab, and an earlier ticker's may come
                    // late: only the shown ticker's is bound.
                    if (state.data.ticker != currentTicker) return@observe
                    latestQuote = state.data
                    bindQuote(state.data)
                    // A new quote can start or refresh today's candle, so the merge is retried
                    // here.
                    maybeInjectTodayCandle()
                }
                is UiState.Error   -> { b.tvError.text = state.msg; b.tvError.visibility = View.VISIBLE }
            }
        }


        vm.history.observe(viewLifecycleOwner) { state ->
            if (state is UiState.Success) {
                // Fresh history has no injected candle, so it is drawn first and then the today
                // candle is merged again from the latest quote.
                dailyHistory = state.data
                // Shown even when no today candle is merged (no quote yet, a weekend).
                applyPeriod()
                maybeInjectTodayCandle()
            }
        }


        vm.intraday.observe(viewLifecycleOwner) { state ->
            if (state is UiState.Success) {
                b.intradayChart.setErrorMsg(null)
                // Only bars whose minuteOfDay lies in 330..720 inclusive reach the chart; the rest
                // are dropped before conversion to MinuteBar.
                b.intradayChart.setBars(
                    state.data
                        .filter { bar -> bar.minuteOfDay in 330..720 }
                        .map { bar -> IntradayChartView.MinuteBar(bar.minuteOfDay, bar.close, bar.volume) }
                )
            } else if (state is UiState.Error) {
                // On error the chart is emptied first so stale bars are not left under the
                // message.
                b.intradayChart.setBars(emptyList())
                b.intradayChart.setErrorMsg(state.msg)
            }
        }


        vm.realtimeQuote.observe(viewLifecycleOwner) { state ->
            if (state is UiState.Success) {
                // Kept so the today candle can prefer realtime open, high, low, price and volume
                // over the slower quote.
                latestRtQuote = state.data
                bindRealtimeStats(state.data)
                maybeInjectTodayCandle()
            }
        }

        // Filters by the ticker shown when the trade list emits; load refilters with the current
        // value so a ticker switch does not wait for a new emission.
        vm.allTrades.observe(viewLifecycleOwner) { all ->
            b.candleChart.trades = all.filter { it.ticker == currentTicker }
        }


        vm.holdings.observe(viewLifecycleOwner) { holdings ->
            val cost = holdings[currentTicker]?.takeIf { it.shares > 0.001 }?.avgCost
            b.candleChart.costBasis = cost
            b.tvCostLabel.text = if (cost != null) "成本 $${String.format("%.2f", cost)}" else ""
            b.tvCostLabel.visibility = if (cost != null) View.VISIBLE else View.GONE
        }


        // Sets the default tab and indicator styling; the applyPeriod call inside selectPeriod
        // returns early because no history is loaded yet.
        selectPeriod(0)
        selectIndicator(CandleChartView.Indicator.MA)
        switchChart(true)


        // When a ticker is pending, onResume loads it, so loading the default here would only be
        // replaced straight away.
        if (pendingTicker == null) {
            load(currentTicker)
        }
    }

    override fun onResume() {
        super.onResume()
        val t = pendingTicker
        if (t != null) {

            // Cleared before loading so later resumes take the polling branch instead of
            // reloading.
            pendingTicker = null
            // setText fires the text watcher and schedules a lookup, but load then clears the
            // field, which fires it again with blank text and cancels that lookup.
            b.etTicker.setText(t)
            load(t)
        } else {

            // Resuming after a pause restarts the two polls that onPause stopped, for the ticker
            // already shown.
            vm.startRealtimePolling(currentTicker)
            vm.startIntradayPolling(currentTicker)
        }
    }

    override fun onPause() {
        super.onPause()
        vm.stopRealtimePolling()
        vm.stopIntradayPolling()
    }

    /**
     * Unlike load, this keeps all shown state and card contents; it re-requests quote and history
     * with true as the extra argument and restarts both polls.
     */
    private fun manualRefresh() {
        vm.loadQuote(currentTicker, true)
        vm.loadHistory(currentTicker, true)
        vm.startRealtimePolling(currentTicker)
        vm.startIntradayPolling(currentTicker)
    }

    private fun search() {
        // Input is trimmed and upper-cased, so typing aapl loads AAPL; blank input does nothing.
        val t = b.etTicker.text.toString().trim().uppercase()
        if (t.isNotEmpty()) { showSuggestions(emptyList()); load(t) }
    }

    private fun triggerSearch(q: String) {
        // Launched in lifecycleScope on the IO dispatcher, so the lookup is cancelled once the
        // fragment's lifecycle is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { triggerSearch(q, this@QuoteFragment) }
    }

    internal fun showSuggestions(results: List<BackendApi.TickerResult>) {
        if (_b == null) return  // fragment view already destroyed
        b.suggestionList.removeAllViews()
        // The list is rebuilt from scratch on every call; an empty result both clears and hides
        // it.
        b.suggestionList.visibility = if (results.isNotEmpty()) View.VISIBLE else View.GONE
        if (results.isEmpty()) return

        val divColor  = ThemeColors.get(requireContext(), R.color.tiger_divider)
        val primColor = ThemeColors.get(requireContext(), R.color.tiger_text_primary)
        val secColor  = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)

        results.forEachIndexed { i, item ->
            val dm = resources.displayMetrics.density
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((12 * dm).toInt(), (10 * dm).toInt(), (12 * dm).toInt(), (10 * dm).toInt())
                val cornerPx = (6 * dm).toInt().toFloat()
                val shape = GradientDrawable()
                shape.setColor(divColor)
                // GradientDrawable takes four corner pairs (top-left, top-right, bottom-right,
                // bottom-left). A single row rounds all corners, the first row only the top, the
                // last only the bottom, and middle rows none, so the rows read as one rounded
                // block.
                shape.cornerRadii = when {
                    results.size == 1 -> floatArrayOf(cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx, cornerPx)
                    i == 0            -> floatArrayOf(cornerPx, cornerPx, cornerPx, cornerPx, 0f, 0f, 0f, 0f)
                    i == results.size - 1 -> floatArrayOf(0f, 0f, 0f, 0f, cornerPx, cornerPx, cornerPx, cornerPx)
                    else              -> floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                }
                background = shape
                // Picking a suggestion hides the list, puts the ticker in the field with the
                // cursor at its end, and loads it; load's clear of the field then cancels the
                // lookup that setText scheduled.
                setOnClickListener {
                    showSuggestions(emptyList())
                    b.etTicker.setText(item.ticker)
                    b.etTicker.setSelection(item.ticker.length)
                    load(item.ticker)
                }
            }
            row.addView(TextView(requireContext()).apply {
                text = item.ticker
                textSize = 13f
                setTextColor(primColor)
                paint.isFakeBoldText = true
            })
            // The second line is skipped when the name is empty or just repeats the ticker.
            if (item.name.isNotEmpty() && item.name != item.ticker) {
                row.addView(TextView(requireContext()).apply {
                    text = item.name
                    textSize = 11f
                    setTextColor(secColor)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = (2 * dm).toInt() }
                })
            }
            b.suggestionList.addView(row)
            // A 1-pixel divider goes between rows only, never after the last one.
            if (i < results.size - 1) {
                b.suggestionList.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    )
                    setBackgroundColor(ThemeColors.get(requireContext(), R.color.tiger_surface2))
                })
            }
        }
    }

    /**
     * Switches the whole screen to a ticker. currentTicker is set before any request starts, so
     * every result that checks it can tell it belongs to this load. The field is cleared and state
     * reset before data is requested, so nothing from the previous ticker can be mixed into the
     * new one.
     */
    fun load(ticker: String) {
        b.etTicker.text?.clear()
        showSuggestions(emptyList())
        currentTicker = ticker
        b.tvTicker.text = ticker
        b.tvError.visibility = View.GONE
        // Uses the watchlist's current value, because the observer only fires when the list
        // changes, not when the ticker changes.
        updateWatchlistIcon(vm.watchlistTickers.value?.map { it.ticker } ?: emptyList())

        // Clears the previous ticker's quotes and history so the today candle is never built from,
        // or merged into, another ticker's data while new data loads.
        latestQuote = null; latestRtQuote = null; dailyHistory = emptyList()
        // Empties the intraday chart and its error until the new ticker's bars arrive.
        b.intradayChart.setBars(emptyList())
        b.intradayChart.setErrorMsg(null)
        vm.loadQuote(ticker)
        vm.loadHistory(ticker)
        vm.startRealtimePolling(ticker)
        vm.startIntradayPolling(ticker)

        // Applies the current trades and cost basis right away for the new ticker instead of
        // waiting for the next emission from those observers.
        vm.allTrades.value?.let { all -> b.candleChart.trades = all.filter { it.ticker == ticker } }
        val cost = vm.holdings.value?.get(ticker)?.takeIf { it.shares > 0.001 }?.avgCost
        b.candleChart.costBasis = cost
        b.tvCostLabel.text = if (cost != null) "成本 $${String.format("%.2f", cost)}" else ""
        b.tvCostLabel.visibility = if (cost != null) View.VISIBLE else View.GONE
        // Each card stays hidden until its loader fills it, and the holders are cleared up front,
        // so the previous ticker's details never show under the new one.
        b.cardFundamentals.visibility = View.GONE
        b.cardNews.visibility = View.GONE
        b.cardFundHoldings.visibility = View.GONE
        b.holdingsContainer.removeAllViews()
        // Fundamentals, news and fund holdings load off the main thread; the cards stay hidden
        // until those loaders show them.
        lifecycleScope.launch(Dispatchers.IO) { loadFundamentals(ticker) }

        // Earnings resets its fields on the main thread before its background task starts, so the
        // previous ticker's date never lingers.
        loadEarnings(ticker)
        lifecycleScope.launch(Dispatchers.IO) { loadNews(ticker) }
        lifecycleScope.launch(Dispatchers.IO) { loadFundHoldings(ticker) }
        loadDividends(ticker)
    }

    /**
     * Shows cached dividends from the database first, then fetches fresh ones, stores them and
     * shows them. Each UI step re-checks on the main thread that the view still exists and the
     * ticker is still current.
     */
    private fun loadDividends(ticker: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val dao = AppDatabase.get(requireContext()).dividendDao()
            val cached = dao.getByTicker(ticker)
            if (cached.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    if (_b == null || ticker != currentTicker) return@withContext
                    LoadDividendsCached(this@QuoteFragment, ticker, cached).update()
                }
            }
            // A failed fetch becomes null through runCatching, so errors and empty results both
            // leave whatever the cache showed.
            val fresh = runCatching { BackendApi.fetchDividends(ticker) }.getOrNull()
            if (!fresh.isNullOrEmpty()) {
                // Fresh rows are written to the database before being shown, so the next load of
                // this ticker starts from them.
                dao.insertAll(fresh.map {
                    DividendEntity(ticker, it.exDate, it.payDate, it.cashAmount, it.frequency)
                })
                withContext(Dispatchers.Main) {
                    if (_b == null || ticker != currentTicker) return@withContext
                    LoadDividendsFresh(this@QuoteFragment, ticker, fresh).update()
                }
            }
        }
    }

    private fun loadEarnings(ticker: String) {
        b.tvEarningsDate.text = "--"
        b.tvEarningsBadge.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO) { LoadEarningsTask(ticker, this@QuoteFragment).load() }
    }

    /**
     * Picks the saved or add heart depending on whether currentTicker is in the given list.
     */
    private fun updateWatchlistIcon(tickers: List<String>) {
        val inList = tickers.contains(currentTicker)
        b.ivWatchlistHeart.setImageResource(
            if (inList) R.drawable.ic_heart_saved else R.drawable.ic_heart_add
        )
    }

    /**
     * Input is in millions of dollars. For example, 2,500,000 gives 2.50T, 3,400 gives 3.40B and
     * 850 gives 850M.
     */
    internal fun formatMarketCap(millionUsd: Double): String = when {
        millionUsd >= 1_000_000 -> "${String.format("%.2f", millionUsd / 1_000_000)}T"
        millionUsd >= 1_000     -> "${String.format("%.2f", millionUsd / 1_000)}B"
        else                    -> "${String.format("%.0f", millionUsd)}M"
    }

    /**
     * Shows either the intraday chart or the candle card, and styles the two tabs to match.
     */
    private fun switchChart(intraday: Boolean) {
        fun styleTab(tv: TextView, active: Boolean) {
            if (active) {
                tv.setTextColor(colOrange)
                tv.background = requireContext().getDrawable(R.drawable.bg_tab_active)
            } else {
                tv.setTextColor(colMuted)
                tv.background = null
            }
        }

        showingIntraday = intraday
        styleTab(b.tabIntraday, intraday)
        styleTab(b.tabCandle, !intraday)
        b.intradayChart.visibility = if (intraday) View.VISIBLE else View.GONE
        b.candleCard.visibility    = if (intraday) View.GONE    else View.VISIBLE
    }

    private fun bindQuote(q: StockQuote) {
        // Zero change counts as up, so an unchanged price is drawn in colRed like a gain.
        val isUp = q.change >= 0
        val col  = if (isUp) colRed else colGreen
        // The name line is left blank when it only repeats the ticker.
        b.tvName.text        = if (q.name == q.ticker) "" else q.name
        b.tvPrice.text       = "\$" + q.price.fmt2()
        b.tvPrice.setTextColor(col)
        b.tvChange.text      = "${q.change.fmtChg()} (${q.changePct.fmtPct()})"
        b.tvChange.setTextColor(col)
        // The quote and realtime binders both set the previous close on the intraday chart, so
        // whichever arrives last wins.
        b.intradayChart.setPrevClose(q.prevClose)

    }

    private fun bindRealtimeStats(rt: RealtimeQuote) {
        val isUp = rt.change >= 0
        val col  = if (isUp) colRed else colGreen
        b.tvRtOpen.text      = "\$" + rt.open.fmt2()
        b.tvRtHigh.text      = "\$" + rt.high.fmt2()
        b.tvRtLow.text       = "\$" + rt.low.fmt2()
        b.tvRtPrev.text      = "\$" + rt.prevClose.fmt2()
        b.tvRtVolume.text    = formatVolume(rt.volume)
        b.tvRtAmplitude.text = "${String.format("%.2f", rt.amplitude)}%"
        b.intradayChart.setPrevClose(rt.prevClose)

        // Every MarketStatus value maps to a label and colour; open uses colGreen and both
        // extended sessions use colOrange.
        val (statusText, statusColor) = when (rt.marketStatus) {
            MarketStatus.OPEN       -> "交易中" to colGreen
            MarketStatus.PRE_MARKET -> "盘前"   to colOrange
            MarketStatus.AFTER_HOURS -> "盘后" to colOrange
            MarketStatus.CLOSED     -> "休市"   to colTert
        }
        b.tvMarketStatus.text = statusText
        b.tvMarketStatus.setTextColor(statusColor)

        // No time zone is set, so the update time is shown in the device's default zone.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
        b.tvUpdateTime.text = sdf.format(java.util.Date(rt.updatedAt))
    }

    /**
     * Uses 100-million and 10,000 units. For example, 123,456,789 becomes 1.2 with the 100-million
     * unit, 45,000 becomes 4.5 with the 10,000 unit, and 9,999 stays 9999.
     */
    private fun formatVolume(v: Long): String = when {
        v >= 100_000_000 -> "${String.format("%.1f", v / 100_000_000.0)}亿"
        v >= 10_000      -> "${String.format("%.1f", v / 10_000.0)}万"
        else             -> v.toString()
    }

    /**
     * Records the period, restyles the five tabs in enum order, and redraws the candle chart for
     * that period.
     */
    private fun selectPeriod(idx: Int) {
        periodIdx = idx
        listOf(b.tabDay, b.tabWeek, b.tabMonth, b.tabQuarter, b.tabYear).forEachIndexed { i, tv ->
            if (i == idx) { tv.setTextColor(colOrange); tv.background = requireContext().getDrawable(R.drawable.bg_tab_active) }
            else          { tv.setTextColor(colMuted); tv.background = null }
        }
        applyPeriod()
    }

    /**
     * Merges a candle for today, built from the latest quote, into the daily history. It needs a
     * quote for the shown ticker with a positive open and a non-empty history, and it is called
     * from three observers because quote, realtime and history can arrive in any order.
     */
    private fun maybeInjectTodayCandle() {
        val q = latestQuote ?: return
        if (q.ticker != currentTicker || q.open <= 0) return
        if (dailyHistory.isEmpty()) return

        // Skip weekends in New York time
        val etCal = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"))
        val dow = etCal.get(Calendar.DAY_OF_WEEK)
        if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) return
        // The date string is formatted in New York time too, so it matches the yyyy-MM-dd dates of
        // the daily candles.
        val todayET = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("America/New_York") }
            .format(etCal.time)

        val rt = latestRtQuote
        // Each field comes from the realtime quote when one exists, otherwise from the regular
        // quote.
        val todayCandle = Candle(
            date   = todayET,
            open   = rt?.open   ?: q.open,
            high   = rt?.high   ?: q.high,
            low    = rt?.low    ?: q.low,
            close  = rt?.price  ?: q.price,
            volume = rt?.volume ?: q.volume
        )
        // Any candle already dated today is removed before appending, so repeated calls keep
        // exactly one today candle and it is always last.
        dailyHistory = dailyHistory.filter { it.date != todayET } + todayCandle
        applyPeriod()
    }

    /**
     * Does nothing until history exists; otherwise it groups dailyHistory by the selected period
     * and hands the result to the chart.
     */
    private fun applyPeriod() {
        if (dailyHistory.isEmpty()) return
        b.candleChart.candles = aggregateCandles(dailyHistory, Period.entries[periodIdx])
    }

    /**
     * Groups daily candles into weekly, monthly, quarterly or yearly candles; the day period
     * returns the input unchanged. Dates must be yyyy-MM-dd, or LocalDate.parse throws.
     */
    private fun aggregateCandles(daily: List<Candle>, period: Period): List<Candle> {
        if (daily.isEmpty() || period == Period.DAY) return daily
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        fun groupKey(date: String): String {
            val d = LocalDate.parse(date, fmt)
            return when (period) {
                Period.DAY     -> date
                // Weeks are keyed by their Monday: dayOfWeek runs from 1 (Monday) to 7 (Sunday),
                // so a Wednesday (3) moves back 2 days.
                Period.WEEK    -> d.minusDays((d.dayOfWeek.value - 1).toLong()).format(fmt)
                Period.MONTH   -> "${d.year}-${d.monthValue.toString().padStart(2, '0')}"
                // Quarter number from the month: August (8) gives (8 - 1) / 3 + 1 = 3, so the key
                // ends in Q3.
                Period.QUARTER -> "${d.year}-Q${(d.monthValue - 1) / 3 + 1}"
                Period.YEAR    -> "${d.year}"
            }
        }

        // LinkedHashMap keeps groups in the order their first candle appears, so the output
        // follows the input order.
        val groups = LinkedHashMap<String, MutableList<Candle>>()
        for (c in daily) groups.getOrPut(groupKey(c.date)) { mutableListOf() }.add(c)

        // Each group takes its date and open from its first candle, its close from its last, the
        // highest high, the lowest low and the summed volume.
        return groups.values.map { g ->
            Candle(
                date   = g.first().date,
                open   = g.first().open,
                high   = g.maxOf { it.high },
                low    = g.minOf { it.low },
                close  = g.last().close,
                volume = g.sumOf { it.volume }
            )
        }
    }

    /**
     * Sets the chart indicator, styles the three buttons and rebuilds the legend beneath the
     * chart; NONE hides the legend.
     */
    private fun selectIndicator(ind: CandleChartView.Indicator) {
        fun styleBtn(tv: TextView, active: Boolean) {
            if (active) {
                tv.setTextColor(colOrange)
                tv.background = requireContext().getDrawable(R.drawable.bg_tab_active)
            } else {
                tv.setTextColor(colMuted)
                tv.background = null
            }
        }

        b.candleChart.indicator = ind
        val dm = resources.displayMetrics.density
        styleBtn(b.btnIndicatorNone, ind == CandleChartView.Indicator.NONE)
        styleBtn(b.btnIndicatorMa,   ind == CandleChartView.Indicator.MA)
        styleBtn(b.btnIndicatorBoll, ind == CandleChartView.Indicator.BOLL)


        b.indicatorLegend.removeAllViews()
        when (ind) {
            CandleChartView.Indicator.NONE -> b.indicatorLegend.visibility = View.GONE
            CandleChartView.Indicator.MA   -> {
                b.indicatorLegend.visibility = View.VISIBLE
                // One legend entry for each moving-average period, coloured by position in
                // maColors.
                b.candleChart.maPeriods.forEachIndexed { i, p ->
                    addLegendItem(b.indicatorLegend, "MA$p", maColors[i], dm)
                }
            }
            CandleChartView.Indicator.BOLL -> {
                b.indicatorLegend.visibility = View.VISIBLE
                listOf("上轨" to bollColors[0], "中轨" to bollColors[1], "下轨" to bollColors[2])
                    .forEach { (label, color) -> addLegendItem(b.indicatorLegend, label, color, dm) }
            }
        }
    }

    /**
     * Appends a 10 dp by 2 dp colour swatch and the label in the same colour, followed by 8 dp of
     * space.
     */
    private fun addLegendItem(parent: LinearLayout, label: String, color: Int, dm: Float) {
        val item = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = (8 * dm).toInt()
            }
        }
        item.addView(View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams((10 * dm).toInt(), (2 * dm).toInt()).apply { marginEnd = (3 * dm).toInt() }
            setBackgroundColor(color)
        })
        item.addView(TextView(requireContext()).apply {
            text = label
            textSize = 10f
            setTextColor(color)
        })
        parent.addView(item)
    }

    /**
     * After this, b throws; async callbacks rely on the _b null checks to skip binding.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
