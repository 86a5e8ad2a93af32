/*
 * Shows a month grid of days next to the task list for one selected day, both read from
 * CareTaskStore. The fragment keeps two separate pieces of state: `calendar` decides which month
 * the grid shows, and `selectedDayMillis` decides which day's tasks are listed. A tap on a grid
 * day updates the selection and redraws both views. Completing, editing or deleting a task writes
 * to the store and then redraws both views, so the task dots and the list stay in step with the
 * store.
 */
package com.lornera.petmemo.ui.care

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.CareTaskStore
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CareCalendarFragment : CareTabPageFragment() {

    /**
     * Only its year and month are read. The month arrows move it, and the selected day is never
     * derived from it.
     */
    private val calendar = Calendar.getInstance(TimeZone.getDefault())
    /**
     * Starts on today, passed through CareTaskStore.startOfDay. The grid's highlight and the day
     * list both read it.
     */
    private var selectedDayMillis = CareTaskStore.startOfDay(System.currentTimeMillis())

    private lateinit var monthLabel: TextView
    private lateinit var dayTitle: TextView
    private lateinit var dayEmpty: TextView
    private lateinit var grid: RecyclerView
    private lateinit var dayList: RecyclerView

    /**
     * The month is redrawn as well as the list because the adapter builds the highlighted cell
     * from the selected millis passed to setMonth.
     */
    private val monthAdapter = CareCalendarMonthAdapter { selected ->
        selectedDayMillis = selected
        renderMonth()
        renderDayTasks()
    }

    /**
     * Each action changes the store, so both the month's task dots and the day list are redrawn
     * afterwards.
     */
    private val dayAdapter = CareTaskAdapter(
        showCompleteButton = true,
        onComplete = { task ->
            CareTaskStore.completeTask(task.id)
            Toast.makeText(requireContext(), R.string.care_done_toast, Toast.LENGTH_SHORT).show()
            renderMonth()
            renderDayTasks()
        },
        onEdit = { task ->
            CareTaskEditSheet.show(parentFragmentManager, task.id) {
                // Runs as the sheet's callback, so the redraw comes after the edit rather than
                // when the sheet opens.
                renderMonth()
                renderDayTasks()
            }
        },
        onDelete = { task ->
            confirmDelete(task.id)
        }
    )

    override fun backgroundRes(): Int = R.drawable.img_bg_records

    override fun promoRes(): Int = R.drawable.img_tab_promo_records

    override fun promoTitleRes(): Int = R.string.tab_promo_calendar_title

    override fun promoSubtitleRes(): Int = R.string.tab_promo_calendar_subtitle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_care_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)
        monthLabel = view.findViewById(R.id.tv_month_label)
        dayTitle = view.findViewById(R.id.tv_day_title)
        dayEmpty = view.findViewById(R.id.tv_day_empty)
        grid = view.findViewById(R.id.rv_calendar_grid)
        dayList = view.findViewById(R.id.rv_day_tasks)

        // Seven columns, one per weekday, so the Monday-first blank cells from the adapter line up
        // each row under its weekday.
        grid.layoutManager = GridLayoutManager(requireContext(), 7)
        grid.adapter = monthAdapter

        dayList.layoutManager = LinearLayoutManager(requireContext())
        dayList.adapter = dayAdapter

        // The arrows change only the displayed month. The selected day and its list stay the same,
        // so the selection can lie in a month that is not shown.
        view.findViewById<View>(R.id.btn_month_prev).setOnClickListener {
            calendar.add(Calendar.MONTH, -1)
            renderMonth()
        }
        view.findViewById<View>(R.id.btn_month_next).setOnClickListener {
            calendar.add(Calendar.MONTH, 1)
            renderMonth()
        }
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the store on every resume, so the page shows the store's current state when
        // it returns to view.
        renderMonth()
        renderDayTasks()
    }

    fun renderMonth() {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        // Calendar.MONTH is zero-based, so the label adds one: MONTH 0 is shown as month 1.
        monthLabel.text = String.format(
            Locale.getDefault(),
            "%d年%d月",
            year,
            month + 1
        )
        // The returned set is tested against day-of-month numbers in the adapter.
        val taskDays = CareTaskStore.daysWithTasksInMonth(year, month)
        monthAdapter.setMonth(year, month, taskDays, selectedDayMillis)
    }

    fun renderDayTasks() {
        // Uses its own Calendar so the month-navigation `calendar` is left untouched.
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = selectedDayMillis
        dayTitle.text = getString(
            R.string.care_day_title,
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        val list = CareTaskStore.getTasksOnDay(selectedDayMillis)
        dayAdapter.submit(list)
        // The empty message and the list are shown in turn, never both: an empty result hides the
        // list.
        dayEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        dayList.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun confirmDelete(taskId: String) {
        AjConfirmDialog.show(
            context = requireContext(),
            title = getString(R.string.care_delete_confirm_title),
            message = getString(R.string.care_delete_confirm_message),
            confirmText = getString(R.string.common_confirm),
            destructive = true,
            onConfirm = {
                CareTaskStore.deleteTask(taskId)
                renderMonth()
                renderDayTasks()
            }
        )
    }
}
