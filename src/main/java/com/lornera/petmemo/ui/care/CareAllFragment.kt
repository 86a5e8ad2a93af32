/*
 * A care-task tab page that lists tasks from CareTaskStore under a chosen filter and lets the user
 * add, edit and delete them. Views are bound in onViewCreated, where the filter chip row and the
 * repeat spinner are also filled. A filter chip tap, a successful add, the edit sheet's callback,
 * a confirmed delete and onResume each end in refreshList, which reloads the adapter from the
 * store. The filter and the picked due date live only in fields of the fragment, so they persist
 * while the fragment instance does.
 */
package com.lornera.petmemo.ui.care

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.data.CareTaskListFilter
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.CareTaskStore
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CareAllFragment : CareTabPageFragment() {

    private lateinit var chipRow: LinearLayout
    private lateinit var titleInput: EditText
    private lateinit var dueButton: TextView
    private lateinit var repeatSpinner: Spinner
    private lateinit var list: RecyclerView

    private var filter = CareTaskListFilter.ALL
    /**
     * Holds the due date in epoch millis. The date picker replaces it with local midnight of the
     * chosen day. It is not reset after an add, so the next task reuses the same date.
     */
    private var pickedDueAt: Long = CareTaskStore.startOfDay(System.currentTimeMillis())

    /**
     * submitTask indexes this array by spinner position, so the spinner adapter must be built from
     * this same array in this order.
     */
    private val repeats = CareRepeat.values()

    /**
     * Built once per fragment instance and reattached to each new RecyclerView. The completion
     * button is hidden on this page. The edit sheet's callback reloads the list.
     */
    private val listAdapter = CareTaskAdapter(
        showCompleteButton = false,
        onEdit = { task ->
            CareTaskEditSheet.show(parentFragmentManager, task.id) { refreshList() }
        },
        onDelete = { task -> confirmDelete(task.id) },
    )

    override fun backgroundRes(): Int = R.drawable.img_bg_knowledge

    override fun promoRes(): Int = R.drawable.img_tab_promo_knowledge

    override fun promoTitleRes(): Int = R.string.tab_promo_all_title

    override fun promoSubtitleRes(): Int = R.string.tab_promo_all_subtitle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_care_all, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)

        chipRow = view.findViewById(R.id.ll_filter_chips)
        titleInput = view.findViewById(R.id.et_task_title)
        dueButton = view.findViewById(R.id.btn_pick_due)
        repeatSpinner = view.findViewById(R.id.sp_repeat)
        list = view.findViewById(R.id.rv_all_tasks)

        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = listAdapter

        repeatSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            repeats.map { CareTaskStore.repeatLabel(it) },
        )

        setupChips()
        updateDueLabel()

        dueButton.setOnClickListener { openDatePicker() }
        view.findViewById<View>(R.id.btn_add_task).setOnClickListener { submitTask() }
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    private fun setupChips() {
        // Clearing first keeps repeated calls from stacking duplicate chips.
        chipRow.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        listOf(
            CareTaskListFilter.ALL to getString(R.string.care_filter_all),
            CareTaskListFilter.SOON to getString(R.string.care_filter_soon),
            CareTaskListFilter.OVERDUE to getString(R.string.care_filter_overdue),
            CareTaskListFilter.REPEAT_ONLY to getString(R.string.care_filter_repeat),
        ).forEach { (f, label) ->
            val chip = inflater.inflate(R.layout.item_category_chip, chipRow, false) as TextView
            chip.text = label
            // The initial highlight follows the current filter field, so a chosen filter such as
            // OVERDUE stays highlighted when the view is rebuilt.
            chip.isSelected = f == filter
            chip.setOnClickListener {
                filter = f
                // Identity comparison marks only the tapped chip as selected and deselects every
                // other chip.
                for (i in 0 until chipRow.childCount) {
                    chipRow.getChildAt(i).isSelected = chipRow.getChildAt(i) === chip
                }
                refreshList()
            }
            chipRow.addView(chip)
        }
    }

    private fun openDatePicker() {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = pickedDueAt
        DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                cal.set(year, month, dayOfMonth, 0, 0, 0)
                cal.set(Calendar.MILLISECOND, 0)
                pickedDueAt = cal.timeInMillis
                updateDueLabel()
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun updateDueLabel() {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = pickedDueAt
        val dateStr = String.format(
            Locale.getDefault(),
            "%d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
        )
        dueButton.text = getString(R.string.care_due_pick, dateStr)
    }

    private fun submitTask() {
        val title = titleInput.text?.toString().orEmpty()
        // The spinner position maps to a CareRepeat value only because both follow the order of
        // repeats.
        val repeat = repeats[repeatSpinner.selectedItemPosition]
        val task = CareTaskStore.addTask(title, pickedDueAt, repeat)
        // A null result is reported as an empty-title case. The title, repeat and date are left as
        // they were, so the user can correct the input and retry.
        if (task == null) {
            Toast.makeText(requireContext(), R.string.care_add_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the title is cleared. The repeat choice and due date carry over to the next task.
        titleInput.setText(null)
        Toast.makeText(requireContext(), R.string.care_add_done, Toast.LENGTH_SHORT).show()
        refreshList()
    }

    /**
     * Replaces the adapter contents with the store's current tasks for the active filter. It is
     * public so code outside this class can request a reload.
     */
    fun refreshList() {
        listAdapter.submit(CareTaskStore.getFilteredTasks(filter))
    }

    /**
     * The store is changed only inside onConfirm, so dismissing the dialog leaves the task in
     * place.
     */
    private fun confirmDelete(taskId: String) {
        AjConfirmDialog.show(
            context = requireContext(),
            title = getString(R.string.care_delete_confirm_title),
            message = getString(R.string.care_delete_confirm_message),
            confirmText = getString(R.string.common_confirm),
            destructive = true,
            onConfirm = {
                CareTaskStore.deleteTask(taskId)
                refreshList()
            },
        )
    }
}
