/*
 * Builds a medication-course history screen entirely in code: a scroll view wraps one vertical
 * container, and render() clears and refills it from CareMedStore on every call. render() totals
 * dose counts across all courses for a summary card, adds three filter chips whose index is kept
 * in filterMode, then lists the matching courses as cards that open a calendar activity. The host
 * activity's action and the copy button both copy ArchiveStore's export text. openAddCourseDialog
 * checks the input, stores a new course, submits a record to the mock endpoint and re-renders when
 * its callback arrives while the fragment is still added.
 */
package com.lornera.petmemo.ui.archive.sub

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.care.MedCourseCalendarActivity
import com.lornera.petmemo.ui.widget.AjRingProgressView
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.util.CareMedStore

import java.util.concurrent.TimeUnit

/**
 * 用药历史：疗程总览、按状态筛选与疗程卡片列表，数据来自 CareMedStore。
 */
class ArchiveMedHistoryFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * Assigned in onCreateView and reused by every render(), so render() must not run before the
     * view exists.
     */
    private lateinit var contentRoot: LinearLayout
    /**
     * Matches the chip index in render(); any value other than 1 or 2 shows every course.
     */
    private var filterMode = 0 // 0=全部 1=进行中 2=已完结

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = AjArchiveSubUi.dp(ctx, 16)
            setPadding(p, p, p, AjArchiveSubUi.dp(ctx, 32))
        }
        // Keeping this reference lets render() rebuild the content without recreating the scroll
        // view.
        contentRoot = root
        scroll.addView(root)
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        render()
    }

    override fun onResume() {
        super.onResume()
        // Re-rendering on resume picks up changes made elsewhere, such as in the calendar
        // activity; the isInitialized guard skips it when no view has been created yet.
        if (::contentRoot.isInitialized) render()
    }

    /**
     * Also wired to the outline button in the summary card, so both paths copy the same export
     * under the "med_history" label.
     */
    override fun onHostActionClick() {
        val ctx = requireContext()
        AjArchiveSubUi.copyText(ctx, "med_history", ArchiveStore.exportMedHistory())
    }

    fun render() {
        val ctx = requireContext()
        // Every child is removed first, so each call rebuilds the whole screen, summary included,
        // from current store data.
        contentRoot.removeAllViews()

        val courses = CareMedStore.getAllCourses()
        val activeCount = courses.count { !it.finished }
        val doneCount = courses.count { it.finished }
        // Each course adds at least 1 even when totalDays × timesPerDay is 0 or negative, so
        // totalDoses is positive whenever any course exists; for example 7 days × 2 adds 14, and a
        // 0-day course adds 1.
        val totalDoses = courses.sumOf { (it.totalDays * it.timesPerDay).coerceAtLeast(1) }
        val appliedDoses = courses.sumOf { it.doneDoseKeys.size }
        // The ratio is clamped to 0..1 because doneDoseKeys can hold more entries than planned
        // doses; 10 of 14 gives about 0.714. With no courses it is 0.
        val overallRate = if (totalDoses > 0) (appliedDoses.toFloat() / totalDoses).coerceIn(0f, 1f) else 0f

        // 总览卡
        val (sumCard, sumInner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_med)
        run {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val ring = AjRingProgressView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(AjArchiveSubUi.dp(ctx, 64), AjArchiveSubUi.dp(ctx, 64))
                setProgress(overallRate)
            }
            val info = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = AjArchiveSubUi.dp(ctx, 14)
                }
            }
            info.addView(TextView(ctx).apply {
                // toInt truncates, so 0.714 shows as 71% rather than rounding.
                text = "服药总依从率 ${(overallRate * 100).toInt()}%"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            })
            info.addView(TextView(ctx).apply {
                text = "进行中 $activeCount 项  ·  已完结 $doneCount 项  ·  已服 ${appliedDoses}/${totalDoses} 剂"
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, AjArchiveSubUi.dp(ctx, 4), 0, 0)
            })
            row.addView(ring)
            row.addView(info)
            sumInner.addView(row)
        }

        sumInner.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = AjArchiveSubUi.dp(ctx, 12) }
            // The save button takes the remaining width through weight 1, and the copy button only
            // wraps its text.
            addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 补录用药疗程") { openAddCourseDialog() }.apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(AjArchiveSubUi.makeOutlineBtn(ctx, "复制用药清单") { onHostActionClick() }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = AjArchiveSubUi.dp(ctx, 8) }
            })
        })
        contentRoot.addView(sumCard)

        // 筛选栏
        val filterBar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = AjArchiveSubUi.dp(ctx, 10) }
        }
        // Label order must match the filterMode branches below; the counts always cover all
        // courses, not the current filter.
        listOf(
            "全部 (${courses.size})",
            "进行中 ($activeCount)",
            "已完结 ($doneCount)",
        ).forEachIndexed { idx, text ->
            filterBar.addView(
                AjArchiveSubUi.makeChip(ctx, text, filterMode == idx) {
                    // Changing the mode and calling render() redraws the chips too, which moves
                    // the selected state to this chip.
                    filterMode = idx
                    render()
                },
            )
        }
        contentRoot.addView(filterBar)

        val filtered = courses.filter {
            when (filterMode) {
                1 -> !it.finished
                2 -> it.finished
                else -> true
            }
        }

        // The empty state also appears when courses exist but none match the current filter;
        // return skips the card list.
        if (filtered.isEmpty()) {
            contentRoot.addView(
                AjArchiveSubUi.makeEmptyState(
                    ctx,
                    "暂无用药疗程记录",
                    "所有在「用药」Tab 新建或此处补录的疗程都会在此归档追踪。",
                    "补录用药疗程",
                ) { openAddCourseDialog() },
            )
            return
        }

        filtered.forEach { course ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_med)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(ctx).apply {
                text = course.name
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // Tag colours and the label both switch on finished, so a finished course always gets
            // the paired finished colours.
            val tagBg = if (course.finished) 0xFFE7F2EC.toInt() else 0xFFF5EAD9.toInt()
            val tagFg = if (course.finished) 0xFF4E9070.toInt() else 0xFF6B4A1F.toInt()
            row.addView(
                AjArchiveSubUi.makeTag(
                    ctx,
                    if (course.finished) "已完结" else "服药中",
                    tagBg,
                    tagFg,
                ),
            )
            inner.addView(row)

            // Uses the same floor of 1 as totalDoses, so the per-card total matches what that
            // course adds to the summary.
            val total = (course.totalDays * course.timesPerDay).coerceAtLeast(1)
            val done = course.doneDoseKeys.size
            // The end date is inclusive: startDay plus (totalDays − 1) days, so 7 days from day D
            // ends at D + 6; 0 or 1 day gives the start date itself. Days are added as fixed
            // 24-hour spans of milliseconds.
            val endDay = course.startDay + TimeUnit.DAYS.toMillis((course.totalDays - 1).coerceAtLeast(0).toLong())
            inner.addView(TextView(ctx).apply {
                text = "每日 ${course.timesPerDay} 次 × ${course.totalDays} 天  ·  " +
                    "${CareCalculator.formatDate(course.startDay)} ~ ${CareCalculator.formatDate(endDay)}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, AjArchiveSubUi.dp(ctx, 6), 0, 0)
            })

            val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = total
                // Progress is capped at max so an overcount fills the bar exactly, while the text
                // below still shows the raw count, such as 16 / 14.
                progress = done.coerceAtMost(total)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AjArchiveSubUi.dp(ctx, 6),
                ).apply { topMargin = AjArchiveSubUi.dp(ctx, 8) }
            }
            inner.addView(bar)

            inner.addView(TextView(ctx).apply {
                // The vet note is appended only when it has non-space text.
                text = "已服 $done / $total 剂" +
                    if (course.vetNote.isNotBlank()) " · 医嘱：${course.vetNote}" else ""
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, AjArchiveSubUi.dp(ctx, 6), 0, 0)
            })

            // 最近一条备注回显
            course.dayNotes?.values?.lastOrNull()?.takeIf { it.isNotBlank() }?.let { note ->
                inner.addView(TextView(ctx).apply {
                    text = "最近备注：$note"
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(ctx, R.color.brand_primary_dark))
                    setPadding(0, AjArchiveSubUi.dp(ctx, 3), 0, 0)
                })
            }

            inner.addView(TextView(ctx).apply {
                text = "点击查看每日服药日历与补打 ›"
                textSize = 11f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_faint))
                setPadding(0, AjArchiveSubUi.dp(ctx, 6), 0, 0)
            })

            // Only the course id is passed, so the calendar activity has to look up the course
            // itself.
            card.setOnClickListener {
                startActivity(Intent(ctx, MedCourseCalendarActivity::class.java).putExtra(MedCourseCalendarActivity.EXTRA_COURSE_ID, course.id))
            }
            contentRoot.addView(card)
        }
    }

    private fun openAddCourseDialog() {
        val ctx = requireContext()
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = AjArchiveSubUi.dp(ctx, 18)
            setPadding(p, p / 2, p, p / 2)
        }
        val nameInput = AjArchiveSubUi.makeInput(ctx, "药品名称（如 速诺 / 莫比新）", "")
        // Prefilled defaults of 2 times and 7 days let a quick entry pass validation with only a
        // name.
        val timesInput = AjArchiveSubUi.makeInput(ctx, "每日几次（1~3）", "2", InputType.TYPE_CLASS_NUMBER)
        val daysInput = AjArchiveSubUi.makeInput(ctx, "疗程天数", "7", InputType.TYPE_CLASS_NUMBER)
        val noteInput = AjArchiveSubUi.makeInput(ctx, "医嘱或剂量说明（选填）", "")
        listOf(nameInput, timesInput, daysInput, noteInput).forEach { col.addView(it) }

        // The positive button gets a null listener here and a real one after show(), so pressing
        // it on bad input does not close the dialog.
        val dialog = android.app.AlertDialog.Builder(ctx)
            .setTitle("补录用药疗程")
            .setView(col)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存疗程", null)
            .create()
        dialog.show()
        // getButton is called after show(), the point at which the dialog's buttons are available.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener { v ->
            val name = nameInput.text.toString().trim()
            // Empty or non-numeric text becomes 0, which fails the check below; the check requires
            // only that both numbers be at least 1.
            val times = timesInput.text.toString().toIntOrNull() ?: 0
            val days = daysInput.text.toString().toIntOrNull() ?: 0
            if (name.isEmpty() || times < 1 || days < 1) {
                Toast.makeText(ctx, "请填写有效药名、每日次数和天数", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button and showing the syncing label stops a second save while the
            // submission is pending.
            v.isEnabled = false
            (v as? TextView)?.text = getString(R.string.aj_sub_syncing)
            // The course is written to CareMedStore before the endpoint call; the submitted record
            // carries only the name and day count.
            CareMedStore.addCourse(name, times, days, noteInput.text.toString().trim())
            AjMockCareEndpoint.submitArchiveRecord("MEDHIST", "$name ${days}天") { receipt ->
                if (!isAdded) return@submitArchiveRecord
                Toast.makeText(ctx, getString(R.string.aj_sub_synced_fmt, receipt.traceNo), Toast.LENGTH_SHORT).show()
                // Dismissing and re-rendering only after the receipt means the new course appears
                // once the sync callback has returned.
                dialog.dismiss()
                render()
            }
        }
    }
}
