/*
 * Turns one month into a flat list of grid cells for a 7-column RecyclerView. Null entries pad the
 * start so that day 1 falls under its weekday in a Monday-first week. setMonth replaces the month,
 * the task days and the selection all at once and rebuilds every cell. Each holder then draws a
 * number, a task dot and a selection background, and reports the day's start millis back through
 * onDayClick.
 */
package com.lornera.petmemo.ui.care

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.util.CareTaskStore
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class CareCalendarMonthAdapter(
    private val onDayClick: (dayStartMillis: Long) -> Unit
) : RecyclerView.Adapter<CareCalendarMonthAdapter.Holder>() {

    /**
     * A null entry stands for a blank leading cell. A non-null entry is a real day.
     */
    private val cells = ArrayList<DayCell?>()
    /**
     * Holds day-of-month numbers (1..31) that get a task dot.
     */
    private var taskDays: Set<Int> = emptySet()
    private var selectedDayMillis: Long = 0L
    private var year = 0
    private var month = 0

    data class DayCell(
        val day: Int,
        val millis: Long,
        val hasTask: Boolean,
        val selected: Boolean
    )

    /**
     * Must be called to fill the grid. Until then, cells is empty and getItemCount is 0.
     */
    fun setMonth(
        year: Int,
        month: Int,
        taskDays: Set<Int>,
        selectedDayMillis: Long
    ) {
        this.year = year
        this.month = month
        this.taskDays = taskDays
        this.selectedDayMillis = selectedDayMillis
        cells.clear()
        cells.addAll(buildCells(year, month))
        /**
         * A full refresh is used because the whole list is rebuilt. The cell count changes with
         * month length and leading blanks.
         */
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_calendar_day, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(cells[position])
    }

    override fun getItemCount(): Int = cells.size

    private fun buildCells(year: Int, month: Int): List<DayCell?> {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        // The real month length is used: 28 to 31 days depending on month and year.
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        val firstDow = cal.get(Calendar.DAY_OF_WEEK)
        // Empty cells before day 1; the grid's weeks start on Monday.
        val leadingBlanks = when (firstDow) {
            // For example, a month starting on Sunday gets 6 blanks, so with 31 days the grid
            // holds 37 cells.
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }
        val list = ArrayList<DayCell?>()
        repeat(leadingBlanks) { list.add(null) }
        for (day in 1..daysInMonth) {
            cal.set(Calendar.DAY_OF_MONTH, day)
            // getInstance carries the current time of day, so each day is passed through
            // startOfDay. This keeps cell millis comparable with the selection.
            val dayStart = CareTaskStore.startOfDay(cal.timeInMillis)
            list.add(
                DayCell(
                    day = day,
                    millis = dayStart,
                    hasTask = day in taskDays,
                    selected = dayStart == CareTaskStore.startOfDay(selectedDayMillis)
                )
            )
        }
        return list
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val num: TextView = itemView.findViewById(R.id.tv_day_num)
        private val dot: View = itemView.findViewById(R.id.view_day_dot)

        fun bind(cell: DayCell?) {
            // Holders are reused, so a blank cell must clear the text, dot, background and click
            // handler left from an earlier day.
            if (cell == null) {
                itemView.isClickable = false
                num.text = ""
                dot.visibility = View.GONE
                num.background = null
                itemView.setOnClickListener(null)
                return
            }
            itemView.isClickable = true
            num.text = cell.day.toString()
            dot.visibility = if (cell.hasTask) View.VISIBLE else View.GONE
            // Resource 0 removes the background from cells that are not selected.
            num.setBackgroundResource(
                if (cell.selected) R.drawable.bg_calendar_day_selected else 0
            )
            // Reports the cell's start-of-day millis, which the fragment stores as its new
            // selection.
            itemView.setOnClickListener { onDayClick(cell.millis) }
        }
    }
}
