/*
 * Draws an interactive candlestick chart with a moving-average or Bollinger overlay, a cost-basis
 * line, buy and sell badges, high/low labels and tappable dividend markers. Setting candles or
 * indicator recomputes the indicator series into caches that onDraw reads by absolute candle
 * index. The visible window is the pair offsetIndex and visibleCount; pan, zoom, pinch and
 * resetView change it, and clamp keeps it in range. onTouchEvent feeds each event to the scale and
 * gesture detectors and decides, per gesture, whether a drag pans or zooms. A long press enters
 * crosshair mode, which reports the candle under the finger through the two callbacks until
 * release, and onDraw rebuilds the dividend hit rectangles that taps are tested against.
 */
package com.prilavo.stocktracker.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.prilavo.stocktracker.R
import com.prilavo.stocktracker.model.Candle
import com.prilavo.stocktracker.model.Trade
import com.prilavo.stocktracker.ui.theme.ThemeColors
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The plot spans padL..width-padR across and padT..height-padB down. Each slot is plot width /
 * visibleCount wide, and window candle i is centred at padL + (i + 0.5) * step. Every drawing
 * section repeats this formula, and moveCross applies its inverse.
 */
class CandleChartView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    // ── Public data ────────────────────────────────────────────────────────────

    var candles: List<Candle> = emptyList()
        set(v) {
            // Read before field is replaced: the chart counts as following the newest data if the
            // old list was empty or its last candle was in view. Example: old size 100,
            // visibleCount 60 and offsetIndex 40 give 40 >= 40, so the new data jumps to the
            // latest candles.
            val atEnd = field.isEmpty() || offsetIndex >= field.size - visibleCount
            field = v
            // Caches are indexed by absolute candle position, so they are rebuilt from the new
            // list before the window is adjusted.
            rebuildIndicators()
            // Otherwise the window keeps its position. visibleCount is held within 8 and the new
            // size (at least 8), and clamp pulls offsetIndex back if the list shrank.
            if (atEnd) resetView()
            else { visibleCount = visibleCount.coerceIn(8, v.size.coerceAtLeast(8)); clamp() }
            invalidate()
        }

    /**
     * Trades are matched to candles by date at draw time, so no cache is rebuilt.
     */
    var trades: List<Trade> = emptyList()
        set(v) { field = v; invalidate() }

    /**
     * Clearing the selection drops a popup that may refer to a dividend no longer in the list.
     */
    var dividends: List<Dividend> = emptyList()
        set(v) { field = v; selectedDividend = null; invalidate() }

    /**
     * When set, the price range stretches to include it, and a dashed line with its value is
     * drawn.
     */
    var costBasis: Double? = null
        set(v) { field = v; invalidate() }

    enum class Indicator { NONE, MA, BOLL }
    /**
     * Only the series for the chosen indicator are cached; switching rebuilds it and empties the
     * others.
     */
    var indicator: Indicator = Indicator.MA
        set(v) { field = v; rebuildIndicators(); invalidate() }

    /**
     * Receives the date of the candle under the crosshair, and null when the finger lifts.
     */
    var onCrosshairDate: ((String?) -> Unit)? = null
    /**
     * Receives that candle plus the previous candle's close (null for the first candle), or null,
     * null on release.
     */
    var onCrosshairCandle: ((Candle?, Double?) -> Unit)? = null

    data class Dividend(val exDate: String, val payDate: String,
                        val cashAmount: Double, val frequency: Int?)

    // ── Selected dividend tooltip ──────────────────────────────────────────────
    private var selectedDividend: Dividend? = null
    /**
     * Centre x of the selected badge. onDraw refreshes it every frame while the badge is drawn, so
     * the popup follows the badge.
     */
    private var selectedDivX = 0f
    /**
     * Rebuilt on each draw from the badges drawn; onSingleTapUp tests taps against the last
     * frame's rectangles.
     */
    private val divHitRects = mutableListOf<Pair<RectF, Dividend>>()
    /**
     * Touch-down position, used to pick the drag axis once movement passes the threshold.
     */
    private var downX = 0f; private var downY = 0f

    // ── Indicator constants ────────────────────────────────────────────────────

    val maPeriods = listOf(5, 10, 20, 60)
    /**
     * Bollinger window length, and band width in standard deviations.
     */
    private val bollN  = 20
    private val bollK  = 2.0

    /**
     * Keyed by period. Each list has one entry per candle and is null until the window is full.
     */
    private var cachedMA:       Map<Int, List<Double?>> = emptyMap()
    /**
     * Middle, upper and lower bands, one entry per candle, null for the first bollN - 1 candles.
     */
    private var cachedBollMid:  List<Double?> = emptyList()
    private var cachedBollUpper: List<Double?> = emptyList()
    private var cachedBollLower: List<Double?> = emptyList()

    // ── Colors (resolved from tiger_* theme) ──────────────────────────────────

    private val cBg      = ThemeColors.get(ctx, R.color.tiger_surface)
    private val cUp      = ThemeColors.get(ctx, R.color.tiger_red)
    private val cDown    = ThemeColors.get(ctx, R.color.tiger_green)
    private val cCost    = ThemeColors.get(ctx, R.color.tiger_cost_line)
    private val cBuy     = ThemeColors.get(ctx, R.color.tiger_blue)
    private val cSell    = ThemeColors.get(ctx, R.color.tiger_red)
    private val cGrid    = ThemeColors.get(ctx, R.color.tiger_chart_grid)
    private val cLabel   = ThemeColors.get(ctx, R.color.tiger_text_tertiary)
    private val cCross   = ThemeColors.get(ctx, R.color.tiger_crosshair)
    /**
     * Index k colours the series for maPeriods[k]. cachedMA is built with associateWith, which
     * keeps maPeriods' order, so the two lists must stay the same length (four each).
     */
    val maColors = listOf(
        ThemeColors.get(ctx, R.color.tiger_gold),
        ThemeColors.get(ctx, R.color.tiger_ma_orange),
        ThemeColors.get(ctx, R.color.tiger_ma_cyan),
        ThemeColors.get(ctx, R.color.tiger_ma_purple),
    )
    private val bollMidColor  = ThemeColors.get(ctx, R.color.tiger_gold)
    private val bollUpperColor = ThemeColors.get(ctx, R.color.tiger_error)
    private val bollLowerColor = ThemeColors.get(ctx, R.color.tiger_boll_green)
    private val bollFillColor  = ThemeColors.get(ctx, R.color.tiger_chart_fill)

    // ── Paints ─────────────────────────────────────────────────────────────────

    private fun p(aa: Boolean) = Paint(if (aa) Paint.ANTI_ALIAS_FLAG else 0)
    private val pWick     = p(true).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val pBodyFill = p(true).apply { style = Paint.Style.FILL }
    private val pGrid     = Paint().apply { color = cGrid; strokeWidth = 0.6f }
    private val pCostLine = p(true).apply {
        color = cCost; style = Paint.Style.STROKE; strokeWidth = 1.8f
        pathEffect = DashPathEffect(floatArrayOf(10f, 7f), 0f)
    }
    private val pCrossV    = Paint().apply { color = cCross; strokeWidth = 1.8f }
    private val pCrossH    = Paint().apply { color = cCross; strokeWidth = 1.8f }
    /**
     * Shared by most text drawing. Each section sets its own align, size, colour and bold before
     * use, so a section that skips a setting inherits whatever the previous one left.
     */
    private val pText      = p(true).apply { textSize = 22f }
    private val pBadgeFill = p(true).apply { style = Paint.Style.FILL }
    private val pBadgeTxt  = p(true).apply {
        color = Color.WHITE; textSize = 20f; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val pTTBg   = p(true).apply { color = ThemeColors.get(ctx, R.color.tiger_tooltip) }
    private val pLine   = p(true).apply { style = Paint.Style.STROKE; strokeWidth = 1.4f; isAntiAlias = true }
    private val pFill   = p(true).apply { style = Paint.Style.FILL }
    /**
     * Its dash effect and stroke width are set and reset around each use, because tag stems and
     * crosshair trade lines share it.
     */
    private val pTrade  = Paint().apply { strokeWidth = 1.2f }

    // Dividend paints
    private val cDivRed = ThemeColors.get(ctx, R.color.tiger_dividend_red)
    private val pDivBadge    = p(true).apply { style = Paint.Style.FILL }
    private val pDivTxt      = p(true).apply {
        color = Color.WHITE; textSize = 17f; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val pDivPopBg    = p(true).apply { color = ThemeColors.get(ctx, R.color.tiger_dividend_popup) }
    private val pDivTitle    = p(true).apply {
        color = ThemeColors.get(ctx, R.color.tiger_text_primary)
        textSize = 30f; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val pDivSub      = p(true).apply {
        color = ThemeColors.get(ctx, R.color.tiger_text_secondary)
        textSize = 24f; textAlign = Paint.Align.CENTER
    }
    private val pHLLine = p(true).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f
        color = ThemeColors.get(ctx, R.color.tiger_chart_outline)
    }

    /**
     * Reused each frame and rewound before each use.
     */
    private val indicatorPath = Path()
    private val bollFillPath  = Path()
    private val rectF         = RectF()

    // ── Layout ─────────────────────────────────────────────────────────────────

    private val padL = 8f
    /**
     * The right margin holds price labels, drawn right-aligned at width - 4.
     */
    private val padR = 86f
    private val padT = 18f
    /**
     * The bottom margin holds the date labels and the dividend badges, which are centred in it.
     */
    private val padB = 36f

    // ── State ──────────────────────────────────────────────────────────────────

    private var visibleCount = 60
    /**
     * Absolute index of the first candle shown, kept in 0..max(0, size - visibleCount).
     */
    private var offsetIndex  = 0
    /**
     * Fraction of a candle step carried between pan events, so slow drags still add up.
     */
    private var fracOffset   = 0f
    private var crossX   = -1f
    /**
     * Absolute candle index under the crosshair, or -1 when none.
     */
    private var crossIdx = -1
    /**
     * True from a long press until the finger lifts; onScroll ignores drags while it is set.
     */
    private var inCross  = false

    // Gesture direction: 0=undecided, 1=horizontal pan, 2=vertical zoom
    private var scrollDir    = 0
    private var zoomFracAcc  = 0f   // accumulates sub-step vertical drag for stepped zoom

    // ── Detectors ──────────────────────────────────────────────────────────────

    private val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        // Acts only once onTouchEvent has fixed scrollDir. Returning false while undecided or in
        // crosshair mode leaves the drag unused. dx and dy are the detector's distances since the
        // last event, so a leftward drag gives a positive dx.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (inCross) return false
            return when (scrollDir) {
                1 -> { selectedDividend = null; pan(dx);  true }
                2 -> { selectedDividend = null; zoom(dy); true }
                else -> false
            }
        }
        // Enters crosshair mode at the press point; onTouchEvent then routes later moves to
        // moveCross.
        override fun onLongPress(e: MotionEvent) { selectedDividend = null; inCross = true; moveCross(e.x) }
        // Tapping a badge toggles its popup. Tapping the same badge again, or anywhere else, hides
        // it.
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hit = divHitRects.firstOrNull { it.first.contains(e.x, e.y) }
            if (hit != null) {
                if (selectedDividend == hit.second) { selectedDividend = null }
                else { selectedDividend = hit.second; selectedDivX = hit.first.centerX() }
            } else {
                selectedDividend = null
            }
            invalidate()
            return hit != null
        }
    })
    private val sd = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // Pinching out (scaleFactor above 1) shows fewer candles: 60 / 1.25 = 48. The window keeps
        // its left edge, and clamp fixes offsetIndex if the window now runs past the end.
        override fun onScale(d: ScaleGestureDetector): Boolean {
            visibleCount = (visibleCount / d.scaleFactor).roundToInt()
                .coerceIn(8, candles.size.coerceAtLeast(8))
            clamp(); invalidate(); return true
        }
    })

    // ── Indicator computation ──────────────────────────────────────────────────

    private fun rebuildIndicators() {
        // Fills only the caches for the current indicator from candle closes and empties the rest,
        // so onDraw reads nothing stale.
        val data = candles
        if (data.isEmpty()) {
            cachedMA = emptyMap(); cachedBollMid = emptyList()
            cachedBollUpper = emptyList(); cachedBollLower = emptyList(); return
        }
        when (indicator) {
            Indicator.MA -> {
                // Each value averages the window ending at that candle. With period 5, indices
                // 0..3 are null and index 4 averages closes 0..4. The cost is size times period
                // per series.
                val closes = data.map { it.close }
                cachedMA = maPeriods.associateWith { period ->
                    closes.indices.map { i ->
                        if (i < period - 1) null else closes.subList(i - period + 1, i + 1).average()
                    }
                }
                cachedBollMid = emptyList(); cachedBollUpper = emptyList(); cachedBollLower = emptyList()
            }
            Indicator.BOLL -> {
                val closes = data.map { it.close }
                // The middle band is the bollN-candle simple moving average.
                val mid = closes.indices.map { i ->
                    if (i < bollN - 1) null else closes.subList(i - bollN + 1, i + 1).average()
                }
                cachedBollMid = mid
                // Half-width is bollK times the population standard deviation (the mean of squared
                // deviations over bollN) of the same window. A non-null mid[i] guarantees the
                // window start i - bollN + 1 is not negative. Flat closes give std 0, so all three
                // bands coincide.
                cachedBollUpper = closes.indices.map { i ->
                    mid[i]?.let { m ->
                        val std = sqrt(closes.subList(i - bollN + 1, i + 1)
                            .map { (it - m) * (it - m) }.average())
                        m + bollK * std
                    }
                }
                // The same deviation is recomputed for the lower band.
                cachedBollLower = closes.indices.map { i ->
                    mid[i]?.let { m ->
                        val std = sqrt(closes.subList(i - bollN + 1, i + 1)
                            .map { (it - m) * (it - m) }.average())
                        m - bollK * std
                    }
                }
                cachedMA = emptyMap()
            }
            Indicator.NONE -> { cachedMA = emptyMap(); cachedBollMid = emptyList()
                cachedBollUpper = emptyList(); cachedBollLower = emptyList() }
        }
    }

    // ── View control ───────────────────────────────────────────────────────────

    private fun pan(dx: Float) {
        if (candles.isEmpty()) return
        // step is the pixel width of one slot. fracOffset counts candles moved, and only whole
        // ones shift the window. Example: step 10 px and dx 25 give 2.5, so offsetIndex grows by 2
        // and 0.5 is kept. Positive dx moves toward higher indices.
        val step = (width - padL - padR) / visibleCount
        fracOffset += dx / step
        val d = fracOffset.toInt()
        if (d != 0) { offsetIndex = (offsetIndex + d).coerceIn(0, maxOf(0, candles.size - visibleCount)); fracOffset -= d; invalidate() }
    }

    // Stepped vertical zoom: every 2 dp of drag = 1 candle count change
    private fun zoom(dy: Float) {
        if (candles.isEmpty()) return
        val pxPerStep = 2f * resources.displayMetrics.density
        zoomFracAcc -= dy / pxPerStep          // drag up → positive dy → fewer candles (zoom in)
        val d = zoomFracAcc.toInt()             // with truncation toward zero
        if (d != 0) {
            // The window is resized around its middle candle. Example: density 2 gives 4 px per
            // step, and dy 10 makes the accumulator -2.5. So d = -2, visibleCount goes from 60 to
            // 58, offsetIndex becomes centre - 29 instead of centre - 30, and -0.5 is kept.
            val centerIdx = offsetIndex + visibleCount / 2
            visibleCount = (visibleCount + d).coerceIn(8, candles.size.coerceAtLeast(8))
            offsetIndex  = (centerIdx - visibleCount / 2).coerceIn(0, maxOf(0, candles.size - visibleCount))
            zoomFracAcc  -= d
            invalidate()
        }
    }

    /**
     * Keeps offsetIndex valid for the current visibleCount; call it after changing either value or
     * candles.
     */
    private fun clamp() { offsetIndex = offsetIndex.coerceIn(0, maxOf(0, candles.size - visibleCount)) }

    private fun moveCross(x: Float) {
        if (candles.isEmpty()) return
        crossX = x
        val step = (width - padL - padR) / visibleCount
        // Inverse of the slot formula. toInt truncates toward zero, so x slightly left of padL
        // still maps to the first slot. The result is coerced into the candle list even when it
        // lies outside the window.
        val idx = ((x - padL) / step).toInt() + offsetIndex
        crossIdx = idx.coerceIn(0, candles.size - 1)
        onCrosshairDate?.invoke(candles.getOrNull(crossIdx)?.date)
        val prevClose = if (crossIdx > 0) candles.getOrNull(crossIdx - 1)?.close else null
        onCrosshairCandle?.invoke(candles.getOrNull(crossIdx), prevClose)
        invalidate()
    }

    /**
     * Shows up to the newest 60 candles and drops crosshair state. 200 candles give visibleCount
     * 60 and offsetIndex 140; 25 give 25 and 0. With fewer than 8 candles visibleCount equals the
     * count here, while zoom and pinch raise it to 8.
     */
    private fun resetView() {
        visibleCount = minOf(60, candles.size.coerceAtLeast(1))
        offsetIndex = maxOf(0, candles.size - visibleCount)
        fracOffset = 0f; crossX = -1f; crossIdx = -1; inCross = false
    }

    // ── Touch ──────────────────────────────────────────────────────────────────

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The scale detector sees each event before the gesture detector, both get every event,
        // and returning true keeps the whole gesture coming to this view.
        sd.onTouchEvent(e); gd.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // New gesture: the axis is undecided and any zoom remainder is dropped. The parent
                // is asked not to intercept, so a scrolling container does not take the drag.
                downX = e.x; downY = e.y; scrollDir = 0; zoomFracAcc = 0f
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releasing ends crosshair mode and sends nulls to the listeners so any readout
                // can clear.
                scrollDir = 0; zoomFracAcc = 0f
                parent?.requestDisallowInterceptTouchEvent(false)
                if (inCross) {
                    inCross = false; crossX = -1f; crossIdx = -1
                    onCrosshairDate?.invoke(null); onCrosshairCandle?.invoke(null, null)
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (inCross) {
                    moveCross(e.x)
                    parent?.requestDisallowInterceptTouchEvent(true)
                } else {
                    // Determine dominant axis at first significant movement
                    if (scrollDir == 0) {
                        // The axis is chosen once per gesture, at the first move past 8 dp from
                        // the down point; ties go to horizontal. Example: at density 2 the
                        // threshold is 16 px, and a move of 20 px across and 12 px down picks pan.
                        val dx = Math.abs(e.x - downX)
                        val dy = Math.abs(e.y - downY)
                        val threshold = 8f * resources.displayMetrics.density
                        if (dx > threshold || dy > threshold) {
                            scrollDir = if (dx >= dy) 1 else 2
                        }
                    }
                    if (scrollDir != 0) parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return true
    }

    // ── Draw ───────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = candles
        if (data.isEmpty()) return
        canvas.drawColor(cBg)

        val cW   = width  - padL - padR
        val cH   = height - padT - padB
        // end is capped by the list size, so the window can hold fewer than visibleCount candles.
        // step still divides by visibleCount, which leaves empty slots on the right.
        val end  = minOf(offsetIndex + visibleCount, data.size)
        val vis  = data.subList(offsetIndex, end)
        val step = cW / visibleCount
        // The body is 60% of a slot wide but never under 3 px.
        val bw   = maxOf(3f, step * 0.6f)

        // Y range
        var lo = vis.minOf { it.low };  var hi = vis.maxOf { it.high }
        // The range also covers the cost basis and the in-view indicator values, so none of them
        // is drawn outside the plot.
        costBasis?.let { cb -> lo = minOf(lo, cb); hi = maxOf(hi, cb) }
        if (indicator == Indicator.MA)
            for (vals in cachedMA.values) for (i in offsetIndex until end) vals.getOrNull(i)?.let { lo = minOf(lo, it); hi = maxOf(hi, it) }
        if (indicator == Indicator.BOLL) {
            for (i in offsetIndex until end) {
                cachedBollUpper.getOrNull(i)?.let { hi = maxOf(hi, it) }
                cachedBollLower.getOrNull(i)?.let { lo = minOf(lo, it) }
            }
        }
        // Adds an 8% margin on each side: lows 90 and highs 110 give 88.4 to 111.6. rng falls back
        // to 1 when the window is one flat price, so priceToY never divides by zero.
        val pad = (hi - lo) * 0.08; lo -= pad; hi += pad
        val rng = if (hi > lo) hi - lo else 1.0

        // Maps lo to the plot bottom (padT + cH) and hi to its top (padT).
        fun priceToY(p: Double) = (padT + cH - (p - lo) / rng * cH).toFloat()

        // Grid + labels
        pText.textAlign = Paint.Align.RIGHT; pText.textSize = 21f; pText.isFakeBoldText = false; pText.color = cLabel
        // Five grid lines at lo, each quarter of rng, and hi, each labelled with its price in the
        // right margin.
        for (i in 0..4) {
            val p = lo + i * rng / 4; val y = priceToY(p)
            canvas.drawLine(padL, y, width - padR + 6f, y, pGrid)
            canvas.drawText("$%.2f".format(p), width - 4f, y + 8, pText)
        }

        // Date labels
        pText.textAlign = Paint.Align.CENTER; pText.textSize = 20f
        // Labels every n-th visible candle, with n = size / 5 (at least 1), using the date's last
        // five characters. 60 candles label indices 0, 12, 24, 36 and 48.
        val every = maxOf(1, vis.size / 5)
        vis.forEachIndexed { i, c -> if (i % every == 0) canvas.drawText(c.date.takeLast(5), padL + (i + .5f) * step, height - 5f, pText) }

        // Cost basis
        costBasis?.let { cb ->
            val y = priceToY(cb)
            canvas.drawLine(padL, y, width - padR + 6f, y, pCostLine)
            pText.color = cCost; pText.textAlign = Paint.Align.RIGHT; pText.textSize = 21f
            canvas.drawText("$%.1f".format(cb), width - 4f, y - 5, pText)
        }

        // Bollinger fill
        if (indicator == Indicator.BOLL) {
            // The fill polygon runs along the upper band left to right, then back along the lower
            // band right to left, and is closed. Null entries are skipped, and nothing is filled
            // if no upper value is in view.
            bollFillPath.rewind(); var first = true
            for (i in offsetIndex until end) {
                val uv = cachedBollUpper.getOrNull(i) ?: continue
                val x = padL + (i - offsetIndex + .5f) * step
                if (first) { bollFillPath.moveTo(x, priceToY(uv)); first = false }
                else bollFillPath.lineTo(x, priceToY(uv))
            }
            for (i in (offsetIndex until end).reversed()) {
                val lv = cachedBollLower.getOrNull(i) ?: continue
                bollFillPath.lineTo(padL + (i - offsetIndex + .5f) * step, priceToY(lv))
            }
            if (!first) { bollFillPath.close(); pFill.color = bollFillColor; canvas.drawPath(bollFillPath, pFill) }
            // The band lines are drawn after the fill, so they sit on top of it.
            drawLine(canvas, cachedBollUpper, offsetIndex, end, step, ::priceToY, bollUpperColor)
            drawLine(canvas, cachedBollMid,   offsetIndex, end, step, ::priceToY, bollMidColor)
            drawLine(canvas, cachedBollLower, offsetIndex, end, step, ::priceToY, bollLowerColor)
        }

        // MA
        if (indicator == Indicator.MA)
            cachedMA.entries.forEachIndexed { idx, (_, vals) -> drawLine(canvas, vals, offsetIndex, end, step, ::priceToY, maColors[idx]) }

        // K-lines
        val byDate = trades.groupBy { it.date }
        vis.forEachIndexed { i, c ->
            val cx  = (i + .5f) * step + padL
            // A close equal to the open counts as rising.
            val col = if (c.close >= c.open) cUp else cDown
            pWick.color = col
            canvas.drawLine(cx, priceToY(c.high), cx, priceToY(c.low), pWick)
            val top = priceToY(maxOf(c.open, c.close))
            // The body is at least 2 px tall, so a candle with open equal to close still shows.
            val bh  = maxOf(2f, priceToY(minOf(c.open, c.close)) - top)
            val bx  = cx - bw / 2f
            pBodyFill.color = if (c.close >= c.open) cUp else cDown
            canvas.drawRect(bx, top, bx + bw, top + bh, pBodyFill)

            // Trade tags
            byDate[c.date]?.forEach { tr ->
                val isBuy = tr.side == "BUY"
                // Any side other than BUY is drawn as a sell.
                val bc = if (isBuy) cBuy else cSell
                val py = priceToY(tr.price)
                // Buy badges sit 32 px below the lower of the trade price and the candle low.
                // Sells sit 32 px above the higher of the price and the high, so badges clear the
                // candle. The dashed stem runs from the trade price to 14 px short of the badge
                // centre, which is the 28 px badge's edge.
                val my = if (isBuy) maxOf(py, priceToY(c.low)) + 32f else minOf(py, priceToY(c.high)) - 32f
                val lineEnd = if (isBuy) my - 14f else my + 14f
                pTrade.color = bc; pTrade.pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)
                // The dash effect is cleared after the stem because pTrade is reused for other
                // lines.
                canvas.drawLine(cx, py, cx, lineEnd, pTrade); pTrade.pathEffect = null
                val bsz = 28f; val br = 6f
                pBadgeFill.color = bc; rectF.set(cx - bsz/2, my - bsz/2, cx + bsz/2, my + bsz/2)
                canvas.drawRoundRect(rectF, br, br, pBadgeFill)
                canvas.drawText(if (isBuy) "B" else "S", cx, my + 8f, pBadgeTxt)
            }
        }

        // High/Low annotations
        if (vis.size >= 2) {
            // Indices are positions in the visible window, which is what annotateHL's slot formula
            // expects.
            val hiIdx = vis.indices.maxByOrNull { vis[it].high } ?: 0
            val loIdx = vis.indices.minByOrNull { vis[it].low  } ?: 0
            annotateHL(step, cW, canvas, cH, lo, rng, vis[hiIdx].high, hiIdx)
            annotateHL(step, cW, canvas, cH, lo, rng, vis[loIdx].low,  loIdx)
        }

        // ── Dividend markers on bottom axis ───────────────────────────────────
        divHitRects.clear()
        if (dividends.isNotEmpty()) {
            // Dividends match a candle when exDate equals the candle date. If two share a date,
            // the later one in the list wins.
            val divByDate = dividends.associateBy { it.exDate }
            val badgeR  = 15f
            val badgeCY = height - padB / 2f
            vis.forEachIndexed { i, c ->
                val div = divByDate[c.date] ?: return@forEachIndexed
                val cx = padL + (i + .5f) * step
                // Keeps the popup anchored to its badge as the window moves.
                if (div == selectedDividend) selectedDivX = cx
                pDivBadge.color = cDivRed
                canvas.drawCircle(cx, badgeCY, badgeR, pDivBadge)
                canvas.drawText("红", cx, badgeCY + 6f, pDivTxt)
                // The hit area is the badge's bounding box grown by 4 px on each side.
                divHitRects.add(Pair(RectF(cx - badgeR - 4f, badgeCY - badgeR - 4f,
                                           cx + badgeR + 4f, badgeCY + badgeR + 4f), div))
            }
        }

        // ── Selected dividend popup ────────────────────────────────────────────
        selectedDividend?.let { div ->
            val line1 = "分红  ${div.exDate}"
            // Formats to four decimals, then trims trailing zeros and a bare point: 0.2500 becomes
            // 0.25 and 1.0000 becomes 1. Locale.US keeps the separator a dot, so the trim works in
            // any locale.
            val line2 = "每股派息  ${String.format(java.util.Locale.US, "%.4f", div.cashAmount).trimEnd('0').trimEnd('.')}USD"
            val popW  = maxOf(pDivTitle.measureText(line1), pDivSub.measureText(line2)) + 48f
            val popH  = 76f
            val badgeR = 15f; val badgeCY = height - padB / 2f
            // Where the popup is wider than the plot it stays at the plot's left edge.
            val popCX = selectedDivX.coerceAtMost(width - padR - popW / 2f).coerceAtLeast(padL + popW / 2f)
            // The popup bottom sits 8 px above the badge circle; badgeR and badgeCY repeat the
            // marker values.
            val popBot = badgeCY - badgeR - 8f; val popTop = popBot - popH
            rectF.set(popCX - popW / 2f, popTop, popCX + popW / 2f, popBot)
            canvas.drawRoundRect(rectF, 12f, 12f, pDivPopBg)
            canvas.drawText(line1, popCX, popTop + 28f, pDivTitle)
            canvas.drawText(line2, popCX, popTop + 58f, pDivSub)
        }

        // ── Crosshair ──────────────────────────────────────────────────────────
        if (inCross && crossIdx in data.indices && crossIdx - offsetIndex in vis.indices) {
            val ci = crossIdx - offsetIndex; val c = vis[ci]
            // The horizontal line marks the candle's close, not the finger's y.
            val cx = padL + (ci + .5f) * step; val cy = priceToY(c.close)
            canvas.drawLine(cx, padT, cx, height - padB, pCrossV)
            canvas.drawLine(padL, cy, width - padR + 6f, cy, pCrossH)

            // Date label
            pText.textAlign = Paint.Align.CENTER; pText.textSize = 20f
            pText.color = ThemeColors.get(context, R.color.tiger_text_primary)
            val ds = c.date
            val dw = pText.measureText(ds) + 16f; val dh = 24f
            // The date box is centred on the crosshair but clamped to stay within the plot's
            // width.
            val dlx = cx.coerceIn(padL + dw / 2, width - padR - dw / 2)
            val dly = height - padB + 2f
            canvas.drawRoundRect(dlx - dw/2, dly, dlx + dw/2, dly + dh, 4f, 4f, pTTBg)
            canvas.drawText(ds, dlx, dly + 17f, pText)

            // Indicator tooltip
            if (indicator != Indicator.NONE) {
                var tty = padT + 12f; pText.textAlign = Paint.Align.LEFT; pText.textSize = 20f
                // Tooltips go right of the crosshair when 180 px fit before the right margin;
                // otherwise they start 190 px to its left.
                val ttx = if (cx + 180 < width - padR) cx + 10 else cx - 190f
                if (indicator == Indicator.MA) {
                    cachedMA.entries.forEachIndexed { idx, (period, vals) ->
                        vals.getOrNull(crossIdx)?.let { v ->
                            val label = "MA$period: %.2f".format(v)
                            pText.color = maColors[idx]
                            // Each MA row gets its own background box sized to its label. Rows
                            // step down 22 px, and missing values are skipped.
                            canvas.drawRoundRect(ttx-6, tty-20, ttx+pText.measureText(label)+6, tty+6, 4f, 4f, pTTBg)
                            canvas.drawText(label, ttx, tty, pText); tty += 22f
                        }
                    }
                }
                if (indicator == Indicator.BOLL) {
                    val uv = cachedBollUpper.getOrNull(crossIdx); val mv = cachedBollMid.getOrNull(crossIdx); val lv = cachedBollLower.getOrNull(crossIdx)
                    if (uv != null && mv != null && lv != null) {
                        pText.color = bollUpperColor
                        val ul = "上:%.2f".format(uv); val ml = "中:%.2f".format(mv); val ll = "下:%.2f".format(lv)
                        // One box is sized to the three labels joined by two spaces. Each label is
                        // then drawn in its band colour, with x advancing by its width plus the
                        // two spaces, so the pieces line up with the measured total.
                        val tw = pText.measureText("$ul  $ml  $ll") + 16
                        canvas.drawRoundRect(ttx-6, tty-20, ttx+tw, tty+6, 4f, 4f, pTTBg)
                        var tx = ttx
                        pText.color = bollUpperColor;  canvas.drawText(ul, tx, tty, pText); tx += pText.measureText("$ul  ")
                        pText.color = bollMidColor;    canvas.drawText(ml, tx, tty, pText); tx += pText.measureText("$ml  ")
                        pText.color = bollLowerColor;  canvas.drawText(ll, tx, tty, pText)
                    }
                }
            }

            // Trade lines + labels
            byDate[c.date]?.forEach { tr ->
                val ty = priceToY(tr.price); val tc = if (tr.side == "BUY") cBuy else cSell
                // Draws a full-width dashed line at each trade price for the crosshair day, then
                // restores the stroke width and dash for the tag stems.
                pTrade.color = tc; pTrade.strokeWidth = 1.8f; pTrade.pathEffect = DashPathEffect(floatArrayOf(7f, 4f), 0f)
                canvas.drawLine(padL, ty, width - padR + 6f, ty, pTrade); pTrade.pathEffect = null; pTrade.strokeWidth = 1.2f
                pText.color = tc; pText.textAlign = Paint.Align.LEFT; pText.textSize = 27f
                canvas.drawText("${if (tr.side == "BUY") "买入" else "卖出"} ${String.format("%.0f", tr.shares)}股 @$${String.format("%.2f", tr.price)}", padL + 4, ty - 14, pText)
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun priceToY(cH: Float, lo: Double, rng: Double, p: Double) =
        (padT + cH - (p - lo) / rng * cH).toFloat()

    /**
     * Labels a price with a short leader line and a box. Candles right of the plot's middle get
     * the box on their left, and the others on their right. The leader is step long within 10..30
     * px, and its end is clamped so the box stays inside the plot. pText's bold flag is restored
     * before returning.
     */
    private fun annotateHL(step: Float, cW: Float, canvas: Canvas, cH: Float, lo: Double, rng: Double, price: Double, vi: Int) {
        val cx = padL + (vi + .5f) * step; val y = priceToY(cH, lo, rng, price)
        val label = "%.2f".format(price); pText.textSize = 21f; pText.isFakeBoldText = true
        pText.textAlign = Paint.Align.LEFT
        val boxW = pText.measureText(label) + 14f; val boxH = 26f
        val seg  = step.coerceIn(10f, 30f); val left = cx > padL + cW * .5f
        val ex   = if (left) (cx - seg).coerceAtLeast(padL + boxW + 2f) else (cx + seg).coerceAtMost(width - padR - boxW - 2f)
        val bx   = if (left) ex - boxW else ex
        canvas.drawLine(cx, y, ex, y, pHLLine)
        rectF.set(bx, y - boxH / 2, bx + boxW, y + boxH / 2)
        canvas.drawRoundRect(rectF, 5f, 5f, pTTBg)
        pText.color = ThemeColors.get(context, R.color.tiger_text_primary)
        canvas.drawText(label, bx + 7f, y + 8f, pText); pText.isFakeBoldText = false
    }

    /**
     * Joins consecutive non-null values from startIdx to endIdx. A null breaks the line, and the
     * next value starts a new segment with moveTo. x positions are relative to startIdx, matching
     * the candle slots.
     */
    private fun drawLine(canvas: Canvas, values: List<Double?>, startIdx: Int, endIdx: Int, step: Float, toY: (Double) -> Float, color: Int) {
        indicatorPath.rewind(); pLine.color = color; var started = false
        for (i in startIdx until endIdx) {
            val v = values.getOrNull(i) ?: run { started = false; continue }
            val x = padL + (i - startIdx + .5f) * step; val y = toY(v)
            if (!started) { indicatorPath.moveTo(x, y); started = true } else indicatorPath.lineTo(x, y)
        }
        canvas.drawPath(indicatorPath, pLine)
    }
}
