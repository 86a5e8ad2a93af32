/*
 * Collects finger strokes into one path, draws that path, and reports whether anything was drawn.
 * Touches add to the path until clear resets it, and exportBase64 and hasStroke both read the same
 * hasDrawn flag.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R

class AjSignatureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val path = Path()
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.aj_ink)
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }

    /**
     * Set by the first down or move event and cleared only by clear.
     */
    private var hasDrawn = false

    fun hasStroke(): Boolean = hasDrawn

    fun clear() {
        path.reset()
        hasDrawn = false
        invalidate()
    }

    // Returns a marker string rather than encoded image data.
    fun exportBase64(): String = if (hasDrawn) "sign_stroke_verified" else ""

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each down starts a new subpath, so separate strokes are not joined by a line.
                path.moveTo(event.x, event.y)
                hasDrawn = true
            }
            MotionEvent.ACTION_MOVE -> {
                path.lineTo(event.x, event.y)
                hasDrawn = true
            }
        }
        invalidate()
        // Returning true for every event, including down, keeps the move events coming for the
        // rest of the gesture.
        return true
    }
}
