/*
 * Draws a grid of rounded squares from a map of keys to levels. setData replaces the map and
 * invalidates the view. onDraw sorts the entries by key as plain strings and places each one at
 * the next cell, seven to a row, tinting it by level.
 */
package com.lornera.petmemo.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lornera.petmemo.R

/** 热度日历：按键排序，每行 7 格，数值越大绿色越深。 */
class AjHeatCalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var data: Map<String, Int> = emptyMap()
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setData(map: Map<String, Int>) {
        data = map
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cellSize = resources.getDimensionPixelSize(R.dimen.heatmap_day_size).toFloat()
        val gap = resources.getDimensionPixelSize(R.dimen.heatmap_gap).toFloat()
        var index = 0
        // String sorting means keys such as "2" follow "10" unless they share a fixed-width
        // format.
        data.entries.sortedBy { it.key }.forEach { (_, level) ->
            val row = index / 7
            val col = index % 7
            val left = paddingLeft + col * (cellSize + gap)
            val top = paddingTop + row * (cellSize + gap)
            // Level 0 gives alpha 40, 3 gives 160, and 5 or higher is capped at 240. A level of -1
            // gives 0, which makes the cell invisible.
            val alpha = (40 + level.coerceAtMost(5) * 40).coerceAtMost(255)
            cellPaint.color = Color.argb(alpha, 0x4E, 0x90, 0x70)
            canvas.drawRoundRect(
                left,
                top,
                left + cellSize,
                top + cellSize,
                4f,
                4f,
                cellPaint,
            )
            index++
        }
    }
}
