package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.fmtPct

/**
 * 组合与基准（SPY）收益对比图：两条线共用一条百分比纵轴，value 为相对首点的涨跌幅（%）。
 */
class BenchmarkChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    data class Point(val date: String, val value: Double)

    private var portfolio: List<Point> = emptyList()
    private var benchmark: List<Point> = emptyList()

    fun setPortfolioPoints(list: List<Point>) { portfolio = list.sortedBy { it.date }; invalidate() }
    fun setBenchmarkPoints(list: List<Point>) { benchmark = list.sortedBy { it.date }; invalidate() }

    private val cPortfolio = ThemeColors.get(context, R.color.tiger_orange)
    private val cBenchmark = ThemeColors.get(context, R.color.tiger_blue)
    private val cZero  = ThemeColors.get(context, R.color.tiger_chart_zero)
    private val cGrid  = ThemeColors.get(context, R.color.tiger_chart_grid)
    private val cLabel = ThemeColors.get(context, R.color.tiger_text_tertiary)

    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val pDot  = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pZero = Paint().apply { color = cZero; strokeWidth = 1.5f }
    private val pGrid = Paint().apply { color = cGrid; strokeWidth = 0.6f }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cLabel; textSize = 22f }
    private val path = Path()

    private val padL = 8f
    private val padR = 8f
    private val padT = 44f
    private val padB = 32f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (portfolio.isEmpty() && benchmark.isEmpty()) {
            pText.textAlign = Paint.Align.CENTER
            canvas.drawText("暂无数据", width / 2f, height / 2f, pText)
            return
        }
        val cW = width - padL - padR
        val cH = height - padT - padB

        // 两条序列的日期并集作为共同的 x 轴
        val dates = (portfolio.map { it.date } + benchmark.map { it.date }).distinct().sorted()
        val xIndex = dates.withIndex().associate { (i, d) -> d to i }
        val all = portfolio + benchmark
        var lo = minOf(all.minOf { it.value }, 0.0)
        var hi = maxOf(all.maxOf { it.value }, 0.0)
        if (hi == lo) { hi += 1.0; lo -= 1.0 }
        val pad = (hi - lo) * 0.08; lo -= pad; hi += pad
        val rng = hi - lo

        fun x(date: String) = if (dates.size == 1) padL + cW / 2 else padL + xIndex.getValue(date) * cW / (dates.size - 1)
        fun y(v: Double) = (padT + cH - (v - lo) / rng * cH).toFloat()

        canvas.drawLine(padL, padT, padL + cW, padT, pGrid)
        canvas.drawLine(padL, padT + cH, padL + cW, padT + cH, pGrid)
        canvas.drawLine(padL, y(0.0), padL + cW, y(0.0), pZero)

        for ((series, col) in listOf(benchmark to cBenchmark, portfolio to cPortfolio)) {
            if (series.isEmpty()) continue
            path.reset()
            series.forEachIndexed { i, p -> if (i == 0) path.moveTo(x(p.date), y(p.value)) else path.lineTo(x(p.date), y(p.value)) }
            pLine.color = col
            canvas.drawPath(path, pLine)
            pDot.color = col
            canvas.drawCircle(x(series.last().date), y(series.last().value), 5f, pDot)
        }

        // 图例：组合 / SPY，附最新涨跌幅
        val dm = resources.displayMetrics.density
        var lx = padL
        pText.textAlign = Paint.Align.LEFT
        for ((label, series, col) in listOf(Triple("组合", portfolio, cPortfolio), Triple("SPY", benchmark, cBenchmark))) {
            pDot.color = col
            canvas.drawRect(lx, 14f, lx + 10 * dm, 14f + 3 * dm, pDot)
            lx += 10 * dm + 6f
            val txt = label + (series.lastOrNull()?.let { " " + it.value.fmtPct() } ?: "")
            pText.color = col
            canvas.drawText(txt, lx, 26f, pText)
            lx += pText.measureText(txt) + 16 * dm
        }

        // 纵轴上下限与起止日期
        pText.color = cLabel
        pText.textAlign = Paint.Align.RIGHT
        canvas.drawText(hi.fmtPct(), padL + cW, padT - 6f, pText)
        canvas.drawText(lo.fmtPct(), padL + cW, padT + cH + 24f, pText)
        pText.textAlign = Paint.Align.LEFT
        canvas.drawText("${dates.first()} ~ ${dates.last()}", padL, padT + cH + 24f, pText)
    }
}
