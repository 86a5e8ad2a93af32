package com.lornera.petmemo.ui.care

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.util.CareTaskStore

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Edits an existing task, looked up by the id in its arguments, or creates a new task when the id
 * is empty. If the task no longer exists, the sheet closes without showing anything.
 */
class CareTaskEditSheet : BottomSheetDialogFragment() {

    /**
     * This is held only in memory and not in arguments, so a recreated sheet still saves but does
     * not call back.
     */
    private var onSaved: (() -> Unit)? = null
    private var taskId: String = ""
    private var pickedDueAt: Long = CareTaskStore.startOfDay(System.currentTimeMillis())
    private val repeats = CareRepeat.values()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument becomes an empty id.
        taskId = requireArguments().getString(ARG_TASK_ID).orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_care_task_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val task = CareTaskStore.getTask(taskId)
        if (task == null && taskId.isNotEmpty()) {
            // The state-loss variant is used because this can run after the host's state is saved.
            dismissAllowingStateLoss()
            return
        }
        val titleInput = view.findViewById<EditText>(R.id.et_task_title)
        val noteInput = view.findViewById<EditText>(R.id.et_task_note)
        val dueButton = view.findViewById<TextView>(R.id.btn_pick_due)
        val repeatSpinner = view.findViewById<Spinner>(R.id.sp_repeat)

        repeatSpinner.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            repeats.map { CareTaskStore.repeatLabel(it) }
        )

        titleInput.setText(task?.title)
        noteInput.setText(task?.note)
        pickedDueAt = task?.dueAt ?: pickedDueAt
        // The spinner entries are built from repeats in the same order, so an index maps straight
        // to a value; a value that is not found (or a new task) falls back to the first entry.
        repeatSpinner.setSelection(repeats.indexOf(task?.repeat).coerceAtLeast(0))
        updateDueLabel(dueButton)

        dueButton.setOnClickListener {
            val cal = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = pickedDueAt }
            DatePickerDialog(
                requireContext(),
                { _, year, month, dayOfMonth ->
                    // The due time is stored as the start of the picked day
                    cal.set(year, month, dayOfMonth, 0, 0, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    pickedDueAt = cal.timeInMillis
                    updateDueLabel(dueButton)
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        view.findViewById<View>(R.id.btn_save_task).setOnClickListener {
            // A title of only spaces trims to empty and is rejected.
            val title = titleInput.text?.toString()?.trim().orEmpty()
            if (title.isEmpty()) {
                Toast.makeText(requireContext(), R.string.care_add_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val note = noteInput.text?.toString()?.trim().orEmpty()
            val repeat = repeats[repeatSpinner.selectedItemPosition]
            if (task == null) {
                CareTaskStore.addTask(title, pickedDueAt, repeat, note)
            } else {
                // copy keeps the id and every field not listed here, so updateTask replaces the
                // same task.
                CareTaskStore.updateTask(task.copy(title = title, note = note, dueAt = pickedDueAt, repeat = repeat))
            }
            onSaved?.invoke()
            dismiss()
        }
    }

    private fun updateDueLabel(button: TextView) {
        val cal = Calendar.getInstance(TimeZone.getDefault()).apply { timeInMillis = pickedDueAt }
        // Calendar.MONTH is zero-based, so MONTH 0 with day 7 formats as year-01-07.
        val date = String.format(
            Locale.getDefault(),
            "%d-%02d-%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        button.text = getString(R.string.care_due_pick, date)
    }

    companion object {
        private const val ARG_TASK_ID = "task_id"

        fun show(fragmentManager: FragmentManager, taskId: String, onSaved: () -> Unit) {
            // The fixed tag keeps a second tap from stacking another sheet while one is open;
            // showNow adds the sheet at once, so even a quick second tap finds it.
            if (fragmentManager.findFragmentByTag("CareTaskEditSheet") != null) return
            CareTaskEditSheet().apply {
                val bundle = Bundle().apply { putString(ARG_TASK_ID, taskId) }
                arguments = bundle
                this.onSaved = onSaved
            }.showNow(fragmentManager, "CareTaskEditSheet")
        }
    }
}
