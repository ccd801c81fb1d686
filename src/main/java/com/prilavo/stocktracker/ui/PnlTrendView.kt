package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.ui.theme.ThemeColors
import com.prilavo.stocktracker.utils.fmt2
import kotlin.math.abs

/**
 * 折线走势图：累计盈亏走势与资产净值走势共用。
 * 零线以上为涨色（红），以下为跌色（绿）；远离零的序列（如净值）不把零纳入纵轴。
 */
class PnlTrendView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    data class DataPoint(val date: String, val value: Double)

    private var points: List<DataPoint> = emptyList()

    fun setDataPoints(list: List<DataPoint>) { points = list.sortedBy { it.date }; invalidate() }

    private val cUp    = ThemeColors.get(context, R.color.tiger_red)
    private val cDown  = ThemeColors.get(context, R.color.tiger_green)
    private val cZero  = ThemeColors.get(context, R.color.tiger_chart_zero)
    private val cGrid  = ThemeColors.get(context, R.color.tiger_chart_grid)
    private val cLabel = ThemeColors.get(context, R.color.tiger_text_tertiary)

    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pZero = Paint().apply { color = cZero; strokeWidth = 1.5f }
    private val pGrid = Paint().apply { color = cGrid; strokeWidth = 0.6f }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cLabel; textSize = 22f }
    private val linePath = Path()
    private val fillPath = Path()

    private val padL = 8f
    private val padR = 8f
    private val padT = 28f
    private val padB = 32f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = points
        if (data.isEmpty()) {
            pText.textAlign = Paint.Align.CENTER
            canvas.drawText("暂无数据", width / 2f, height / 2f, pText)
            return
        }
        val cW = width - padL - padR
        val cH = height - padT - padB

        var lo = data.minOf { it.value }
        var hi = data.maxOf { it.value }
        // 零线在序列附近（跨零或距离不超过其振幅）时纳入纵轴
        if (lo > 0 && lo <= hi - lo) lo = 0.0
        if (hi < 0 && -hi <= hi - lo) hi = 0.0
        if (hi == lo) { hi += maxOf(abs(hi) * 0.05, 1.0); lo -= maxOf(abs(lo) * 0.05, 1.0) }
        val pad = (hi - lo) * 0.08; lo -= pad; hi += pad
        val rng = hi - lo

        fun x(i: Int) = if (data.size == 1) padL + cW / 2 else padL + i * cW / (data.size - 1)
        fun y(v: Double) = (padT + cH - (v - lo) / rng * cH).toFloat()

        canvas.drawLine(padL, padT, padL + cW, padT, pGrid)
        canvas.drawLine(padL, padT + cH, padL + cW, padT + cH, pGrid)

        // 零线：在视图内才画；线与填充按零线分区着色
        val zeroY = y(0.0).coerceIn(padT, padT + cH)
        if (lo < 0 && hi > 0) canvas.drawLine(padL, zeroY, padL + cW, zeroY, pZero)

        linePath.reset(); fillPath.reset()
        data.forEachIndexed { i, p ->
            if (i == 0) { linePath.moveTo(x(i), y(p.value)); fillPath.moveTo(x(i), zeroY); fillPath.lineTo(x(i), y(p.value)) }
            else { linePath.lineTo(x(i), y(p.value)); fillPath.lineTo(x(i), y(p.value)) }
        }
        fillPath.lineTo(x(data.size - 1), zeroY); fillPath.close()
        if (data.size == 1) {
            pFill.color = if (data[0].value >= 0) cUp else cDown
            canvas.drawCircle(x(0), y(data[0].value), 5f, pFill)
        }
        for ((top, bottom, col) in listOf(Triple(0f, zeroY, cUp), Triple(zeroY, height.toFloat(), cDown))) {
            canvas.save()
            canvas.clipRect(0f, top, width.toFloat(), bottom)
            pFill.color = col; pFill.alpha = 40
            canvas.drawPath(fillPath, pFill)
            pLine.color = col
            canvas.drawPath(linePath, pLine)
            canvas.restore()
        }

        // 标签：最高 / 最低值，起止日期
        pText.textAlign = Paint.Align.LEFT
        canvas.drawText(data.maxOf { it.value }.fmt2(), padL + 4f, padT - 6f, pText)
        canvas.drawText(data.minOf { it.value }.fmt2(), padL + 4f, padT + cH + 24f, pText)
        pText.textAlign = Paint.Align.RIGHT
        canvas.drawText("${data.first().date} ~ ${data.last().date}", padL + cW, padT + cH + 24f, pText)
    }
}
