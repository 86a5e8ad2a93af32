/*
 * Draws a ring whose arc shows days left as a share of a total. bind stores both values and
 * invalidates the view, and onDraw picks the arc colour from the days left. The ring starts at the
 * top and runs clockwise.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

/** 有效期圆环：按剩余天数占总天数的比例绘制进度弧。 */
class AjExpiryRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * May be negative, which marks the item as overdue.
     */
    private var days = 0
    private var totalDays = 90
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f
    }

    fun bind(daysLeft: Int, total: Int = 90) {
        days = daysLeft
        totalDays = total
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val pad = 12f
        // Diameter is the shorter side less 12 px padding on each side; a 100×80 view gives 56.
        val size = minOf(width, height) - pad * 2
        val cx = width / 2f
        val cy = height / 2f
        val radius = size / 2f
        track.color = ContextCompat.getColor(context, R.color.aj_chart_grid)
        // Below 0 uses the overdue colour, 0 to 13 the today colour, and 14 or more the done
        // colour.
        fill.color = when {
            days < 0 -> ContextCompat.getColor(context, R.color.aj_status_overdue)
            days < 14 -> ContextCompat.getColor(context, R.color.aj_status_today)
            else -> ContextCompat.getColor(context, R.color.aj_status_done)
        }
        canvas.drawCircle(cx, cy, radius, track)
        // 45 of 90 days gives 180°. Negative days give 0, and a total of 0 or less counts as 1.
        // Days above the total make the sweep exceed 360°, so the full circle is drawn.
        val sweep = (days.coerceAtLeast(0).toFloat() / totalDays.coerceAtLeast(1)) * 360f
        // A start of -90° is twelve o'clock; useCenter false draws only the stroke arc.
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90f, sweep, false, fill)
    }
}
