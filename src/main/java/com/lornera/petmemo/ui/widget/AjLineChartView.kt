/*
 * Draws a line chart of values on a fixed vertical range, with four grid lines, an optional dashed
 * target line, dots and two optional axis labels. setData or setDataWithRange stores the data and
 * range and calls invalidate, and onDraw maps each value to the screen from that state. Points are
 * spaced evenly across the width by index, and the first value of each pair is never read. A tap
 * picks a point, enlarges its dot and reports its index through onPointSelected.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

class AjLineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val gridPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.aj_chart_grid)
            strokeWidth = 1f
        }
    private val linePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.brand_primary)
            strokeWidth = 3f
            style = Paint.Style.STROKE
        }
    private val dotFillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.brand_primary)
            style = Paint.Style.FILL
        }
    private val targetPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.aj_chart_target_line)
            strokeWidth = 2f
            pathEffect = DashPathEffect(floatArrayOf(8f, 8f), 0f)
        }

    private val labelPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.aj_ink_faint)
            textSize = 26f
        }

    /**
     * Set only through setDataWithRange; an empty list makes onDraw draw nothing and onTouchEvent
     * return false.
     */
    private var points: List<Pair<Float, Float>> = emptyList()
    private var minY: Float = 0f
    private var maxY: Float = 1f
    /**
     * Any value outside minY..maxY, such as the -1 stored for a null target, skips the dashed
     * line.
     */
    private var targetY: Float = 0.85f
    private var showDots: Boolean = true
    private var startLabel: String = ""
    private var endLabel: String = ""
    /**
     * Index of the enlarged dot, or -1 when there is no data.
     */
    private var hitIndex: Int = -1

    var onPointSelected: ((Int) -> Unit)? = null

    fun setData(data: List<Pair<Float, Float>>, target: Float = 0.85f) {
        // Fixes the range to 0..1 with no labels, so values should already be fractions.
        setDataWithRange(data, target, 0f, 1f)
    }

    fun setDataWithRange(
        data: List<Pair<Float, Float>>,
        target: Float?,
        minVal: Float,
        maxVal: Float,
        leftLabel: String = "",
        rightLabel: String = "",
    ) {
        points = data
        targetY = target ?: -1f
        minY = minVal
        // A flat or inverted range would divide by zero later, so min 5 with max 5 becomes 5..6.
        maxY = if (maxVal <= minVal) minVal + 1f else maxVal
        this.startLabel = leftLabel
        this.endLabel = rightLabel
        // A new data set always highlights its last point.
        hitIndex = if (data.isNotEmpty()) data.lastIndex else -1
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) return

        val left = paddingLeft + 12f
        val top = paddingTop + 12f
        val right = width - paddingRight - 12f
        // Reserves 34px under the plot for the labels when either one is set, or 12px otherwise.
        val bottom = height - paddingBottom - if (startLabel.isNotEmpty() || endLabel.isNotEmpty()) 34f else 12f
        val range = (maxY - minY).coerceAtLeast(0.001f)

        val rows = 5
        // Draws the inner dividers only: with rows = 5 that is four lines at 20%, 40%, 60% and 80%
        // of the height.
        for (i in 1 until rows) {
            val y = top + (bottom - top) * i / rows
            canvas.drawLine(left, y, right, y, gridPaint)
        }

        if (targetY in minY..maxY) {
            val ty = bottom - (bottom - top) * ((targetY - minY) / range)
            canvas.drawLine(left, ty, right, ty, targetPaint)
        }

        val path = Path()
        val screenPoints = ArrayList<Pair<Float, Float>>(points.size)
        points.forEachIndexed { index, (_, valueY) ->
            val pointX = if (points.size == 1) (left + right) / 2f else left + (right - left) * index / (points.size - 1)
            // Out-of-range values are pinned to the top or bottom edge, not drawn outside the
            // plot.
            val normalized = ((valueY - minY) / range).coerceIn(0f, 1f)
            val pointY = bottom - normalized * (bottom - top)
            screenPoints += pointX to pointY
            if (index == 0) path.moveTo(pointX, pointY) else path.lineTo(pointX, pointY)
        }
        // A one-point path has no segment, so only its dot is drawn.
        if (points.size > 1) {
            canvas.drawPath(path, linePaint)
        }

        if (showDots) {
            screenPoints.forEachIndexed { index, (x, y) ->
                val radius = if (index == hitIndex) 11f else 6f
                // The shared paint is recolored on every dot, so each dot sets its own color.
                dotFillPaint.color = ContextCompat.getColor(
                    context,
                    if (index == hitIndex) R.color.brand_primary_dark else R.color.brand_primary,
                )
                canvas.drawCircle(x, y, radius, dotFillPaint)
            }
        }

        if (startLabel.isNotEmpty()) {
            labelPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(startLabel, left, bottom + 28f, labelPaint)
        }
        if (endLabel.isNotEmpty()) {
            labelPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(endLabel, right, bottom + 28f, labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (points.isEmpty()) return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Map the touch x across the padded width onto a point index.
            val usable = (width - paddingLeft - paddingRight).coerceAtLeast(1)
            // The width here drops the 12px inset that onDraw uses. Each point owns an equal slice
            // of it: with 400px usable, paddingLeft 10 and 5 points, x = 250 gives fraction 0.6
            // and index 3.
            val fraction = (event.x - paddingLeft) / usable
            hitIndex = (fraction * points.size).toInt().coerceIn(0, points.size - 1)
            invalidate()
            onPointSelected?.invoke(hitIndex)
            return true
        }
        // Only ACTION_DOWN is consumed; moves and lifts go to the default handling.
        return super.onTouchEvent(event)
    }
}
