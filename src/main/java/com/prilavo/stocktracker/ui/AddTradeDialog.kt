/*
 * Collects one buy or sell trade (ticker, price, shares, date, commission and platform fee),
 * validates it, passes a Trade to onConfirm and then dismisses. Given an existing trade it
 * prefills every field, locks the ticker and keeps that trade's id; otherwise the date defaults to
 * today and the fees default to UserPrefs values for AuthManager.userId. In new mode each ticker
 * edit is debounced for 300 ms on the main looper, searched through BackendApi on the IO
 * dispatcher, and the results are rebuilt as tappable rows in suggestionList. side and date live
 * in fields and are read only when the user confirms.
 */
package com.prilavo.stocktracker.ui

import android.app.DatePickerDialog
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.data.AuthManager
import com.prilavo.stocktracker.data.BackendApi
import com.prilavo.stocktracker.databinding.DialogAddTradeBinding
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.UserPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

/** 添加交易弹窗，买入/卖出由用户在弹窗内点击切换。支持佣金与平台费（默认值读取自 UserPrefs）。 */
class AddTradeDialog(
    /** 传入非空时处于"编辑模式"，预填字段，确认时保留原 id */
    private val existing: Trade? = null,
    private val onConfirm: (Trade) -> Unit = {}
) : DialogFragment() {

    // Backing binding, set in onCreateView and cleared in onDestroyView; b throws if read outside
    // that window.
    private var _b: DialogAddTradeBinding? = null
    private val b get() = _b!!

    // Only "BUY" and "SELL" are assigned here; syncSide treats anything other than "BUY" as a
    // sell.
    private var side = "BUY"          // 内存变量，确认时写入 Trade
    // Zero-padded year-month-day text; in edit mode it is copied verbatim from the trade.
    private var date = ""             // 内存变量，确认时写入 Trade
    // Bound to the main looper, so debounced searches are posted and removed on the UI thread.
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchJob: Job? = null
    private var searchRunnable: Runnable? = null
    // Raised while a suggestion writes into the ticker field, so the watcher skips that
    // programmatic change.
    private var suppressSearch = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ScrollView {
        _b = DialogAddTradeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Android recreates the dialog without its caller's trade and callback, so it closes.
        if (savedInstanceState != null) { dismiss(); return }

        // ── 填充已有数据（编辑模式）─────────────────────
        existing?.let { t ->
            b.etTicker.setText(t.ticker)
            // The search watcher is also not attached in edit mode, so the ticker cannot change at
            // all.
            b.etTicker.isEnabled = false   // 编辑时不允许修改标的
            b.etPrice.setText(t.price.toString())
            b.etShares.setText(t.shares.toString())
            date = t.date
            b.tvDate.text = date
            side = t.side
        } ?: run {
            // 新建模式：默认今天
            val cal = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so January (0) with day 7 becomes "-01-07".
            date = "%04d-%02d-%02d".format(
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            b.tvDate.text = date
        }

        // 佣金与平台费默认值（从持久化设置读取；编辑时用交易自身的值）
        val fees = UserPrefs.getTradeFees(requireContext(), AuthManager.userId)
        // The elvis falls back to the saved default whenever existing?.commission yields null,
        // which includes new mode.
        b.etCommission.setText((existing?.commission ?: fees.commission).toString())
        b.etPlatformFee.setText((existing?.platformFee ?: fees.platformFee).toString())

        b.tvTitle.text  = if (existing != null) "修改交易记录" else "添加交易记录"
        b.btnConfirm.text = if (existing != null) "保存" else "确认"

        // ── 标的搜索（仅新建模式）────────────────────────
        if (existing == null) {
            b.etTicker.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (suppressSearch) return
                    // Dropping the pending runnable means only the last edit within 300 ms
                    // searches: quickly typing three letters sends one request, for the full text.
                    searchRunnable?.let { searchHandler.removeCallbacks(it) }
                    val query = s?.toString()?.trim() ?: ""
                    // An empty field hides suggestions at once, and the earlier removeCallbacks
                    // leaves no search pending.
                    if (query.isEmpty()) { showSuggestions(emptyList()); return }
                    val runnable = Runnable { triggerSearch(query) }
                    // The query is captured when posted, so the search uses the text at that
                    // keystroke.
                    searchHandler.postDelayed(runnable, 300)
                    searchRunnable = runnable
                }
            })
        }

        // 日期选择
        b.tvDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on today rather than the current date value; its month m is
            // zero-based, hence m + 1.
            DatePickerDialog(requireContext(), { _, y, m, d ->
                date = "%04d-%02d-%02d".format(y, m + 1, d)
                b.tvDate.text = date
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        // 买入 / 卖出切换
        b.btnBuy.setOnClickListener  { side = "BUY";  syncSide() }
        b.btnSell.setOnClickListener { side = "SELL"; syncSide() }
        // Initial call so the side restored from an edited trade is coloured before any tap.
        syncSide()

        // 确认
        b.btnConfirm.setOnClickListener {
            val ticker     = b.etTicker.text.toString().trim().uppercase()
            val price      = b.etPrice.text.toString().toDoubleOrNull()
            val shares     = b.etShares.text.toString().toDoubleOrNull()
            // Blank fee fields count as 0; non-numeric text becomes null and is rejected below.
            val commission = b.etCommission.text.toString().trim().ifEmpty { "0" }.toDoubleOrNull()
            val platformFee = b.etPlatformFee.text.toString().trim().ifEmpty { "0" }.toDoubleOrNull()

            // Price and shares must parse and be strictly positive; zero or blank shows the toast
            // and keeps the dialog open.
            if (ticker.isEmpty() || price == null || shares == null || price <= 0 || shares <= 0) {
                Toast.makeText(requireContext(), "请填写完整的交易信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Fees may be zero but not negative, NaN or infinite.
            if (commission == null || platformFee == null ||
                commission.isNaN() || commission.isInfinite() ||
                platformFee.isNaN() || platformFee.isInfinite() ||
                commission < 0 || platformFee < 0) {
                Toast.makeText(requireContext(), "佣金和平台费须为非负金额", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // 新建时 id = 0；编辑时保留原 id
            onConfirm(Trade(
                id = existing?.id ?: 0, side = side, ticker = ticker, date = date,
                price = price, shares = shares,
                commission = commission, platformFee = platformFee
            ))
            // The callback runs before dismiss, while the dialog is still attached.
            dismiss()
        }

        // 取消
        b.btnCancel.setOnClickListener { dismiss() }
    }

    // Each colour getter resolves again on every read through requireContext, so these work only
    // while the fragment is attached.
    private val colGreen get() = ThemeColors.get(requireContext(), R.color.tiger_green)
    private val colRed   get() = ThemeColors.get(requireContext(), R.color.tiger_red)
    private val colMuted get() = ThemeColors.get(requireContext(), R.color.tiger_text_tertiary)
    private val colPrim  get() = ThemeColors.get(requireContext(), R.color.tiger_text_primary)
    private val colSec       get() = ThemeColors.get(requireContext(), R.color.tiger_text_secondary)
    private val colDiv       get() = ThemeColors.get(requireContext(), R.color.tiger_divider)
    private val colSurf2     get() = ThemeColors.get(requireContext(), R.color.tiger_surface2)

    /** dp → px */
    private fun dp(v: Float): Int = (v * resources.displayMetrics.density).toInt()

    // Cancelling the previous job keeps a slower, older request from overwriting newer results;
    // any thrown error becomes an empty list, which hides the suggestions.
    private fun triggerSearch(q: String) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch(Dispatchers.IO) {
            val results = runCatching { BackendApi.searchTickers(q) }.getOrDefault(emptyList())
            withContext(Dispatchers.Main) {
                // The result returns after a network round trip, so the fragment may have been
                // removed and its binding cleared.
                if (!isAdded) return@withContext
                showSuggestions(results)
            }
        }
    }

    // Every call clears and rebuilds the list; an empty list just hides it.
    private fun showSuggestions(results: List<BackendApi.TickerResult>) {
        b.suggestionList.removeAllViews()
        if (results.isEmpty()) { b.suggestionList.visibility = View.GONE; return }
        b.suggestionList.visibility = View.VISIBLE

        results.forEachIndexed { index, item ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
                background = GradientDrawable().apply {
                    setColor(colDiv)
                    // 首项顶部圆、末项底部圆；单项四角都圆；中间项无圆
                    val r = dp(6f).toFloat()
                    // Radii come in pairs for top-left, top-right, bottom-right and bottom-left,
                    // so with three results row 0 rounds the top, row 1 stays square and row 2
                    // rounds the bottom.
                    cornerRadii = when {
                        results.size == 1       -> floatArrayOf(r, r, r, r, r, r, r, r)
                        index == 0              -> floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                        index == results.size-1 -> floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
                        else                    -> FloatArray(8) { 0f }
                    }
                }
                // Cancels both the pending debounce and any in-flight search, fills the field
                // under suppressSearch so no new search starts, puts the cursor at the end, then
                // hides the list.
                setOnClickListener {
                    searchRunnable?.let { searchHandler.removeCallbacks(it) }
                    searchJob?.cancel()
                    suppressSearch = true
                    b.etTicker.setText(item.ticker)
                    b.etTicker.setSelection(item.ticker.length)
                    suppressSearch = false
                    showSuggestions(emptyList())
                }
            }
            // 主文字：ticker
            row.addView(TextView(requireContext()).apply {
                text = item.ticker; textSize = 13f; setTextColor(colPrim)
                paint.isFakeBoldText = true
            })
            // 副文字：公司名
            if (item.name.isNotEmpty() && item.name != item.ticker) {
                // The name line appears only when it is non-empty and differs from the ticker, so
                // rows show one or two lines of text.
                row.addView(TextView(requireContext()).apply {
                    text = item.name; textSize = 11f; setTextColor(colSec)
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(2f) }
                })
            }
            b.suggestionList.addView(row)
            // 分隔线（末项不加）
            if (index < results.size - 1) {
                // A one-pixel divider goes between rows only, so n results add 2n − 1 children.
                b.suggestionList.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(colSurf2)
                })
            }
        }
    }

    // Colours the active side's outline and text (green for buy, red for sell) and mutes the other
    // button.
    private fun syncSide() {
        val isBuy = side == "BUY"
        b.btnBuy.apply {
            setTextColor(if (isBuy) colGreen else colMuted)
            strokeColor = ColorStateList.valueOf(if (isBuy) colGreen else colMuted)
        }
        b.btnSell.apply {
            setTextColor(if (!isBuy) colRed else colMuted)
            strokeColor = ColorStateList.valueOf(if (!isBuy) colRed else colMuted)
        }
    }

    // Releases the view binding; b must not be read after this.
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
