/*
 * Shows care tasks in a RecyclerView, one card per task, coloured and labelled by how many days
 * remain until the due time. The caller hands a whole list to submit, which replaces the held copy
 * and rebinds every row. Each Holder reads day counts, category, status and repeat labels from
 * CareTaskStore. Flags and optional callbacks fixed at construction decide which action buttons
 * appear, and each click passes the row's bound task back to its callback.
 */
package com.lornera.petmemo.ui.care

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareTask
import com.lornera.petmemo.ui.common.TimeFormat
import com.lornera.petmemo.util.CareTaskStore

/**
 * Complete and postpone buttons appear only when their flag is on and their callback is non-null;
 * delete and edit depend on their callback alone.
 */
class CareTaskAdapter(
    private val showCompleteButton: Boolean,
    private val showPostponeButtons: Boolean = false,
    private val onComplete: ((CareTask) -> Unit)? = null,
    private val onPostpone: ((CareTask, Int) -> Unit)? = null,
    private val onEdit: ((CareTask) -> Unit)? = null,
    private val onDelete: ((CareTask) -> Unit)? = null
) : RecyclerView.Adapter<CareTaskAdapter.Holder>() {

    /**
     * A separate copy, so later changes to the list passed to submit do not change what the
     * adapter shows.
     */
    private val items = mutableListOf<CareTask>()

    fun submit(list: List<CareTask>) {
        items.clear()
        items.addAll(list)
        // No per-item diff is computed, so every visible row is rebound even when only one task
        // changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_care_task, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Views are looked up once when the holder is created, and bind runs again each time the
     * holder is reused for another position.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card = itemView.findViewById<View>(R.id.care_task_card)
        private val tagBar = itemView.findViewById<View>(R.id.v_task_tag_bar)
        private val title = itemView.findViewById<TextView>(R.id.tv_task_title)
        private val category = itemView.findViewById<TextView>(R.id.tv_task_category)
        private val meta = itemView.findViewById<TextView>(R.id.tv_task_meta)
        private val note = itemView.findViewById<TextView>(R.id.tv_task_note)
        private val postponeRow = itemView.findViewById<View>(R.id.ll_postpone)
        private val flowStatus = itemView.findViewById<TextView>(R.id.tv_flow_status)
        private val btnPostpone3 = itemView.findViewById<TextView>(R.id.btn_postpone_3)
        private val btnPostpone7 = itemView.findViewById<TextView>(R.id.btn_postpone_7)
        private val btnDone = itemView.findViewById<TextView>(R.id.btn_task_done)
        private val btnDelete = itemView.findViewById<TextView>(R.id.btn_task_delete)

        fun bind(task: CareTask) {
            val ctx = itemView.context
            // A negative value means overdue and zero means due today; for example, -2 gives the
            // overdue bar colour, the overdue label and the urgent text colour.
            val days = CareTaskStore.daysUntilDue(task.dueAt)
            val catLabel = CareTaskStore.careCategoryOf(task)

            title.text = task.title
            category.text = catLabel

            // Overdue and due-today states take priority over category, so only tasks with days >
            // 0 get a category colour. An unknown category label falls back to brand_primary.
            val accentColor = when {
                days < 0 -> R.color.aj_status_overdue
                days == 0 -> R.color.brand_primary
                else -> when (catLabel) {
                    "体检就诊" -> R.color.aj_archive_medical
                    "免疫接种" -> R.color.aj_archive_vaccine
                    "驱虫防护" -> R.color.aj_archive_lab
                    "洗护清洁" -> R.color.aj_archive_weight
                    "日常用药" -> R.color.aj_archive_med
                    else -> R.color.brand_primary
                }
            }
            tagBar.setBackgroundColor(ContextCompat.getColor(ctx, accentColor))

            val flowLabel = when {
                days < 0 -> "已逾期"
                days == 0 -> "今日待办"
                else -> ctx.getString(R.string.aj_due_flow_pending)
            }
            flowStatus.text = flowLabel
            flowStatus.setTextColor(
                ContextCompat.getColor(ctx, if (days < 0) R.color.aj_urgent else R.color.aj_ink_soft)
            )

            meta.text = ctx.getString(
                R.string.care_task_meta_line,
                CareTaskStore.dueStatusLabel(task.dueAt),
                TimeFormat.relativeDateTime(task.dueAt),
                CareTaskStore.repeatLabel(task.repeat)
            )

            // Notes that are empty or only whitespace hide the view entirely, so it takes no
            // space.
            if (task.note.isNotBlank()) {
                note.visibility = View.VISIBLE
                note.text = task.note
            } else {
                note.visibility = View.GONE
            }

            // The action row is shown when at least one of its buttons can appear
            val actionVisible = showPostponeButtons || showCompleteButton || onDelete != null
            postponeRow.visibility = if (actionVisible) View.VISIBLE else View.GONE

            // Listeners are set again on every bind because holders are recycled and each closure
            // captures this bind's task. Buttons set to GONE cannot be tapped, even if they still
            // hold an older listener.
            if (showPostponeButtons && onPostpone != null) {
                btnPostpone3.visibility = View.VISIBLE
                btnPostpone7.visibility = View.VISIBLE
                // The postpone amounts are fixed, and 3 or 7 is passed as the Int argument to
                // onPostpone.
                btnPostpone3.setOnClickListener { onPostpone.invoke(task, 3) }
                btnPostpone7.setOnClickListener { onPostpone.invoke(task, 7) }
            } else {
                btnPostpone3.visibility = View.GONE
                btnPostpone7.visibility = View.GONE
            }

            if (showCompleteButton && onComplete != null) {
                btnDone.visibility = View.VISIBLE
                btnDone.setOnClickListener { onComplete.invoke(task) }
            } else {
                btnDone.visibility = View.GONE
            }

            if (onDelete != null) {
                btnDelete.visibility = View.VISIBLE
                btnDelete.setOnClickListener { onDelete.invoke(task) }
            } else {
                btnDelete.visibility = View.GONE
            }

            if (onEdit != null) {
                card.setOnClickListener { onEdit.invoke(task) }
            } else {
                // Setting a null listener still marks the view clickable, so the flag is reset
                // afterwards to stop the card from taking taps.
                card.setOnClickListener(null)
                card.isClickable = false
            }
        }
    }
}
