/*
 * Shows the user's care tasks with an adherence ring, an overdue banner and two sort orders, and
 * lets them complete, postpone or edit each task from the list. refresh is the single path that
 * reads CareTaskStore, recomputes the ring, the banner and the list order, and pushes the list to
 * the adapter. It runs on every resume and after each change. sortByCategory is the only state
 * kept between refreshes, and the mode buttons set it before calling refresh. Completion goes
 * through a dialog that records the result locally and then reports it to AjMockCareEndpoint,
 * whose callback refreshes again.
 */
package com.lornera.petmemo.ui.care

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareTask
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.ui.archive.HandoverFlowActivity
import com.lornera.petmemo.ui.onboarding.CarePreventiveWizardActivity
import com.lornera.petmemo.ui.widget.AjRingProgressView
import com.lornera.petmemo.ui.widget.CareEmptyUi
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.util.CareTaskStore

class CareDueFragment : CareTabPageFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyPanel: View
    private lateinit var goAddButton: TextView
    private lateinit var contentPanel: View
    private lateinit var ringAdherence: AjRingProgressView
    private lateinit var tvRate: TextView
    private lateinit var tvCockpitSub: TextView
    private lateinit var urgentBanner: View
    private lateinit var tvUrgentBanner: TextView
    private lateinit var btnModeUrgency: TextView
    private lateinit var btnModeCategory: TextView
    /**
     * False gives urgency order (overdue, due today, upcoming); true sorts by category and then
     * dueAt. refresh and updateModeButtons both read it.
     */
    private var sortByCategory = false

    /**
     * Built with the fragment, before any view exists, yet its callbacks call requireContext and
     * refresh, which touch lateinit views. They therefore work only while the view is bound. The
     * callbacks are, in order: complete (opens the confirm dialog), postpone by a number of days,
     * and edit (opens the sheet for that task id).
     */
    private val adapter = CareTaskAdapter(
        true,
        true,
        { task -> showCompleteConfirmDialog(task) },
        { task, days ->
            CareTaskStore.postponeTask(task.id, days)
            Toast.makeText(requireContext(), R.string.care_postpone_toast, Toast.LENGTH_SHORT).show()
            // Refreshing after a postpone moves the task to its new place in the order and updates
            // the ring and banner.
            refresh()
        },
        { task ->
            CareTaskEditSheet.show(parentFragmentManager, task.id) { refresh() }
        },
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_care_due, container, false)

    /**
     * Every lateinit view must be bound here, because onResume calls refresh, which uses them all.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)
        emptyPanel = view.findViewById(R.id.ll_due_empty)
        goAddButton = view.findViewById(R.id.btn_due_go_add)
        recyclerView = view.findViewById(R.id.rv_due_tasks)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        contentPanel = view.findViewById(R.id.ll_due_content)
        ringAdherence = view.findViewById(R.id.ring_due_adherence)
        tvRate = view.findViewById(R.id.tv_due_rate)
        tvCockpitSub = view.findViewById(R.id.tv_due_cockpit_sub)
        urgentBanner = view.findViewById(R.id.ll_due_urgent_banner)
        tvUrgentBanner = view.findViewById(R.id.tv_due_urgent_banner)
        btnModeUrgency = view.findViewById(R.id.btn_due_mode_urgency)
        btnModeCategory = view.findViewById(R.id.btn_due_mode_category)

        CareEmptyUi.bindHero(
            view.findViewById(R.id.include_due_empty_hero),
            R.string.care_empty_due_title,
            R.string.care_empty_due_sub,
        )
        CareEmptyUi.fillSteps(
            view.findViewById(R.id.ll_due_empty_steps),
            layoutInflater,
            listOf(
                R.string.care_step_preventive to R.string.care_step_preventive_desc,
                R.string.care_step_add_due to R.string.care_step_add_due_desc,
                R.string.care_step_stock to R.string.care_step_stock_desc,
            ),
        )
        val openPreventive = View.OnClickListener {
            startActivity(Intent(requireContext(), CarePreventiveWizardActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_due_preventive)?.setOnClickListener(openPreventive)
        view.findViewById<View>(R.id.btn_due_preventive_top)?.setOnClickListener(openPreventive)
        view.findViewById<View>(R.id.btn_due_handover)?.setOnClickListener {
            startActivity(Intent(requireContext(), HandoverFlowActivity::class.java))
        }
        // Opens the same edit sheet as the empty-panel button and refreshes when the sheet calls
        // back.
        view.findViewById<View>(R.id.btn_due_quick_add)?.setOnClickListener {
            CareTaskEditSheet.show(parentFragmentManager, "") { refresh() }
        }

        goAddButton.setOnClickListener {
            CareTaskEditSheet.show(parentFragmentManager, "") { refresh() }
        }
        btnModeUrgency.setOnClickListener {
            sortByCategory = false
            updateModeButtons()
            refresh()
        }
        btnModeCategory.setOnClickListener {
            sortByCategory = true
            updateModeButtons()
            refresh()
        }
        // If the view is rebuilt while this instance survives, sortByCategory keeps its value, so
        // this call restores button styles that match it.
        updateModeButtons()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on each resume picks up tasks changed in other screens, such as the
        // preventive wizard or the handover flow.
        refresh()
    }

    /**
     * The active mode gets the filled pill with white text, and the other gets the outline with
     * ink text.
     */
    private fun updateModeButtons() {
        val ctx = requireContext()
        if (!sortByCategory) {
            btnModeUrgency.setBackgroundResource(R.drawable.aj_bg_pill_button)
            btnModeUrgency.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            btnModeCategory.setBackgroundResource(R.drawable.aj_bg_pill_outline)
            btnModeCategory.setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        } else {
            btnModeCategory.setBackgroundResource(R.drawable.aj_bg_pill_button)
            btnModeCategory.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            btnModeUrgency.setBackgroundResource(R.drawable.aj_bg_pill_outline)
            btnModeUrgency.setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        }
    }

    override fun backgroundRes(): Int = R.drawable.img_bg_home

    override fun promoRes(): Int = R.drawable.img_tab_promo_home

    override fun promoTitleRes(): Int = R.string.aj_tab_due

    override fun promoSubtitleRes(): Int = R.string.tab_promo_due_subtitle

    private fun refresh() {
        val tasks = CareTaskStore.getTasks()
        // A negative day count means the due date has passed. This list drives both the banner and
        // the head of the urgency order.
        val overdue = tasks.filter { CareTaskStore.daysUntilDue(it.dueAt) < 0 }
        val doneWeek = CareTaskStore.doneEventsThisWeek()
        // The condition is "<= 7", so overdue tasks are counted as well as tasks due within a
        // week.
        val dueSoon = tasks.count { CareTaskStore.daysUntilDue(it.dueAt) <= 7 }
        val total = (doneWeek + dueSoon).coerceAtLeast(1)
        // Example: 3 done and 1 due soon gives total 4 and 0.75. With nothing done and nothing
        // due, the guarded division would give 0/1, so this branch shows a full ring instead.
        val adherence = if (doneWeek == 0 && dueSoon == 0) 1f else doneWeek.toFloat() / total
        ringAdherence.setProgress(adherence)
        // toInt truncates, so 2 of 3 shows as 66%.
        tvRate.text = "${(adherence * 100).toInt()}%"
        tvCockpitSub.text = getString(R.string.aj_due_cockpit_sub_fmt, doneWeek, tasks.size)
        if (overdue.isNotEmpty()) {
            urgentBanner.visibility = View.VISIBLE
            tvUrgentBanner.text = getString(R.string.aj_due_urgent_banner_fmt, overdue.size)
        } else {
            urgentBanner.visibility = View.GONE
        }
        val display = if (sortByCategory) {
            // Tasks are grouped by category, and dueAt orders them inside each group.
            tasks.sortedWith(compareBy<CareTask>({ CareTaskStore.careCategoryOf(it) }, { it.dueAt }))
        } else {
            // The three filters split the days into negative, zero and positive, so each task
            // appears exactly once. filter keeps the store's order within each group.
            val due = tasks.filter { CareTaskStore.daysUntilDue(it.dueAt) == 0 }
            val upcoming = tasks.filter { CareTaskStore.daysUntilDue(it.dueAt) > 0 }
            overdue + due + upcoming
        }
        adapter.submit(display)
        // Emptiness is judged on all tasks, not on the display list, though both hold the same
        // tasks.
        val empty = tasks.isEmpty()
        emptyPanel.visibility = if (empty) View.VISIBLE else View.GONE
        contentPanel.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun showCompleteConfirmDialog(task: CareTask) {
        val ctx = requireContext()
        // Converts 16dp to pixels. At density 2 this gives 32 px, so the top padding is 16 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val noteInput = EditText(ctx).apply {
            hint = getString(R.string.aj_due_complete_note_hint)
            // The existing note is prefilled, so confirming without edits writes it back
            // unchanged.
            setText(task.note)
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
        }
        layout.addView(noteInput)
        layout.addView(
            TextView(ctx).apply {
                text = getString(R.string.aj_due_next_due_label)
                textSize = 13f
                setPadding(0, pad / 2, 0, pad / 4)
            },
        )
        val radioGroup = RadioGroup(ctx)
        val rbAuto = RadioButton(ctx).apply {
            text = getString(R.string.aj_due_next_auto) + "（${CareTaskStore.repeatLabel(task.repeat)}）"
            // Auto is checked by default. Each button needs a generated id so checkedRadioButtonId
            // can be matched against it below.
            isChecked = true
            id = View.generateViewId()
        }
        val rbPlus3 = RadioButton(ctx).apply {
            text = getString(R.string.aj_due_next_3d)
            id = View.generateViewId()
        }
        val rbPlus7 = RadioButton(ctx).apply {
            text = getString(R.string.aj_due_next_7d)
            id = View.generateViewId()
        }
        val rbPlus30 = RadioButton(ctx).apply {
            text = getString(R.string.aj_due_next_30d)
            id = View.generateViewId()
        }
        radioGroup.addView(rbAuto)
        radioGroup.addView(rbPlus3)
        radioGroup.addView(rbPlus7)
        radioGroup.addView(rbPlus30)
        layout.addView(radioGroup)
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.aj_due_complete_title) + " · ${task.title}")
            .setView(layout)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.care_done) { _, _ ->
                val now = System.currentTimeMillis()
                // 24 * 60 * 60_000L is one day in milliseconds, so +3 adds 259,200,000 ms. Auto
                // falls through to else, and nextDue is then passed as null.
                val nextDue = when (radioGroup.checkedRadioButtonId) {
                    rbPlus3.id -> now + 3L * 24 * 60 * 60_000L
                    rbPlus7.id -> now + 7L * 24 * 60 * 60_000L
                    rbPlus30.id -> now + 30L * 24 * 60 * 60_000L
                    else -> null
                }
                val note = noteInput.text.toString()
                CareTaskStore.completeTaskWithOptions(task.id, note, nextDue)
                // A blank note is logged as null rather than as whitespace.
                ArchiveStore.logAdherence(task.id, true, note.takeIf { it.isNotBlank() })
                AjMockCareEndpoint.submitCareCompletion(task.id, note) { receipt ->
                    if (isAdded) {
                        // The next-date hint appears only for a fixed offset. With auto, nextDue
                        // is null and the hint is empty.
                        val nextHint = nextDue?.let { " · 下次 ${CareCalculator.formatDate(it)}" }.orEmpty()
                        Toast.makeText(
                            requireContext(),
                            "已打卡 (${receipt.traceNo})$nextHint",
                            Toast.LENGTH_SHORT,
                        ).show()
                        refresh()
                    }
                }
                // This refresh runs at once without waiting for the receipt, so the list updates
                // even if the callback never comes. The callback refreshes a second time.
                refresh()
            }
            .show()
    }
}
