/*
 * Draws a full grid-colored circle as a track, with an arc over it that shows a 0..1 progress
 * value. setProgress clamps the value and asks for a redraw, and onDraw sweeps the arc clockwise
 * from the top.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

class AjRingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 10f
        }

    private var progress = 0f

    fun setProgress(value: Float) {
        // Clamping keeps the sweep within one turn: 1.5 becomes 1, a full circle.
        progress = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The 8px margin keeps the 10px stroke, which spreads 5px past the radius, inside the view
        // bounds.
        val radius = (width.coerceAtMost(height) / 2f) - 8f
        val cx = width / 2f
        val cy = height / 2f

        // One paint serves both shapes, so its color is set again before each draw.
        paint.color = ContextCompat.getColor(context, R.color.aj_chart_grid)
        canvas.drawCircle(cx, cy, radius, paint)

        paint.color = ContextCompat.getColor(context, R.color.aj_adherence_target)
        canvas.drawArc(
            cx - radius,
            cy - radius,
            cx + radius,
            cy + radius,
            -90f,
            progress * 360f,
            false,
            paint,
        )
    }
}
