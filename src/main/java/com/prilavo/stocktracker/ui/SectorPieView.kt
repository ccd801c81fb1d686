/*
 * Draws a pie chart of weighted slices with a legend beside it. Assigning slices triggers a
 * redraw. onDraw sizes the pie from the view's smaller side and sweeps the slices clockwise from
 * the top. It then stacks one legend row per slice, centred vertically, each with a colour swatch,
 * the label and a percentage.
 */
package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.ui.theme.ThemeColors

class SectorPieView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * A color of 0 means the palette colour for the slice's position is used instead.
     */
    data class Slice(val label: String, val value: Float, val color: Int)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeColors.get(context, R.color.tiger_text_secondary)
        textSize = 32f
        textAlign = Paint.Align.LEFT
    }
    private val pctPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeColors.get(context, R.color.tiger_text_primary)
        textSize = 28f
        textAlign = Paint.Align.LEFT
    }
    var slices: List<Slice> = emptyList()
        set(v) { field = v; invalidate() }

    private val COLORS = listOf("#FF6B35","#19C27E","#F04B4B","#00BFFF","#FFD700","#DA70D6","#69DB7C","#FF8C00")
        .map { Color.parseColor(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (slices.isEmpty()) return
        val total = slices.sumOf { it.value.toDouble() }.toFloat()
        // Skips drawing when the total is zero or negative, which also avoids dividing by zero.
        if (total <= 0f) return

        val dm = resources.displayMetrics.density
        // For example, a 600×400 px view gives a radius of 140 px, and the pie's left edge sits 16
        // dp from the view's left.
        val pieR = minOf(width, height) * 0.35f
        val cx = pieR + 16 * dm
        val cy = height / 2f
        val rect = RectF(cx - pieR, cy - pieR, cx + pieR, cy + pieR)

        // -90 degrees is twelve o'clock.
        var startAngle = -90f
        slices.forEachIndexed { i, s ->
            val sweep = s.value / total * 360f
            // The palette wraps, so a ninth default-coloured slice reuses the first colour.
            paint.color = if (s.color != 0) s.color else COLORS[i % COLORS.size]
            canvas.drawArc(rect, startAngle, sweep, true, paint)
            startAngle += sweep
        }

        // Legend
        val legendX = cx + pieR + 24 * dm
        val rowH = 48 * dm
        // Centres the rows on cy, so with three rows the middle one lands exactly on cy.
        val startY = cy - slices.size * rowH / 2f + rowH / 2f
        slices.forEachIndexed { i, s ->
            val y = startY + i * rowH
            paint.color = if (s.color != 0) s.color else COLORS[i % COLORS.size]
            canvas.drawRect(legendX, y - 10 * dm, legendX + 12 * dm, y + 2 * dm, paint)
            val pct = "%.1f".format(s.value / total * 100) + "%"
            canvas.drawText(s.label, legendX + 18 * dm, y, textPaint)
            canvas.drawText(pct, legendX + 18 * dm, y + 22 * dm, pctPaint)
        }
    }
}
