package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.fmt2
import com.prilavo.stocktracker.utils.fmtPct

/**
 * 分时图：当日价格线（相对昨收，涨红跌绿）与成交量柱。
 * x 轴为常规交易时段 09:30–16:00 ET，即 minuteOfDay 330..720（0 = 04:00 ET）。
 */
class IntradayChartView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    data class MinuteBar(val minuteOfDay: Int, val close: Double, val volume: Long)

    private var bars: List<MinuteBar> = emptyList()
    private var errorMsg: String? = null
    private var prevClose = 0.0

    fun setBars(list: List<MinuteBar>) { bars = list.sortedBy { it.minuteOfDay }; invalidate() }
    fun setErrorMsg(msg: String?) { errorMsg = msg; invalidate() }
    fun setPrevClose(p: Double) { prevClose = p; invalidate() }

    private val startMin = 330
    private val endMin   = 720

    // ── 颜色 ──────────────────────────────────────────────────
    private val cBg    = ThemeColors.get(ctx, R.color.tiger_surface)
    private val cUp    = ThemeColors.get(ctx, R.color.tiger_red)
    private val cDown  = ThemeColors.get(ctx, R.color.tiger_green)
    private val cGrid  = ThemeColors.get(ctx, R.color.tiger_chart_grid)
    private val cLabel = ThemeColors.get(ctx, R.color.tiger_text_tertiary)
    private val cPrev  = ThemeColors.get(ctx, R.color.tiger_chart_outline)

    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.5f }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pVol  = Paint().apply { style = Paint.Style.FILL }
    private val pGrid = Paint().apply { color = cGrid; strokeWidth = 0.6f }
    private val pPrev = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cPrev; style = Paint.Style.STROKE; strokeWidth = 1.5f
        pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
    }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 22f; color = cLabel }
    private val linePath = Path()
    private val fillPath = Path()

    private val padL = 8f
    private val padR = 8f
    private val padT = 16f
    private val padB = 32f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(cBg)
        val data = bars
        if (data.isEmpty()) {
            // 无数据时只显示错误文字
            errorMsg?.let {
                pText.textAlign = Paint.Align.CENTER
                pText.textSize = 28f
                canvas.drawText(it, width / 2f, height / 2f, pText)
            }
            return
        }

        val cW = width - padL - padR
        val cH = height - padT - padB
        val priceH = cH * 0.75f
        val volTop = padT + priceH + cH * 0.05f
        val volH   = cH * 0.20f

        // 价格区间包含昨收，上下各留 8%
        val base = if (prevClose > 0) prevClose else data.first().close
        var lo = minOf(data.minOf { it.close }, base)
        var hi = maxOf(data.maxOf { it.close }, base)
        val pad = (hi - lo) * 0.08; lo -= pad; hi += pad
        val rng = if (hi > lo) hi - lo else 1.0

        fun x(min: Int) = padL + (min - startMin).coerceIn(0, endMin - startMin) * cW / (endMin - startMin)
        fun y(p: Double) = (padT + priceH - (p - lo) / rng * priceH).toFloat()

        // 网格与时间标签：09:30 / 11:30 / 13:30 / 16:00
        pText.textSize = 22f
        listOf(startMin to "09:30", 450 to "11:30", 570 to "13:30", endMin to "16:00").forEachIndexed { i, (m, label) ->
            val gx = x(m)
            canvas.drawLine(gx, padT, gx, padT + priceH, pGrid)
            pText.textAlign = when (i) { 0 -> Paint.Align.LEFT; 3 -> Paint.Align.RIGHT; else -> Paint.Align.CENTER }
            canvas.drawText(label, gx, height - 8f, pText)
        }
        canvas.drawLine(padL, padT, padL + cW, padT, pGrid)
        canvas.drawLine(padL, padT + priceH, padL + cW, padT + priceH, pGrid)

        // 昨收虚线
        val baseY = y(base)
        canvas.drawLine(padL, baseY, padL + cW, baseY, pPrev)

        // 价格线：最新价相对昨收决定涨跌色
        val col = if (data.last().close >= base) cUp else cDown
        linePath.reset(); fillPath.reset()
        data.forEachIndexed { i, b ->
            val px = x(b.minuteOfDay); val py = y(b.close)
            if (i == 0) { linePath.moveTo(px, py); fillPath.moveTo(px, baseY); fillPath.lineTo(px, py) }
            else { linePath.lineTo(px, py); fillPath.lineTo(px, py) }
        }
        fillPath.lineTo(x(data.last().minuteOfDay), baseY)
        fillPath.close()
        pFill.color = col; pFill.alpha = 40
        canvas.drawPath(fillPath, pFill)
        pLine.color = col
        canvas.drawPath(linePath, pLine)

        // 价格标签：最高 / 最低（含相对昨收涨跌幅）
        pText.textSize = 20f
        pText.textAlign = Paint.Align.LEFT
        val maxClose = data.maxOf { it.close }
        val minClose = data.minOf { it.close }
        fun pct(p: Double) = if (base > 0) (p - base) / base * 100 else 0.0
        pText.color = cUp
        canvas.drawText("${maxClose.fmt2()}  ${pct(maxClose).fmtPct()}", padL + 4f, y(maxClose) - 6f, pText)
        pText.color = cDown
        canvas.drawText("${minClose.fmt2()}  ${pct(minClose).fmtPct()}", padL + 4f, y(minClose) + 22f, pText)
        pText.color = cLabel

        // 成交量柱：按较前一分钟涨跌着色
        val maxVol = data.maxOf { it.volume }.coerceAtLeast(1L)
        val barW = maxOf(1f, cW / (endMin - startMin) * 0.8f)
        data.forEachIndexed { i, b ->
            val prev = if (i > 0) data[i - 1].close else base
            pVol.color = if (b.close >= prev) cUp else cDown
            val bx = x(b.minuteOfDay)
            val bh = b.volume.toFloat() / maxVol * volH
            canvas.drawRect(bx - barW / 2, volTop + volH - bh, bx + barW / 2, volTop + volH, pVol)
        }
    }
}
