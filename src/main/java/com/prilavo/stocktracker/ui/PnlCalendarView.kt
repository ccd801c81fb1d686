/*
 * Draws a month grid of daily profit and loss, one cell per day in Sunday-first columns. Both
 * onMeasure and onDraw get the row count from weeksInMonth, and the view's height comes from its
 * width, so cells keep a fixed aspect ratio. Each cell shows the day number, in the today color
 * when it matches the current date, and under it the day's amount or percentage, found by a
 * "yyyy-MM-dd" key. Setting showPct, dayData or dayPct redraws the view, but changing year or
 * month does not invalidate it or request layout by itself.
 */
package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.ui.theme.ThemeColors
import java.util.Calendar

/**
 * 月度損益日曆
 *
 * dayData key = "yyyy-MM-dd", value = 當日損益金額
 * showPct    = true → 顯示報酬率％，false → 顯示金額
 * dayPct     = 對應日期的報酬率（showPct=true 時使用）
 */
class PnlCalendarView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    // ── 外部可設 ──────────────────────────────────────────────
    var year  = 2025
    /**
     * Calendar months are 0-based, so every Calendar call passes month - 1.
     */
    var month = 5          // 1-based
    var showPct = false
        set(v) { field = v; invalidate() }
    var dayData: Map<String, Double> = emptyMap()
        set(v) { field = v; invalidate() }
    var dayPct: Map<String, Double> = emptyMap()   // 報酬率（%）
        set(v) { field = v; invalidate() }

    // ── 顏色（老虎證券色系）────────────────────────────────────
    private val cBg      = ThemeColors.get(context, R.color.tiger_surface)
    /**
     * Positive values use the red color and negative values use the green color.
     */
    private val cUp      = ThemeColors.get(context, R.color.tiger_red)
    private val cDown    = ThemeColors.get(context, R.color.tiger_green)
    private val cDate    = ThemeColors.get(context, R.color.tiger_text_primary)
    private val cZero    = ThemeColors.get(context, R.color.tiger_text_tertiary)
    private val cDivider = ThemeColors.get(context, R.color.tiger_divider)
    private val cToday   = ThemeColors.get(context, R.color.tiger_orange)

    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pDivider = Paint().apply { color = cDivider; strokeWidth = 0.8f }

    // ── 測量 ─────────────────────────────────────────────────
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        val cellW = w / 7f
        val rows = weeksInMonth()
        // The measure mode is ignored and the width is taken as given. For example, a width of 700
        // gives cellW 100, and 5 rows give a height of 5 × 100 × 0.88 = 440.
        val h = (rows * cellW * 0.88f).toInt()
        setMeasuredDimension(w, h)
    }

    // ── 繪製 ─────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cellW = width / 7f
        // Row height comes from the actual height, so the cells still fill the view if the parent
        // assigns a different size.
        val cellH = height.toFloat() / weeksInMonth()

        val cal = Calendar.getInstance().apply { set(year, month - 1, 1) }
        val firstDow = cal.get(Calendar.DAY_OF_WEEK) - 1  // 0=Sun
        val daysInMon = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

        val today = Calendar.getInstance()
        val todayY = today.get(Calendar.YEAR)
        val todayM = today.get(Calendar.MONTH) + 1
        val todayD = today.get(Calendar.DAY_OF_MONTH)

        for (d in 1..daysInMon) {
            // Day 1 is shifted by firstDow. With firstDow 3, day 5 gives idx 7, which is col 0,
            // row 1.
            val idx = firstDow + d - 1
            val col = idx % 7
            val row = idx / 7
            val x   = col * cellW
            val y   = row * cellH
            val cx  = x + cellW / 2f

            // Locale.US keeps the digits ASCII, so the key matches the dayData and dayPct keys
            // whatever the device locale is.
            val key = String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month, d)
            val pnl = dayData[key]
            val isToday = (year == todayY && month == todayM && d == todayD)

            // ── 格子分隔線（底部）────────────────────────────
            if (row < weeksInMonth() - 1 || d == daysInMon) {
                canvas.drawLine(x + 8f, y + cellH, x + cellW - 8f, y + cellH, pDivider)
            }

            // ── 日期數字（上方）──────────────────────────────
            pText.textSize = cellW * 0.30f
            pText.color = if (isToday) cToday else cDate
            pText.isFakeBoldText = false
            canvas.drawText(d.toString(), cx, y + cellH * 0.42f, pText)

            // ── 損益數字（下方，非零時粗體）──────────────────
            pText.textSize = cellW * 0.22f
            // The color always follows the sign of pnl, even in percentage mode. A missing or zero
            // pnl shows a grey "0.00", and a missing dayPct entry shows "0.00%".
            if (pnl != null && pnl != 0.0) {
                pText.color = if (pnl > 0) cUp else cDown
                pText.isFakeBoldText = true
                val label = if (showPct) {
                    val pct = dayPct[key] ?: 0.0
                    val sign = if (pct > 0) "+" else ""
                    "${sign}${String.format("%.2f", pct)}%"
                } else {
                    val sign = if (pnl > 0) "+" else ""
                    "${sign}${String.format("%.2f", pnl)}"
                }
                canvas.drawText(label, cx, y + cellH * 0.80f, pText)
            } else {
                pText.color = cZero
                pText.isFakeBoldText = false
                canvas.drawText("0.00", cx, y + cellH * 0.80f, pText)
            }
        }
    }

    private fun weeksInMonth(): Int {
        val cal = Calendar.getInstance().apply { set(year, month - 1, 1) }
        val firstDow = cal.get(Calendar.DAY_OF_WEEK) - 1
        val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // This is ceiling division over the used cells. With firstDow 6 and 31 days, (6 + 31 + 6)
        // / 7 = 6 rows.
        return ((firstDow + days + 6) / 7)
    }
}
