/*
 * Shows the user's trades as collapsible groups, one per ticker, and offers adding, editing,
 * deleting and a yearly tax export. Each emission of the view model's allTrades LiveData is stored
 * in lastTrades and passed to render. Render clears tradeList and rebuilds every group header and
 * body by hand through addGroup and addTradeRow. Expansion state lives in expandedMap, keyed by
 * ticker, and survives these rebuilds; the per-header click handler, the expand/collapse-all
 * button and the label sync all share it. The tax export asks the backend for one year's records,
 * turns them into CSV text and hands a cached file to a share chooser.
 */
package com.prilavo.stocktracker.ui

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AppConfig
import com.prilavo.stocktracker.data.AppDatabase
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.databinding.FragmentTradesBinding
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.UserPrefs
import com.prilavo.stocktracker.utils.fmt2
import java.io.File
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TradesFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so reading binding outside that window
     * throws.
     */
    private var _binding: FragmentTradesBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so every fragment of that activity shares the same trade list
     * and flags.
     */
    private val vm: StockViewModel by activityViewModels {
        StockViewModel.Factory(AppDatabase.get(requireContext()))
    }

    /**
     * Render adds a false entry for each ticker it has not seen before and never removes entries,
     * so a ticker keeps its open or closed state across list updates.
     */
    private val expandedMap = mutableMapOf<String, Boolean>()
    /**
     * Keeps the latest list so the expand/collapse-all button can re-render without waiting for a
     * new emission.
     */
    private var lastTrades: List<Trade> = emptyList()

    /**
     * Each colour getter resolves its theme colour on every read through ThemeColors.get with the
     * current context, so they can only be read while the fragment is attached.
     */
    private val colRed   get() = ThemeColors.get(requireContext(), R.color.tiger_red)
    private val colGreen get() = ThemeColors.get(requireContext(), R.color.tiger_green)
    private val colBlue  get() = ThemeColors.get(requireContext(), R.color.tiger_blue)
    private val colPrim  get() = ThemeColors.get(requireContext(), R.color.tiger_text_primary)
    private val colSec   get() = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)
    private val colTert  get() = ThemeColors.get(requireContext(), R.color.tiger_text_tertiary)
    private val colSurf  get() = ThemeColors.get(requireContext(), R.color.tiger_surface)
    private val colSurf2 get() = ThemeColors.get(requireContext(), R.color.tiger_surface2)
    private val colOrange get() = ThemeColors.get(requireContext(), R.color.tiger_orange)
    private val colDiv   get() = ThemeColors.get(requireContext(), R.color.tiger_divider)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): CoordinatorLayout {
        _binding = FragmentTradesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnToggleAll.setOnClickListener {
            // If any group is open, everything collapses; everything expands only when all groups
            // are closed. Only tickers already in expandedMap are affected, which after a render
            // means every shown ticker.
            val anyExpanded = expandedMap.values.any { it }
            val newState = !anyExpanded
            expandedMap.keys.forEach { expandedMap[it] = newState }
            render(lastTrades)
        }

        binding.btnExportTax.setOnClickListener {
            showYearPicker()
        }

        binding.fabAdd.setOnClickListener {
            // Before the first emission the value is null, and the count is taken as zero.
            val count = vm.allTrades.value?.size ?: 0
            if (!AuthManager.isPro && count >= AppConfig.freeTradesLimit) {
                MembershipDialog().show(childFragmentManager, "membership")
                return@setOnClickListener
            }
            // The application context and user id are captured at click time, so the save
            // callback, which runs after the dialog and the add finish, does not need the
            // fragment.
            val appCtx  = requireContext().applicationContext
            val userId  = AuthManager.userId
            AddTradeDialog(null) { trade ->
                vm.addTrade(trade) {
                    // After the add completes, this trade's commission and platform fee are stored
                    // for this user.
                    UserPrefs.setTradeFees(appCtx, userId, trade.commission, trade.platformFee)
                }
            }.show(childFragmentManager, "add")
        }

        // An empty list hides the list and both buttons and shows the empty hint. Render is still
        // called so the old rows are removed.
        vm.allTrades.observe(viewLifecycleOwner) {
            lastTrades = it
            binding.tvEmpty.visibility    = if (it.isEmpty()) View.VISIBLE else View.GONE
            binding.tradeList.visibility  = if (it.isEmpty()) View.GONE else View.VISIBLE
            binding.btnToggleAll.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            binding.btnExportTax.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            render(it)
        }

        vm.proRequired.observe(viewLifecycleOwner) { required ->
            if (required == true) {
                MembershipDialog().show(childFragmentManager, "membership")
                // LiveData redelivers its last value to a new observer, for example after the view
                // is recreated. Clearing the flag stops the dialog from showing again then.
                vm.clearProRequired()
            }
        }
    }

    // ── 导出年份选择 ────────────────────────────────────────────────────
    private fun showYearPicker() {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Gives six choices, newest first: the current year and the five before it. The chosen
        // string is parsed back to Int.
        val years = (currentYear downTo currentYear - 5).map { it.toString() }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle("选择纳税年度")
            .setItems(years) { _, idx -> exportTaxReport(years[idx].toInt()) }
            .setNegativeButton("取消", null)
            .show()
    }

    // ── 请求后端生成报告并分享 ─────────────────────────────────────────
    private fun exportTaxReport(year: Int) {
        Toast.makeText(requireContext(), "正在生成报告…", Toast.LENGTH_SHORT).show()
        // The backend call runs on the IO dispatcher. runCatching turns any exception into null,
        // so the user sees a failure toast instead of a crash.
        lifecycleScope.launch(Dispatchers.IO) {
            val records = runCatching { BackendApi.fetchTaxReport(year) }.getOrNull()
            // The UI work and file sharing run back on the main thread. Null means the request
            // failed and an empty list means the year had no realized records; both end with a
            // toast.
            withContext(Dispatchers.Main) {
                if (records == null) {
                    Toast.makeText(requireContext(), "获取报告失败", Toast.LENGTH_SHORT).show()
                    return@withContext
                }
                if (records.isEmpty()) {
                    Toast.makeText(requireContext(), "${year}年无已实现盈亏记录", Toast.LENGTH_SHORT).show()
                    return@withContext
                }
                val csv = buildCsv(records)
                shareCsv(csv, "tax_report_${year}.csv")
            }
        }
    }

    // ── 构造 CSV 内容 ───────────────────────────────────────────────────
    internal fun buildCsv(records: List<BackendApi.TaxRecord>): String = buildString {
        // The column order of this header must match the order of the values appended for each
        // record below.
        appendLine("卖出日期,股票代码,股数,买入日期,买入价,卖出价,成本,收入,盈亏")
        // Share counts and prices keep four decimals and money amounts two, always with a dot so
        // that the commas only join fields. Example: shares 2.5 and buy price 10 become 2.5000 and
        // 10.0000, and a cost of 25 becomes 25.00.
        records.forEach { r ->
            appendLine(
                "${r.sellDate},${r.ticker},${"%.4f".format(Locale.US, r.shares)}," +
                "${r.buyDate},${"%.4f".format(Locale.US, r.buyPrice)},${"%.4f".format(Locale.US, r.sellPrice)}," +
                "${r.costBasis.fmt2()},${r.proceeds.fmt2()},${r.gainLoss.fmt2()}"
            )
        }
    }

    // ── 写临时文件并通过 Intent 分享 ────────────────────────────────────
    internal fun shareCsv(csv: String, filename: String) {
        // The file goes into the app cache under a per-year name, so exporting the same year again
        // overwrites it.
        val file = File(requireContext().cacheDir, filename)
        file.writeText(csv, Charsets.UTF_8)
        // FileProvider turns the file into a content URI. The authority string must match a
        // provider the app declares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(), "${requireContext().packageName}.fileprovider", file
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "税务报告 $filename")
            // The read grant lets the receiving app chosen in the chooser open the content URI
            // without storage access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, "导出税务报告"))
    }

    // ── 渲染分组列表 ─────────────────────────────────────────────────
    private fun render(trades: List<Trade>) {
        binding.tradeList.removeAllViews()
        if (trades.isEmpty()) return

        // Sorting before groupBy matters: groupBy keeps encounter order, so each group's trades
        // come out in descending date order. The groups themselves are then ordered by ticker.
        val grouped = trades.sortedByDescending { it.date }.groupBy { it.ticker }
        expandedMap.keys.retainAll(grouped.keys)
        grouped.entries.sortedBy { it.key }.forEach { (ticker, list) ->
            if (!expandedMap.containsKey(ticker)) expandedMap[ticker] = false
            addGroup(ticker, list)
        }
        // Keeps the button text consistent with the map after every rebuild.
        syncToggleAllLabel()
    }

    private fun syncToggleAllLabel() {
        val anyExpanded = expandedMap.values.any { it }
        binding.btnToggleAll.text = if (anyExpanded) "全部折叠" else "全部展开"
    }

    /**
     * Converts dp to pixels by truncating; for example 16 at density 2.75 gives 44.
     */
    private fun dp(v: Float) =
        (v * resources.displayMetrics.density).toInt()

    /**
     * GradientDrawable.cornerRadii takes eight values, an x and y radius for each corner, in the
     * order top-left, top-right, bottom-right, bottom-left. Each dp value is therefore scaled and
     * written twice.
     */
    private fun radii(
        tl: Float, tr: Float, br: Float, bl: Float
    ) = floatArrayOf(
        tl * resources.displayMetrics.density, tl * resources.displayMetrics.density,
        tr * resources.displayMetrics.density, tr * resources.displayMetrics.density,
        br * resources.displayMetrics.density, br * resources.displayMetrics.density,
        bl * resources.displayMetrics.density, bl * resources.displayMetrics.density
    )

    /** Group header + collapsible body — 动态构建 */
    private fun addGroup(ticker: String, trades: List<Trade>) {
        val expanded = expandedMap[ticker] ?: false

        // Only trades whose side is exactly BUY or SELL are summed, and net is sell minus buy.
        // Example: buy 10 at 100 and sell 5 at 120 give 1000 and 600, so net is -400 and shows as
        // the net-buy label with 400.00 in red.
        val buyTotal  = trades.filter { it.side == "BUY"  }.sumOf { it.price * it.shares }
        val sellTotal = trades.filter { it.side == "SELL" }.sumOf { it.price * it.shares }
        val netTotal  = sellTotal - buyTotal

        val headerBg = GradientDrawable().apply {
            setColor(colSurf2)
            // An open group's header has square bottom corners so it joins the body, whose own
            // bottom corners are rounded. A closed header is rounded on all four corners.
            cornerRadii = if (expanded) radii(8f, 8f, 0f, 0f) else radii(8f, 8f, 8f, 8f)
        }

        // 标题栏
        val header = LinearLayout(requireContext()).apply {
            orientation       = LinearLayout.HORIZONTAL
            gravity           = Gravity.CENTER_VERTICAL
            setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
            layoutParams      = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(12f), dp(10f), dp(12f), 0) }
            background        = headerBg
        }

        // 左：代码 + 净额
        val left = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.VERTICAL
            // Zero width with weight 1 makes this column take the remaining space, which pushes
            // the arrow to the end.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val tickerRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity     = Gravity.CENTER_VERTICAL
        }
        tickerRow.addView(TextView(requireContext()).apply {
            text      = ticker
            textSize  = 15f
            setTextColor(colPrim)
            paint.isFakeBoldText = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(8f) }
        })
        tickerRow.addView(TextView(requireContext()).apply {
            // The count badge includes every trade of the ticker, whatever its side.
            text     = "${trades.size} 笔"
            textSize = 10f
            setTextColor(colTert)
            setPadding(dp(5f), dp(2f), dp(5f), dp(2f))
            background = GradientDrawable().apply {
                setColor(colSurf); cornerRadius = dp(3f).toFloat()
            }
        })
        left.addView(tickerRow)
        left.addView(TextView(requireContext()).apply {
            // A net of exactly zero counts as a net sell. The sign is written into the text, and
            // the absolute value is formatted to two decimals.
            text     = if (netTotal >= 0) "净卖出 +$${"%.2f".format(Math.abs(netTotal))}" else "净买入 -$${"%.2f".format(Math.abs(netTotal))}"
            textSize = 10f
            setTextColor(if (netTotal >= 0) colGreen else colRed)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(3f) }
        })
        header.addView(left)

        // 箭头
        val arrow = TextView(requireContext()).apply {
            text     = if (expanded) "▲" else "▼"
            textSize = 10f
            setTextColor(colTert)
        }
        header.addView(arrow)

        // 折叠区 body
        val bodyBg = GradientDrawable().apply {
            setColor(colSurf)
            cornerRadii = radii(0f, 0f, 8f, 8f)
        }
        val body = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(dp(12f), 0, dp(12f), dp(4f)) }
            background = bodyBg
            // Visibility follows the stored state, so a rebuild restores each group as it was
            // without animating.
            visibility = if (expanded) View.VISIBLE else View.GONE
        }

        trades.forEachIndexed { idx, t ->
            if (idx > 0) body.addView(makeDivider())
            addTradeRow(body, t)
        }

        // 点击整个 header 切换展开/折叠，带动画
        header.setOnClickListener {
            // The state is read from expandedMap on every click, so repeated taps alternate
            // correctly and the shared map stays current for the toggle-all button.
            val nowExpanded = !(expandedMap[ticker] ?: false)
            expandedMap[ticker] = nowExpanded
            arrow.text = if (nowExpanded) "▲" else "▼"
            headerBg.cornerRadii = if (nowExpanded) radii(8f, 8f, 0f, 0f) else radii(8f, 8f, 8f, 8f)
            syncToggleAllLabel()

            if (nowExpanded) {
                body.visibility = View.VISIBLE
                // The body is measured at its header's width (they share margins; a body never
                // shown has no width yet) and an unbounded height to learn its natural height. It
                // is then squeezed to zero and grown back to that height over 220 ms.
                body.measure(
                    View.MeasureSpec.makeMeasureSpec(header.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val targetH = body.measuredHeight
                // Starting at zero height stops the body flashing at full size before the first
                // animation frame.
                body.layoutParams.height = 0
                body.requestLayout()
                ValueAnimator.ofInt(0, targetH).apply {
                    duration = 220
                    addUpdateListener { va ->
                        body.layoutParams.height = va.animatedValue as Int
                        body.requestLayout()
                    }
                    start()
                }
            } else {
                // Collapsing animates from the current on-screen height down to zero and sets GONE
                // only then, so the body stays visible during the animation.
                ValueAnimator.ofInt(body.height, 0).apply {
                    duration = 220
                    addUpdateListener { va ->
                        val v = va.animatedValue as Int
                        body.layoutParams.height = v
                        body.requestLayout()
                        if (v == 0) body.visibility = View.GONE
                    }
                    start()
                }
            }
        }

        // Each body is added right after its header, so the pair sits next to each other in
        // tradeList.
        binding.tradeList.addView(header)
        binding.tradeList.addView(body)
    }

    /** Single trade row */
    private fun addTradeRow(parent: LinearLayout, t: Trade) {
        // Any side other than BUY is treated as a sell in this row's badge and amount.
        val isBuy = t.side == "BUY"
        val badgeColor = if (isBuy) colBlue else colRed
        val amtColor   = if (isBuy) colGreen else colRed
        val totalVal   = t.price * t.shares

        val row = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.HORIZONTAL
            gravity      = Gravity.CENTER_VERTICAL
            setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Tapping anywhere on the row opens the edit dialog with this trade, and the edited
            // trade goes to updateTrade.
            setOnClickListener {
                AddTradeDialog(t) { updated -> vm.updateTrade(updated) }
                    .show(parentFragmentManager, "edit")
            }
        }

        // 买卖徽章
        row.addView(TextView(requireContext()).apply {
            text      = if (isBuy) "买" else "卖"
            textSize  = 10f
            setTextColor(Color.WHITE)
            gravity   = Gravity.CENTER
            setPadding(dp(8f), dp(3f), dp(8f), dp(3f))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(12f) }
            background = GradientDrawable().apply {
                setColor(badgeColor); cornerRadius = dp(3f).toFloat()
            }
        })

        // 中：价格 × 股数 + 日期
        val mid = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        // Whole share counts show without decimals. Fractional ones are rounded to four places
        // with trailing zeros stripped: 2.5 gives "2.5000" and then "2.5", and 0.00001 gives
        // "0.0000", then "0.", then "0".
        val shareText = if (t.shares % 1.0 == 0.0) "${t.shares.toLong()}"
                        else "%.4f".format(t.shares).trimEnd('0').trimEnd('.')
        mid.addView(TextView(requireContext()).apply {
            text     = "${"%.2f".format(t.price)} × ${shareText} 股"
            textSize = 13f
            setTextColor(colPrim)
            paint.isFakeBoldText = true
        })
        mid.addView(TextView(requireContext()).apply {
            text     = t.date
            textSize = 11f
            setTextColor(colTert)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(2f) }
        })
        row.addView(mid)

        // 右：金额 + 编辑 + 删除
        val right = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.VERTICAL
            gravity      = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            minimumWidth = dp(105f)
        }
        right.addView(TextView(requireContext()).apply {
            // Buys show as an outflow with a minus sign and sells as an inflow with a plus sign. A
            // zero or negative total shows "--" in the tertiary colour. Example: a buy of 12.5 × 4
            // shows -$50.00 in green.
            text     = if (totalVal > 0) "${if (isBuy) "-" else "+"}$${"%.2f".format(totalVal)}" else "--"
            textSize = 13f
            setTextColor(if (totalVal > 0) amtColor else colTert)
            paint.isFakeBoldText = true
            gravity  = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })
        val actionRow = LinearLayout(requireContext()).apply {
            orientation  = LinearLayout.HORIZONTAL
            gravity      = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(5f) }
        }
        actionRow.addView(TextView(requireContext()).apply {
            text     = "编辑"
            textSize = 10f
            setTextColor(colOrange)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(10f) }
            setOnClickListener {
                // Opens the same dialog as tapping the row itself.
                AddTradeDialog(t) { updated -> vm.updateTrade(updated) }
                    .show(parentFragmentManager, "edit")
            }
        })
        actionRow.addView(TextView(requireContext()).apply {
            text     = "删除"
            textSize = 10f
            setTextColor(colTert)
            // Deletes at once on tap, with no confirmation step.
            setOnClickListener { vm.delTrade(t) }
        })
        right.addView(actionRow)
        row.addView(right)

        parent.addView(row)
    }

    /**
     * The divider is one pixel high, not one dp, and is inset 14 dp on each side to line up with
     * the row padding.
     */
    private fun makeDivider(): View = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        ).apply { marginStart = dp(14f); marginEnd = dp(14f) }
        setBackgroundColor(colDiv)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // instance lives on.
        _binding = null
    }
}
