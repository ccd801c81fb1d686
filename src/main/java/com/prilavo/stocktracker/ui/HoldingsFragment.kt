/*
 * Shows the user's stock positions and an analysis pane, all worked out from the trade list held
 * by the shared StockViewModel. Trades go through HoldingsCalc.compute with the chosen cost
 * method. They are then priced from priceMap and prevCloseMap, which several LiveData streams
 * fill, and drawn as table rows built in code by refreshDisplay and addRow. The analysis pane
 * replays trades day by day against per-ticker closing prices (tickerHistories) to build a daily
 * P&L map; that map feeds the calendar, the cumulative trend chart, the win/loss stats and the
 * per-ticker detail list, while the NAV and benchmark charts come from BackendApi. Handlers always
 * set a mode or period field first, then restyle its toggle, then redraw, because every refresh
 * reads those fields.
 */
package com.prilavo.stocktracker.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.databinding.FragmentHoldingsBinding
import com.prilavo.stocktracker.model.Holding
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.CostMethod
import com.prilavo.stocktracker.utils.HoldingsCalc
import com.prilavo.stocktracker.utils.UserPrefs
import com.prilavo.stocktracker.utils.fmt2
import com.prilavo.stocktracker.utils.fmtPct
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mode and period choices are plain fields on the fragment instance, so they outlive a destroyed
 * view, while everything view-related goes through _binding.
 */
class HoldingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; b throws outside that window, which is
     * why refresh methods and coroutine callbacks check _binding first.
     */
    internal var _binding: FragmentHoldingsBinding? = null
    internal val b get() = _binding!!
    /**
     * Scoped to the activity, so this fragment shares one StockViewModel (trades, quotes,
     * histories) with the activity's other fragments; the factory runs only when that instance is
     * first created.
     */
    private val vm: StockViewModel by activityViewModels {
        StockViewModel.Factory(AppDatabase.get(requireContext()))
    }

    /**
     * Latest known price per ticker, merged from the watchlist, single-quote and holdings-price
     * streams; a ticker missing here counts as unpriced, and addRow shows "--" for its price and
     * unrealized columns.
     */
    internal val priceMap = mutableMapOf<String, Double>()
    /**
     * Filled only with positive previous closes from single quotes, plus whatever
     * holdingsPrevClose delivers; the today-P&L branches all require a positive value before using
     * it.
     */
    private val prevCloseMap = mutableMapOf<String, Double>()   // ticker → prevClose（当日盈亏用）
    /**
     * Ticker to (yyyy-MM-dd date to close), rebuilt whenever vm.holdingsHistory changes; while
     * empty, buildDailyPnl and buildDailyPortfolioValues return empty maps and the analysis charts
     * have no data.
     */
    private var tickerHistories: Map<String, Map<String, Double>> = emptyMap()
    /**
     * Chooses which pane a trade update redraws, and stops refreshDisplay from showing tvEmpty
     * over the analysis pane.
     */
    private var showAnalysis = false

    // 成本核算方式
    private var costMethod = CostMethod.DILUTED

    // ── Theme colors ──────────────────────────────────────────────────────────

    private val colRed: Int get() = ThemeColors.get(requireContext(), R.color.tiger_red)
    /**
     * Like colRed, each color getter resolves through ThemeColors with requireContext on every
     * read, so it may only be read while the fragment is attached.
     */
    private val colGreen: Int get() = ThemeColors.get(requireContext(), R.color.tiger_green)
    private val colPrim: Int get() = ThemeColors.get(requireContext(), R.color.tiger_text_primary)
    private val colSec: Int get() = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)
    private val colTert: Int get() = ThemeColors.get(requireContext(), R.color.tiger_text_tertiary)
    private val colSurf2: Int get() = ThemeColors.get(requireContext(), R.color.tiger_surface2)
    private val colDiv: Int get() = ThemeColors.get(requireContext(), R.color.tiger_divider)
    private val colOrange: Int get() = ThemeColors.get(requireContext(), R.color.tiger_orange)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToParent false because the fragment manager attaches the returned
        // root itself.
        _binding = FragmentHoldingsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 恢复上次选择的成本核算方式
        costMethod = UserPrefs.getCostMethod(requireContext())
        // The saved cost method is restored before anything computes holdings, so the first
        // HoldingsCalc.compute already uses it.
        updateCostMethodUI()

        // setCostMethod returns at once when the tapped method is already active, so repeat taps
        // do not recompute or rewrite preferences.
        b.btnCostAverage.setOnClickListener { setCostMethod(CostMethod.AVERAGE) }
        b.btnCostFifo.setOnClickListener    { setCostMethod(CostMethod.FIFO) }
        b.btnCostDiluted.setOnClickListener { setCostMethod(CostMethod.DILUTED) }

        // Sub-tab switching
        b.tabHoldings.setOnClickListener { switchPane(false) }
        b.tabAnalysis.setOnClickListener {
            // Non-Pro users get the membership dialog and stay on the holdings pane;
            // switchPane(true) is only reached when AuthManager.isPro is true.
            if (!AuthManager.isPro) {
                MembershipDialog().show(parentFragmentManager, "membership")
                return@setOnClickListener
            }
            switchPane(true)
        }

        // Calendar controls
        b.btnCalMonth.setOnClickListener {
            // The flag is set before restyling and refreshing because both updateCalModeUI and
            // refreshCalendar read calYearMode.
            calYearMode = false; updateCalModeUI(); refreshCalendar()
        }
        b.btnCalYear.setOnClickListener {
            calYearMode = true; updateCalModeUI(); refreshCalendar()
        }

        b.btnPrevPeriod.setOnClickListener {
            // In month mode the step wraps across years (month 1 back gives month 12 of the
            // previous year, month 12 forward gives month 1 of the next); in year mode only
            // calYear moves.
            if (!calYearMode) { if (--calMonth < 1) { calMonth = 12; calYear-- } }
            else calYear--
            refreshCalendar()
        }
        b.btnNextPeriod.setOnClickListener {
            if (!calYearMode) { if (++calMonth > 12) { calMonth = 1; calYear++ } }
            else calYear++
            refreshCalendar()
        }

        // showPct only changes what the calendar cells display; refreshCalendar hands it to
        // calGrid together with both the amount and percent maps.
        b.btnShowAmount.setOnClickListener { showPct = false; updateValueModeUI(); refreshCalendar() }
        b.btnShowPct.setOnClickListener    { showPct = true;  updateValueModeUI(); refreshCalendar() }

        // Portfolio NAV 30d/90d/180d
        b.btnNav30d.setOnClickListener  { navDays = 30;  updateNavUI(); loadPortfolioHistory() }
        // Only the NAV chart reloads here; loadBenchmark also reads navDays but runs from
        // switchPane(true).
        b.btnNav90d.setOnClickListener  { navDays = 90;  updateNavUI(); loadPortfolioHistory() }
        b.btnNav180d.setOnClickListener { navDays = 180; updateNavUI(); loadPortfolioHistory() }

        // Trend 3m/6m/1y/all
        b.btnTrend3m.setOnClickListener  { trendDays = 90;   updateTrendUI(); refreshTrend() }
        b.btnTrend6m.setOnClickListener  { trendDays = 180;  updateTrendUI(); refreshTrend() }
        b.btnTrend1y.setOnClickListener  { trendDays = 365;  updateTrendUI(); refreshTrend() }
        // 99999 stands for the "all" option: refreshTrend sees it is not below 9999 and goes back
        // ten years instead of subtracting days.
        b.btnTrendAll.setOnClickListener { trendDays = 99999; updateTrendUI(); refreshTrend() }

        // Investment detail period tabs
        b.btnDetail1m.setOnClickListener  { detailDays = 30;    updateDetailTabUI(); refreshInvestmentDetail(vm.allTrades.value ?: emptyList()) }
        b.btnDetail3m.setOnClickListener  { detailDays = 90;    updateDetailTabUI(); refreshInvestmentDetail(vm.allTrades.value ?: emptyList()) }
        b.btnDetail6m.setOnClickListener  { detailDays = 180;   updateDetailTabUI(); refreshInvestmentDetail(vm.allTrades.value ?: emptyList()) }
        b.btnDetail1y.setOnClickListener  { detailDays = 365;   updateDetailTabUI(); refreshInvestmentDetail(vm.allTrades.value ?: emptyList()) }
        b.btnDetailAll.setOnClickListener { detailDays = 99999; updateDetailTabUI(); refreshInvestmentDetail(vm.allTrades.value ?: emptyList()) }
        b.btnDetailSort.setOnClickListener {
            // The button label follows the flag: "↑" for ascending by return rate, "↓" for the
            // default descending order.
            detailSortAsc = !detailSortAsc
            b.btnDetailSort.text = if (detailSortAsc) "收益率 ↑" else "收益率 ↓"
            refreshInvestmentDetail(vm.allTrades.value ?: emptyList())
        }
        b.etDetailSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every text change trims the query and rebuilds the whole detail list; an empty
                // field clears the filter.
                detailQuery = s?.toString()?.trim() ?: ""
                refreshInvestmentDetail(vm.allTrades.value ?: emptyList())
            }
        })

        // Quotes → price map (watchlist / detail)
        vm.watchlist.observe(viewLifecycleOwner) { state ->
            if (state is UiState.Success) {
                // Only successful states are used; loading or error states leave earlier prices in
                // place.
                state.data.forEach { (t, q) -> priceMap[t] = q.price }
                refreshDisplay()
            }
        }
        vm.quote.observe(viewLifecycleOwner) { state ->
            if (state is UiState.Success) {
                priceMap[state.data.ticker] = state.data.price
                // A previous close of zero or less is not stored, so that ticker's today P&L falls
                // back to the today-buy branch or stays "--".
                if (state.data.prevClose > 0) prevCloseMap[state.data.ticker] = state.data.prevClose
                refreshDisplay()
            }
        }

        // Holdings prices & prevClose
        vm.holdingsPrices.observe(viewLifecycleOwner) { prices ->
            priceMap.putAll(prices)
            // putAll merges into the existing maps, so prices learned from other streams for
            // tickers missing from this update are kept.
            refreshDisplay()
        }
        vm.holdingsPrevClose.observe(viewLifecycleOwner) { pcs ->
            prevCloseMap.putAll(pcs)
            refreshDisplay()
        }

        // Trades changed
        vm.allTrades.observe(viewLifecycleOwner) { trades ->
            val tickers = trades.map { it.ticker }.toSet().toList()
            if (tickers.isNotEmpty()) vm.loadAllHoldingsHistory(tickers)
            // Only the visible pane is redrawn; switchPane recomputes the analysis when it becomes
            // visible, and the price observers keep the holdings table current.
            if (showAnalysis) refreshAnalysis(trades) else refreshDisplay()
        }

        // All holdings histories → ticker → (date → close)
        vm.holdingsHistory.observe(viewLifecycleOwner) { histories ->
            tickerHistories = histories.mapValues { (_, candles) ->
                candles.associate { it.date to it.close }
            }
            // Histories are only used by the analysis pane, so the holdings table is not redrawn
            // when they arrive.
            if (showAnalysis) refreshAnalysis(vm.allTrades.value ?: emptyList())
        }

        // Pro 权限校验结果：需要 Pro 时弹会员弹窗
        vm.proRequired.observe(viewLifecycleOwner) { required ->
            if (required == true) {
                // Acknowledges the flag through clearProRequired right after the dialog is shown.
                MembershipDialog().show(parentFragmentManager, "membership")
                vm.clearProRequired()
            }
        }

        // Init toggle states
        updateCalModeUI()
        // Toggles are styled from the field defaults before the first pane switch; data arrives
        // through the observers registered above.
        updateValueModeUI()
        updateTrendUI()
        updateNavUI()
        updateDetailTabUI()

        // Starts on the holdings pane, which also sets the initial tvEmpty/scrollContent
        // visibility from the current trades.
        switchPane(false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume requests quotes for every ticker in vm.holdings and then starts polling;
        // onPause stops it, so polling runs only between resume and pause.
        vm.holdings.value?.keys?.forEach { vm.loadQuote(it, true) }
        vm.startHoldingsPolling()
    }

    override fun onPause() { super.onPause(); vm.stopHoldingsPolling() }

    // ── Pane switching ────────────────────────────────────────────────────────

    private fun switchPane(analysis: Boolean) {
        // showAnalysis is set first because refreshDisplay, which observers may call at any time,
        // reads it to decide visibility.
        showAnalysis = analysis
        styleTab(b.tabHoldings, !analysis)
        styleTab(b.tabAnalysis, analysis)
        // 成本核算行只在持仓页显示
        b.rowCostMethod.visibility = if (!analysis) View.VISIBLE else View.GONE

        val trades = vm.allTrades.value ?: emptyList()
        // Holdings are computed here only to choose between tvEmpty and scrollContent on the
        // holdings pane; on the analysis pane tvEmpty is always hidden.
        val activeHoldings = HoldingsCalc.compute(trades, costMethod)
        b.scrollContent.visibility  = if (!analysis && activeHoldings.isNotEmpty()) View.VISIBLE else View.GONE
        b.scrollAnalysis.visibility = if (analysis) View.VISIBLE else View.GONE
        b.tvEmpty.visibility = if (analysis || activeHoldings.isNotEmpty()) View.GONE else View.VISIBLE

        if (analysis) {
            val tickers = (vm.allTrades.value ?: emptyList()).map { it.ticker }.toSet().toList()
            // Histories are requested here only when none have arrived yet; the allTrades observer
            // also requests them whenever trades change.
            if (tickers.isNotEmpty() && tickerHistories.isEmpty()) vm.loadAllHoldingsHistory(tickers)
            refreshAnalysis(vm.allTrades.value ?: emptyList())
            // NAV and benchmark charts come from the backend rather than from local trades, so
            // they are fetched again every time the pane opens.
            loadPortfolioHistory()
            loadBenchmark()
            loadSectorData()
        }
    }

    private fun styleTab(tv: TextView, active: Boolean) {
        // Active tabs get the orange text and bg_tab_active background; inactive ones get
        // secondary text and no background, the same styling styleToggle uses.
        tv.setTextColor(if (active) colOrange else colSec)
        tv.background = if (active) requireContext().getDrawable(R.drawable.bg_tab_active) else null
    }

    // ── Holdings Display ──────────────────────────────────────────────────────

    private fun refreshDisplay() {
        // Called from click handlers and LiveData callbacks, so it returns quietly when there is
        // no view.
        if (_binding == null) return
        val trades   = vm.allTrades.value ?: emptyList()
        // Holdings are recomputed from the full trade list on every call using the current
        // costMethod; nothing is cached between calls.
        val holdings = HoldingsCalc.compute(trades, costMethod)

        // 无持仓：持仓页显示空状态，分析页不显示
        if (holdings.isEmpty()) {
            // With no holdings, the analysis pane keeps tvEmpty hidden and the table is left as it
            // was, since the rebuild below is skipped.
            b.tvEmpty.visibility = if (showAnalysis) View.GONE else View.VISIBLE
            b.scrollContent.visibility = View.GONE
            return
        }
        // While the analysis pane shows, the visibility set by switchPane is left alone, but the
        // hidden table is still rebuilt so it is current when the user switches back.
        if (!showAnalysis) {
            b.tvEmpty.visibility = View.GONE
            b.scrollContent.visibility = View.VISIBLE
        }

        // 收益明细行仅 FIFO / Average 模式显示
        val breakdownVis = if (costMethod != CostMethod.DILUTED) View.VISIBLE else View.GONE
        b.dividerPnlBreakdown.visibility = breakdownVis
        b.rowPnlBreakdown.visibility = breakdownVis

        // 成本标签（摊薄=净投入，其余=总成本）
        b.tvCostLabel.text = if (costMethod == CostMethod.DILUTED) "净投入" else "总成本"

        // The container is cleared so the header, rows and dividers added below replace the
        // previous render instead of stacking on it.
        b.holdingsContainer.removeAllViews()

        // Tickers not yet in priceMap are valued at their avgCost; addRow still tells them apart
        // through priceMap.containsKey.
        val enriched = holdings.values.map { h -> h.copy(marketPrice = priceMap[h.ticker] ?: h.avgCost) }
        // 0.001 shares is the line between open and closed positions, used the same way in addRow,
        // loadSectorData and the detail list.
        val activeItems = enriched.filter { it.shares > 0.001 }

        val totalMktValue   = activeItems.sumOf { it.marketValue }
        // Realized P&L and totalBuyCost are summed over every holding, closed ones included, while
        // market value and unrealized P&L cover open positions only.
        val totalRealized   = enriched.sumOf { it.realizedPnl }
        val totalUnrealized = activeItems.sumOf { it.unrealizedPnl }
        val totalPnl        = totalUnrealized + totalRealized
        val totalBuyCost    = enriched.sumOf { it.totalBuyCost }
        // Example: realized +50 on a closed ticker and unrealized +100 on an open one, with buy
        // costs of 1000 and 2000, give totalPnl 150 and totalPnlPct 5.00; no buy cost gives 0%.
        val totalPnlPct     = if (totalBuyCost > 0) totalPnl / totalBuyCost * 100 else 0.0
        val isUp            = totalPnl >= 0
        // Gains are drawn in colRed and losses in colGreen throughout this fragment, with zero
        // counted as a gain.
        val posColor        = if (isUp) colRed else colGreen

        // ── 当日总盈亏：基于持仓价格变化 ────────────────────────────────────────
        // 美东时区（NYSE/NASDAQ）判断今日买入新增份额，正确处理跨时区情况
        val nyTz      = TimeZone.getTimeZone("America/New_York")
        // Today is taken in New York time so BUY trades dated on the current US trading day match
        // even on devices in other zones; Trade.date must use the same yyyy-MM-dd form for this
        // string match.
        val todayEtStr = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = nyTz }.format(Date())
        val todayBuyMap = (vm.allTrades.value ?: emptyList())
            .filter { it.side == "BUY" && it.date == todayEtStr }
            .groupBy { it.ticker }
            .mapValues { (_, ts) ->
                val totalSh   = ts.sumOf { it.shares }
                // Share-weighted average buy price for today, e.g. buys of 10 at 100 and 30 at 120
                // give (40, 115).
                val avgBuyPr  = ts.sumOf { it.price * it.shares } / totalSh
                Pair(totalSh, avgBuyPr)
            }
        var totalTodayPnl  = 0.0
        var totalTodayBase = 0.0
        for (h in activeItems) {
            // A ticker with no buy today gets (0, 0), which leads to the previous-close-only
            // branch below.
            val (todayBuySh, todayBuyAvg) = todayBuyMap[h.ticker] ?: Pair(0.0, 0.0)
            // Clamping to current shares covers shares bought today and partly sold again: holding
            // 5 after buying 8 today counts all 5 as new and leaves oldSh at 0.
            val todayBuyShClamped = todayBuySh.coerceAtMost(h.shares)
            val oldSh = (h.shares - todayBuyShClamped).coerceAtLeast(0.0)
            val pc = prevCloseMap[h.ticker]
            // A ticker that matches no branch (no positive previous close and no buy today) adds
            // nothing to either total.
            when {
                // 有旧仓且有昨收：旧仓按昨收算，今日买入按成交均价算
                oldSh > 1e-9 && pc != null && pc > 0 -> {
                    // Example: 10 old shares with prevClose 100, 5 bought today at 104 and a price
                    // of 105 give P&L 100 + 5 = 105 on a base of 1000 + 520 = 1520, about 6.91%.
                    totalTodayPnl  += (h.marketPrice - pc) * oldSh +
                                      (h.marketPrice - todayBuyAvg) * todayBuyShClamped
                    totalTodayBase += pc * oldSh + todayBuyAvg * todayBuyShClamped
                }
                // 全部今日新增（无旧仓）：按成交均价
                todayBuyShClamped > 1e-9 && oldSh <= 1e-9 -> {
                    totalTodayPnl  += (h.marketPrice - todayBuyAvg) * h.shares
                    totalTodayBase += h.shares * todayBuyAvg
                }
                // 无今日买入：按昨收算
                pc != null && pc > 0 -> {
                    totalTodayPnl  += (h.marketPrice - pc) * h.shares
                    totalTodayBase += pc * h.shares
                }
            }
        }
        // The percent is weighted by each position's starting value, not an average of per-ticker
        // percents.
        val totalTodayPnlPct = if (totalTodayBase > 0) totalTodayPnl / totalTodayBase * 100 else 0.0
        val todayPnlIsUp     = totalTodayPnl >= 0
        val todayPnlColor    = if (todayPnlIsUp) colRed else colGreen

        b.tvTotalValue.text = "$" + "%.2f".format(totalMktValue)
        b.tvTotalCost.text  = "$" + "%.2f".format(activeItems.sumOf { it.totalCost })

        b.tvTotalPnl.apply {
            text = "${if (isUp) "+" else ""}$${"%.2f".format(totalPnl)} (${"%.2f".format(totalPnlPct)}%)"
            setTextColor(posColor)
        }

        // 今日盈亏更新（只在有今日基数时展示）
        if (totalTodayBase > 0) {
            b.tvTodayPnl.apply {
                text = "${if (todayPnlIsUp) "+" else ""}$${"%.2f".format(totalTodayPnl)} (${"%.2f".format(totalTodayPnlPct)}%)"
                setTextColor(todayPnlColor)
            }
        } else {
            b.tvTodayPnl.apply {
                text = "--"
                setTextColor(colTert)
            }
        }

        // 浮动盈亏 / 已实现盈亏
        b.tvUnrealizedPnl.apply {
            val up = totalUnrealized >= 0
            text = "${if (up) "+" else ""}$${"%.2f".format(totalUnrealized)}"
            setTextColor(if (up) colRed else colGreen)
        }
        b.tvRealizedPnl.apply {
            val up = totalRealized >= 0
            text = "${if (up) "+" else ""}$${"%.2f".format(totalRealized)}"
            setTextColor(if (up) colRed else colGreen)
        }

        // Closed positions are listed only if they realized a nonzero P&L; a closed ticker that
        // broke exactly even does not appear.
        val clearedItems = enriched.filter { it.shares <= 0.001 && it.realizedPnl != 0.0 }

        // The header is rebuilt each time because its last label depends on costMethod; open rows
        // come by market value descending, followed by closed ones in holdings order.
        addTableHeader()
        (activeItems.sortedByDescending { it.marketValue } + clearedItems).forEach { h -> addRow(h, todayBuyMap) }

        // 补充拉取还未有价格的票
        holdings.keys.forEach { t ->
            if (t !in priceMap) vm.loadQuote(t)
        }
    }

    // ── Analysis ──────────────────────────────────────────────────────────────

    private var calYear  = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Calendar.MONTH is zero-based, so adding 1 keeps calMonth in 1..12 as the yyyy-MM key
     * formatting expects.
     */
    private var calMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
    private var calYearMode = false
    private var showPct    = false
    /**
     * Day counts for the trend, NAV and detail windows; 99999 is the "all" option, which the trend
     * and detail code turn into a ten-year lookback.
     */
    private var trendDays  = 90
    private var navDays    = 30       // portfolio NAV / benchmark period
    private var detailDays  = 30      // investment detail period
    private var detailQuery = ""      // investment detail stock search filter
    /**
     * Flipped by btnDetailSort, which also changes that button's arrow label.
     */
    private var detailSortAsc = false // false=降序(默认), true=升序

    private fun refreshAnalysis(trades: List<Trade>) {
        if (_binding == null) return
        // Each of the four steps builds its own daily P&L from the same trades and
        // tickerHistories, so they agree as long as neither changes between calls.
        refreshCalendar(trades)
        refreshTrend(trades)
        refreshStats(trades)
        refreshInvestmentDetail(trades)
    }

    /**
     * 基于 tickerHistories 真实价格计算每日总盈亏。
     * P&L = sum(持仓份数 × (今日收盘 - 昨日收盘))，再加上当日买卖相对收盘价的盈亏
     */
    private fun buildDailyPnl(trades: List<Trade>): Map<String, Double> {
        // Either input empty means there is nothing to replay, so callers get an empty map and
        // show empty charts or zero stats.
        if (tickerHistories.isEmpty() || trades.isEmpty()) return emptyMap()
        val tickers = trades.map { it.ticker }.toSet()
        // Dates are yyyy-MM-dd strings, so the text min and >= comparisons give calendar order.
        val firstTradeDate = trades.minOf { it.date }
        // The day axis is the union of every ticker's history dates from the first trade on, so a
        // date on which only some tickers have a close is still visited.
        val allDates = tickerHistories.values
            .flatMap { it.keys }
            .filter { it >= firstTradeDate }
            .toSortedSet()
        if (allDates.isEmpty()) return emptyMap()

        // Grouped in date order so that all of a day's trades are applied together after that
        // day's overnight move is counted.
        val tradesByDate = trades.sortedBy { it.date }.groupBy { it.date }
        val shares = mutableMapOf<String, Double>()
        val prevClose = mutableMapOf<String, Double>()
        val result = mutableMapOf<String, Double>()

        // Order per day matters: first the move of shares held since the last close, then today's
        // trades, then prevClose set to today's close; e.g. 10 shares from 100 to 103 add +30
        // before trades.
        for (date in allDates) {
            var dayPnl = 0.0
            for ((ticker, qty) in shares) {
                if (qty < 1e-9) continue
                // A ticker with no close on this date, or none before it, adds nothing that day;
                // prevClose keeps its old value, so the next move spans the gap.
                val todayClose = tickerHistories[ticker]?.get(date) ?: continue
                val yesterdayClose = prevClose[ticker] ?: continue
                dayPnl += (todayClose - yesterdayClose) * qty
            }
            // dayPnl=0 时只要仍有持仓也记录
            if (dayPnl != 0.0 || shares.values.any { it > 1e-9 }) {
                result[date] = dayPnl
            }

            // 处理当日交易：更新份额，并计入成交价与收盘价之差
            tradesByDate[date]?.forEach { t ->
                val prevShares = shares[t.ticker] ?: 0.0
                if (t.side == "BUY") {
                    shares[t.ticker] = prevShares + t.shares
                    // 买入当日：按（收盘价 - 买入价）× 买入份数计入盈亏
                    val todayClose = tickerHistories[t.ticker]?.get(date)
                    if (todayClose != null && t.price > 0) {
                        // Example: buying 5 at 98 on a day that closes at 100 adds +10; together
                        // with the next days' close-to-close moves, a position's P&L adds up from
                        // purchase price to the latest close.
                        result[date] = (result[date] ?: 0.0) + (todayClose - t.price) * t.shares
                    }
                } else {
                    // 卖出当日：按（卖出价 - 收盘价）× 实际卖出份数计入盈亏
                    val soldShares = t.shares.coerceAtMost(prevShares.coerceAtLeast(0.0))
                    shares[t.ticker] = (prevShares - t.shares).coerceAtLeast(0.0)
                    val todayClose = tickerHistories[t.ticker]?.get(date)
                    if (todayClose != null && soldShares > 0) {
                        result[date] = (result[date] ?: 0.0) + (t.price - todayClose) * soldShares
                    }
                }
            }

            // 更新昨收（今日收盘价，供明日计算使用）
            for (ticker in tickers) {
                // Updated for every traded ticker with a close today, held or not, so a position
                // opened later starts from a known close.
                tickerHistories[ticker]?.get(date)?.let { prevClose[ticker] = it }
            }
        }
        return result
    }

    /** 每日持仓市值（市值基数，用于价格涨跌%计算） */
    private fun buildDailyPortfolioValues(trades: List<Trade>): Map<String, Double> {
        // Replays trades like buildDailyPnl but records, for every date on the axis, the value of
        // shares carried into that date at their previous close; dates with no position get 0.
        if (tickerHistories.isEmpty() || trades.isEmpty()) return emptyMap()
        val tickers = trades.map { it.ticker }.toSet()
        val firstTradeDate = trades.minOf { it.date }
        val allDates = tickerHistories.values
            .flatMap { it.keys }
            .filter { it >= firstTradeDate }
            .toSortedSet()
        val tradesByDate = trades.sortedBy { it.date }.groupBy { it.date }
        val shares = mutableMapOf<String, Double>()
        val prevClose = mutableMapOf<String, Double>()
        val result = mutableMapOf<String, Double>()

        for (date in allDates) {
            var portValue = 0.0
            for ((ticker, qty) in shares) {
                if (qty < 1e-9) continue
                // A held ticker with no earlier close counts at 0; e.g. 10 shares last closing at
                // 50 contribute 500 to the next date's base.
                portValue += (prevClose[ticker] ?: 0.0) * qty
            }
            result[date] = portValue  // 昨日持仓市值（用于算今日价格涨跌%）
            tradesByDate[date]?.forEach { t ->
                val prevShares = shares[t.ticker] ?: 0.0
                // Sells are floored at zero shares like in buildDailyPnl, so the two replays agree
                // on positions.
                shares[t.ticker] = if (t.side == "BUY") prevShares + t.shares
                                   else (prevShares - t.shares).coerceAtLeast(0.0)
            }
            for (ticker in tickers) {
                tickerHistories[ticker]?.get(date)?.let { prevClose[ticker] = it }
            }
        }
        return result
    }

    /**
     * Defaults to the view model's current trades so the calendar buttons can call it with no
     * arguments.
     */
    private fun refreshCalendar(trades: List<Trade> = vm.allTrades.value ?: emptyList()) {
        val dailyPnl   = buildDailyPnl(trades)
        val portValues = buildDailyPortfolioValues(trades)

        // 价格涨跌%：今日盈亏 / 昨日持仓市值
        val dailyPnlPct = dailyPnl.mapValues { (date, pnl) ->
            val base = portValues[date] ?: 0.0
            // Percent is shown only when the starting value exceeds 1; e.g. +30 on a 1000 base
            // gives 3.0%, while a first buy day with no earlier holdings shows 0%.
            if (base > 1.0) pnl / base * 100 else 0.0
        }

        // Keys are filtered by text prefix: year mode keeps "yyyy", month mode "yyyy-MM" with a
        // zero-padded month, matching the stored date format.
        val filterPnl = if (calYearMode) {
            val y = "%04d".format(calYear)
            dailyPnl.filterKeys { it.startsWith(y) }
        } else {
            val ym = "%04d-%02d".format(calYear, calMonth)
            dailyPnl.filterKeys { it.startsWith(ym) }
        }
        // Filtered with the same prefixes as the amounts so both maps cover the same days.
        val filterPct = dailyPnlPct.filterKeys {
            if (calYearMode) it.startsWith("%04d".format(calYear))
            else it.startsWith("%04d-%02d".format(calYear, calMonth))
        }

        // Year and month are set before the data so the grid lays out the right period when the
        // day values arrive.
        b.calGrid.year = calYear
        b.calGrid.month = calMonth
        b.calGrid.showPct = showPct
        b.calGrid.dayData = filterPnl
        b.calGrid.dayPct = filterPct

        b.tvPeriodLabel.text = if (calYearMode) "$calYear ▾"
                               else "%04d/%02d ▾".format(calYear, calMonth)

        // The period total is the sum of the shown days' P&L.
        val periodDaily = filterPnl.values.sum()
        val baseline = if (calYearMode) "%04d-01-01".format(calYear) else "%04d-%02d-01".format(calYear, calMonth)
        val sharesAtStart = mutableMapOf<String, Double>()
        // Positions held at the period start are rebuilt by replaying only trades dated before its
        // first day, with sells floored at zero like in the daily replays.
        trades.filter { it.date < baseline }.sortedBy { it.date }.forEach {
            val prevShares = sharesAtStart[it.ticker] ?: 0.0
            sharesAtStart[it.ticker] = if (it.side == "BUY") prevShares + it.shares else (prevShares - it.shares).coerceAtLeast(0.0)
        }
        var baseValue = 0.0
        for ((ticker, qty) in sharesAtStart) {
            if (qty < 1e-9) continue
            // Each position is valued at its latest close on or before the period start; a ticker
            // with no such close adds 0.
            baseValue += (tickerHistories[ticker]?.entries
                ?.filter { it.key <= baseline }?.maxByOrNull { it.key }?.value ?: 0.0) * qty
        }
        val periodPrefix = if (calYearMode) "%04d".format(calYear) else "%04d-%02d".format(calYear, calMonth)
        val periodPct = when {
            // Example: an opening value of 10000 and period P&L of 250 give 2.50%; with nothing
            // held at the start, the P&L is divided by the cost of buys made in the period
            // instead, or 0% if there were none.
            baseValue > 1.0 -> periodDaily / baseValue * 100
            else -> {
                val periodBuyCost = trades.filter {
                    it.side == "BUY" && it.date.startsWith(periodPrefix)
                }.sumOf { it.price * it.shares }
                if (periodBuyCost > 0) periodDaily / periodBuyCost * 100 else 0.0
            }
        }

        val isUp    = periodDaily >= 0
        val posColor = if (isUp) colRed else colGreen
        // The title names the year in year mode and only the month number in month mode.
        val periodName = if (calYearMode) "${calYear}年" else "${calMonth}月"
        b.tvCalPeriodTitle.text = "$periodName 盈亏 (USD)"
        b.tvCalTotalPnl.apply { text = "${if (isUp) "+" else ""}${"%.2f".format(periodDaily)}"; setTextColor(posColor) }
        b.tvCalTotalPct.apply { text = "${if (isUp) "+" else ""}${"%.2f".format(periodPct)}%"; setTextColor(posColor) }

        // The week header is cleared and rebuilt on every refresh so it never holds duplicate day
        // labels; it runs Sunday to Saturday with equal weights.
        b.calWeekHeader.removeAllViews()
        val weekdays = listOf("日", "一", "二", "三", "四", "五", "六")
        weekdays.forEach { day ->
            val tv = TextView(requireContext())
            tv.text = day; tv.textSize = 12f; tv.setTextColor(colSec)
            tv.gravity = Gravity.CENTER
            tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            b.calWeekHeader.addView(tv)
        }
    }

    private fun refreshTrend(trades: List<Trade> = vm.allTrades.value ?: emptyList()) {
        // The cutoff is trendDays before now in device time, or ten years back for the 99999 "all"
        // option.
        val sdf  = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal  = Calendar.getInstance()
        if (trendDays < 9999) cal.add(Calendar.DAY_OF_YEAR, -trendDays) else cal.add(Calendar.YEAR, -10)
        val cutoff = sdf.format(cal.time)
        val byDate = buildDailyPnl(trades)
        var cum = 0.0
        // Points are running sums from the cutoff, so the line starts at the first in-range day's
        // P&L, not the lifetime total; daily 10, -4, 6 plot as 10, 6, 12.
        val pts = byDate.entries.filter { it.key >= cutoff }.sortedBy { it.key }
            .map { (d, v) -> cum += v; PnlTrendView.DataPoint(d, cum) }
        b.trendChart.setDataPoints(pts)
    }

    private fun refreshStats(trades: List<Trade>) {
        val vals = buildDailyPnl(trades).values
        // Days of exactly zero P&L are neither wins nor losses and are left out of the win rate; 6
        // wins and 4 losses give 60%.
        val wins = vals.count { it > 0 }
        val loss = vals.count { it < 0 }
        val total = wins + loss
        val winRate = if (total > 0) wins.toDouble() / total * 100 else 0.0
        val maxWin  = vals.maxOrNull() ?: 0.0
        val maxLoss = vals.minOrNull() ?: 0.0
        // The biggest day is whichever extreme has the larger magnitude, ties going to the win;
        // best +120 and worst -150 show -150 in loss color.
        val maxPnl  = if (Math.abs(maxWin) >= Math.abs(maxLoss)) maxWin else maxLoss

        b.tvWinDays.text  = "$wins"
        b.tvLoseDays.text = "$loss"
        b.tvWinRate.text  = "${"%.0f".format(winRate)}%"
        b.tvMaxDay.apply {
            text = "${if (maxPnl >= 0) "+" else ""}$${"%.0f".format(maxPnl)}"
            setTextColor(if (maxPnl >= 0) colRed else colGreen)
        }
    }

    private fun loadPortfolioHistory() {
        // The fetch runs on IO and only the chart update moves to Main; lifecycleScope follows the
        // fragment, not its view, so the view is checked again before drawing.
        lifecycleScope.launch(Dispatchers.IO) {
            val pts = runCatching { BackendApi.fetchPortfolioHistory(navDays) }.getOrElse { e ->
                // 后端返回 PRO_REQUIRED → 弹会员框
                if (e.message?.contains("PRO_REQUIRED") == true) {
                    withContext(Dispatchers.Main) {
                        showMembershipIfBound()
                    }
                }
                // Allowed because getOrElse is inline, so this ends the whole coroutine before any
                // chart code runs.
                return@launch
            }
            withContext(Dispatchers.Main) {
                showPortfolioHistory(pts)
            }
        }
    }

    private fun loadBenchmark() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure or too-short series simply leaves the benchmark chart unchanged.
            val portfolioPts = runCatching { BackendApi.fetchPortfolioHistory(navDays) }.getOrElse { return@launch }
            if (portfolioPts.size < 2) return@launch
            // Asks for navDays + 10 days of SPY candles, then drops those before the portfolio's
            // first date so both series start together.
            val spyCandles = runCatching { BackendApi.fetchHistory("SPY", navDays + 10) }.getOrElse { return@launch }
            val startDate = portfolioPts.first().date
            val spyFiltered = spyCandles.filter { it.date >= startDate }
            if (spyFiltered.size < 2) return@launch
            val firstVal = portfolioPts.first().value
            // The first NAV value is the divisor, so zero or negative values stop the chart from
            // being drawn.
            if (firstVal <= 0) return@launch
            // Both series become percent change from their own first point, e.g. a NAV going from
            // 20000 to 21000 plots +5.0, so they share one axis.
            val portfolioNorm = portfolioPts.map { pt ->
                BenchmarkChartView.Point(pt.date, 100.0 * ((pt.value - firstVal) / firstVal))
            }
            val spyFirst = spyFiltered.first().close
            val spyNorm = spyFiltered.map { candle ->
                BenchmarkChartView.Point(candle.date, (candle.close - spyFirst) / spyFirst * 100.0)
            }
            withContext(Dispatchers.Main) {
                showBenchmarkCharts(portfolioNorm, spyNorm)
            }
        }
    }

    /**
     * Weights are market values of open positions, priced from priceMap or else avgCost; nothing
     * is launched when no position is open.
     */
    private fun loadSectorData() {
        val trades = vm.allTrades.value ?: emptyList()
        val holdings = HoldingsCalc.compute(trades, costMethod)
        val activeHoldings = holdings.values.filter { it.shares > 0.001 }
        if (activeHoldings.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // 按现价计算各持仓市值
            loadSectorData(activeHoldings)
        }
    }

    // ── Toggle helpers ────────────────────────────────────────────────────────

    private fun setCostMethod(method: CostMethod) {
        // The choice is saved first, then only the holdings table is redrawn, which also refreshes
        // its cost header label.
        if (costMethod == method) return
        costMethod = method
        // 持久化到 UserPrefs
        UserPrefs.setCostMethod(requireContext(), method)
        updateCostMethodUI()
        refreshDisplay()
    }

    /**
     * Exactly one of the three buttons gets the active style, the one matching costMethod.
     */
    private fun updateCostMethodUI() {
        listOf(
            b.btnCostAverage to CostMethod.AVERAGE,
            b.btnCostFifo    to CostMethod.FIFO,
            b.btnCostDiluted to CostMethod.DILUTED,
        ).forEach { (tv, method) ->
            val active = method == costMethod
            tv.setTextColor(if (active) colOrange else colSec)
            tv.background =
                if (active) requireContext().getDrawable(R.drawable.bg_tab_active) else null
        }
    }

    /**
     * Styles one button of a two-way toggle as active and the other as inactive, with the same
     * look as styleTab.
     */
    private fun styleToggle(active: TextView, inactive: TextView) {
        active.setTextColor(colOrange)
        active.background = requireContext().getDrawable(R.drawable.bg_tab_active)
        inactive.setTextColor(colSec)
        inactive.background = null
    }

    private fun updateCalModeUI() {
        if (calYearMode) styleToggle(b.btnCalYear, b.btnCalMonth)
        else             styleToggle(b.btnCalMonth, b.btnCalYear)
    }

    private fun updateValueModeUI() {
        if (showPct) styleToggle(b.btnShowPct, b.btnShowAmount)
        else         styleToggle(b.btnShowAmount, b.btnShowPct)
    }

    /**
     * Highlights the button whose day count equals navDays; the same pattern is used for the trend
     * and detail tabs below.
     */
    private fun updateNavUI() {
        listOf(b.btnNav30d to 30, b.btnNav90d to 90, b.btnNav180d to 180).forEach { (btn, days) ->
            if (days == navDays) {
                btn.setTextColor(colOrange)
                btn.background = requireContext().getDrawable(R.drawable.bg_tab_active)
            } else {
                btn.setTextColor(colSec)
                btn.background = null
            }
        }
    }

    private fun updateTrendUI() {
        listOf(
            b.btnTrend3m to 90, b.btnTrend6m to 180, b.btnTrend1y to 365, b.btnTrendAll to 99999
        ).forEach { (btn, days) ->
            if (days == trendDays) {
                btn.setTextColor(colOrange)
                btn.background = requireContext().getDrawable(R.drawable.bg_tab_active)
            } else {
                btn.setTextColor(colSec)
                btn.background = null
            }
        }
    }

    private fun updateDetailTabUI() {
        listOf(
            b.btnDetail1m to 30, b.btnDetail3m to 90, b.btnDetail6m to 180,
            b.btnDetail1y to 365, b.btnDetailAll to 99999
        ).forEach { (btn, days) ->
            val active = days == detailDays
            btn.setTextColor(if (active) colOrange else colSec)
            btn.background = if (active) requireContext().getDrawable(R.drawable.bg_tab_active) else null
        }
    }

    private fun refreshInvestmentDetail(trades: List<Trade>) {
        if (_binding == null) return
        // The range runs from detailDays ago in device time to today, or ten years back for "all".
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val now = Calendar.getInstance()
        val startCal = Calendar.getInstance()
        if (detailDays < 9999) startCal.add(Calendar.DAY_OF_YEAR, -detailDays)
        else startCal.add(Calendar.YEAR, -10)   // "all" = 10 years back
        val startStr = sdf.format(startCal.time)
        val endStr   = sdf.format(now.time)
        b.tvDetailDateRange.text = "$startStr ~ $endStr"

        // Portfolio P&L in period (from daily P&L)
        val dailyPnl = buildDailyPnl(trades)
        // Only this header total is limited to the selected period; the per-ticker rows below
        // cover each holding's whole history.
        val periodPnl = dailyPnl.entries.filter { it.key >= startStr }.sumOf { it.value }
        val isUp = periodPnl >= 0
        b.tvDetailRealized.apply {
            text = "${if (isUp) "+" else ""}$${"%.2f".format(periodPnl)}"
            setTextColor(if (isUp) colRed else colGreen)
        }

        val holdings = HoldingsCalc.compute(trades)
        val enriched = holdings.values.map { h -> h.copy(marketPrice = priceMap[h.ticker] ?: h.avgCost) }

        // Search filter
        val q = detailQuery.uppercase()
        // Case-insensitive substring match on the ticker; an empty query keeps every holding.
        val filtered = if (q.isEmpty()) enriched else enriched.filter { it.ticker.uppercase().contains(q) }

        // Calculate P&L & return% for each holding
        val stats = filtered.map { h ->
            val pnl = h.realizedPnl + if (h.shares > 0.001) h.unrealizedPnl else 0.0
            val retPct = if (h.totalBuyCost > 0) pnl / h.totalBuyCost * 100 else 0.0
            TickerStats(h, pnl, retPct)
        }.let { if (detailSortAsc) it.sortedBy { s -> s.retPct } else it.sortedByDescending { s -> s.retPct } }

        // Cleared first so each call fully replaces the list.
        b.containerDetailRows.removeAllViews()
        stats.forEach { (h, pnl, retPct) ->
            val isPnlUp = pnl >= 0
            val pnlColor = if (isPnlUp) colRed else colGreen

            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0.dpToPx(), 10.dpToPx(), 0.dpToPx(), 10.dpToPx())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Tapping a row opens the quote screen when the host is MainActivity; under any
                // other activity the tap does nothing.
                setOnClickListener {
                    (requireActivity() as? MainActivity)?.navigateToQuote(h.ticker)
                }
            }

            // 股票代码 + 持仓状态
            val colTicker = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            }
            colTicker.addView(TextView(requireContext()).apply {
                text = h.ticker; textSize = 14f; paint.isFakeBoldText = true; setTextColor(colPrim)
            })
            colTicker.addView(TextView(requireContext()).apply {
                // Uses the same 0.001-share threshold as the holdings table to label open versus
                // closed.
                text = if (h.shares > 0.001) "持仓中" else "已清仓"
                textSize = 11f; setTextColor(colSec)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.topMargin = 3.dpToPx() }
            })

            // 收益
            val colPnl = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            }
            colPnl.addView(TextView(requireContext()).apply {
                text = "${if (isPnlUp) "+" else ""}$${"%.2f".format(pnl)}"
                textSize = 14f; setTextColor(pnlColor); gravity = Gravity.END
            })

            // 收益率
            val colRet = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            colRet.addView(TextView(requireContext()).apply {
                // The sign and color follow the P&L amount, which always shares the return's sign
                // since the divisor is positive.
                text = "${if (isPnlUp) "+" else ""}${"%.2f".format(retPct)}%"
                textSize = 14f; setTextColor(pnlColor); gravity = Gravity.END
            })

            row.addView(colTicker)
            row.addView(colPnl)
            row.addView(colRet)
            b.containerDetailRows.addView(row)

            // A 1 px-high divider (1 dp) after each row.
            b.containerDetailRows.addView(View(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1.dpToPx())
                setBackgroundColor(colDiv)
            })
        }
    }

    /**
     * Truncates toward zero, so 1 dp at density 2.75 gives 2 px; reads resources, so the fragment
     * must be attached.
     */
    private fun Int.dpToPx(): Int = (this * resources.displayMetrics.density).toInt()

    // ── Holdings row rendering ─────────────────────────────────────────────────

    private fun makeLayoutParams(w: Int = ViewGroup.LayoutParams.WRAP_CONTENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f, topMargin: Int = 0) =
        LinearLayout.LayoutParams(w, h).also { it.weight = weight; it.topMargin = topMargin }

    private fun addTableHeader() {
        val header = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12.dpToPx(), 8.dpToPx(), 12.dpToPx(), 8.dpToPx())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        // Column weights 2, 1.5, 1.5 and 1 match the four columns built in addRow, so header and
        // rows line up only while both use the same values.
        val headers = listOf(
            Triple("证券/市值", Gravity.START, 2f),
            Triple("盈亏/比例", Gravity.END, 1.5f),
            Triple("当日盈亏", Gravity.END, 1.5f),
            Triple(if (costMethod == CostMethod.AVERAGE) "现价/均价" else "现价/成本", Gravity.END, 1f),
        )
        headers.forEach { (label, gravity, weight) ->
            header.addView(TextView(requireContext()).apply {
                text = label; textSize = 10f; setTextColor(colSec)
                this.gravity = gravity
                layoutParams = makeLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight)
            })
        }
        b.holdingsContainer.addView(header)
        b.holdingsContainer.addView(View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1.dpToPx()
            )
            setBackgroundColor(colDiv)
        })
    }

    @SuppressLint("SetTextI18n")
    private fun addRow(h: Holding, todayBuyMap: Map<String, Pair<Double, Double>> = emptyMap()) {
        val hasShares = h.shares > 0.001
        // Checks priceMap, not marketPrice, because refreshDisplay filled marketPrice with avgCost
        // for unpriced tickers.
        val hasPrice  = priceMap.containsKey(h.ticker)
        val isPositive = h.unrealizedPnl >= 0
        val posColor   = if (isPositive) colRed else colGreen

        // ── 当日盈亏计算（基于持仓价格变化）────────────
        val prevClose    = prevCloseMap[h.ticker]
        val (todayBuySh, todayBuyAvg) = todayBuyMap[h.ticker] ?: Pair(0.0, 0.0)
        val todayBuyShClamped = todayBuySh.coerceAtMost(h.shares)
        val oldSh = (h.shares - todayBuyShClamped).coerceAtLeast(0.0)

        var todayPnl: Double? = null
        var todayPct: Double? = null
        // Today figures need shares and a real price; the branches mirror refreshDisplay so rows
        // add up to the header total.
        if (hasShares && hasPrice) {
            when {
                oldSh > 1e-9 && prevClose != null && prevClose > 0 -> {
                    todayPnl = (h.marketPrice - prevClose) * oldSh +
                               (h.marketPrice - todayBuyAvg) * todayBuyShClamped
                    val todayBase = prevClose * oldSh + todayBuyAvg * todayBuyShClamped
                    todayPct = if (todayBase > 0) todayPnl / todayBase * 100 else 0.0
                }
                todayBuyShClamped > 1e-9 && oldSh <= 1e-9 -> {
                    todayPnl = (h.marketPrice - todayBuyAvg) * h.shares
                    val todayBase = h.shares * todayBuyAvg
                    todayPct = if (todayBase > 0) todayPnl / todayBase * 100 else 0.0
                }
                prevClose != null && prevClose > 0 -> {
                    todayPnl = (h.marketPrice - prevClose) * h.shares
                    // Without today buys the percent is the plain price change, e.g. 50 to 51
                    // gives 2.00%.
                    todayPct = (h.marketPrice - prevClose) / prevClose * 100
                }
            }
        }
        // A null today P&L counts as positive here, but the views below use colTert whenever the
        // value is null.
        val todayIsPositive = (todayPnl ?: 0.0) >= 0
        val todayColor = if (todayIsPositive) colRed else colGreen

        val row = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener {
                (requireActivity() as? MainActivity)?.navigateToQuote(h.ticker)
            }
        }

        // Col 0: ticker + market value
        val col0 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = makeLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
        }
        col0.addView(TextView(requireContext()).apply {
            // Closed rows carry a closed marker after the ticker and show "--" for market value.
            text = if (hasShares) h.ticker else "${h.ticker} 已清仓"
            textSize = 14f; paint.isFakeBoldText = true
            gravity = Gravity.START
            // The ticker color follows unrealized P&L only when priced and open; otherwise it is
            // the primary text color.
            setTextColor(if (hasPrice && hasShares) posColor else colPrim)
        })
        col0.addView(TextView(requireContext()).apply {
            text = if (hasShares) "$" + h.marketValue.fmt2() else "--"
            textSize = 12f; setTextColor(colSec)
            gravity = Gravity.START
            layoutParams = makeLayoutParams(topMargin = 4.dpToPx())
        })

        // Col 1: unrealized P&L（持仓中）/ realized P&L（已清仓）
        val col1 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            layoutParams = makeLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f)
        }
        // Open and priced rows show unrealized P&L and percent; closed rows show realized P&L with
        // a "realized" label; all else shows "--".
        val (amtStr, pctStr, pnlColor) = if (hasShares && hasPrice) {
            Triple(
                "${if (isPositive) "+" else ""}${h.unrealizedPnl.fmt2()}",
                h.unrealizedPnlPct.fmtPct(),
                posColor
            )
        } else if (!hasShares && h.realizedPnl != 0.0) {
            val rp = h.realizedPnl >= 0
            Triple(
                "${if (rp) "+" else ""}${h.realizedPnl.fmt2()}",
                "已实现",
                if (rp) colRed else colGreen
            )
        } else {
            // Reached by open positions without a price yet, and by closed positions with zero
            // realized P&L.
            Triple("--", "--", colTert)
        }
        col1.addView(TextView(requireContext()).apply {
            text = amtStr; textSize = 14f; setTextColor(pnlColor); gravity = Gravity.END
        })
        col1.addView(TextView(requireContext()).apply {
            text = pctStr; textSize = 12f; setTextColor(pnlColor); gravity = Gravity.END
            layoutParams = makeLayoutParams(topMargin = 4.dpToPx())
        })

        // Col 2: 当日盈亏（基于持仓价格变化）
        val col2 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            layoutParams = makeLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f)
        }
        col2.addView(TextView(requireContext()).apply {
            text = todayPnl?.let { "${if (todayIsPositive) "+" else ""}${it.fmt2()}" } ?: "--"
            textSize = 14f
            setTextColor(if (todayPnl != null) todayColor else colTert)
            gravity = Gravity.END
        })
        col2.addView(TextView(requireContext()).apply {
            // The %+ format adds the sign itself, for negatives as well as positives.
            text = todayPct?.let { "${"%+.2f".format(it)}%" } ?: "--"
            textSize = 12f
            setTextColor(if (todayPct != null) todayColor else colTert)
            gravity = Gravity.END
            layoutParams = makeLayoutParams(topMargin = 4.dpToPx())
        })

        // Col 3: price + avg cost
        val col3 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
            layoutParams = makeLayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        col3.addView(TextView(requireContext()).apply {
            // The current price uses the unrealized P&L color, showing whether price is above or
            // below cost.
            text = if (hasPrice) h.marketPrice.fmt2() else "--"
            textSize = 14f; setTextColor(if (hasPrice) posColor else colTert); gravity = Gravity.END
        })
        col3.addView(TextView(requireContext()).apply {
            // Cost is shown only while shares are held; closed rows show "--".
            text = if (hasShares) h.avgCost.fmt2() else "--"; textSize = 12f; setTextColor(colSec)
            gravity = Gravity.END
            layoutParams = makeLayoutParams(topMargin = 4.dpToPx())
        })

        row.addView(col0); row.addView(col1); row.addView(col2); row.addView(col3)
        b.holdingsContainer.addView(row)

        // The row divider is inset by 12 dp at the start to line up with the row padding.
        b.holdingsContainer.addView(View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1.dpToPx()
            ).also { it.marginStart = 12.dpToPx() }
            setBackgroundColor(colDiv)
        })
    }

    /**
     * Clearing the binding lets the old view be released and makes later refreshes and coroutine
     * callbacks see null and return.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
