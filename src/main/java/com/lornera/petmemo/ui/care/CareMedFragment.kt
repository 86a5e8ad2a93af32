/*
 * Builds a tab page that lists medication courses from CareMedStore, with dose pills for today, a
 * progress bar per course and a dialog for adding courses. refresh() is the single rebuild path.
 * It clears the list and re-inflates every row from the store. It runs on view creation, on
 * resume, after each pill tap and after each save. A pill's done state and its toggle both use
 * today's dayIndex() value plus the slot number, so the store's dose keys join the pills to the
 * per-course totals.
 */
package com.lornera.petmemo.ui.care

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.CareEmptyUi
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.util.CareTaskStore

import java.util.Calendar
import java.util.TimeZone

class CareMedFragment : CareTabPageFragment() {

    /**
     * Set in onViewCreated before the first refresh(), so refresh() must never run before the view
     * exists or these lateinit fields throw. The empty panel and the content panel are shown one
     * at a time.
     */
    private lateinit var list: LinearLayout
    private lateinit var emptyPanel: View
    private lateinit var contentPanel: View
    private lateinit var tvTodaySummary: TextView

    /**
     * These resource ids go to the CareTabPageFragment base for this tab's background and promo
     * header, which bindPromo(view) applies.
     */
    override fun backgroundRes() = R.drawable.aj_img_bg_home
    override fun promoRes() = R.drawable.aj_img_tab_promo_home
    override fun promoTitleRes() = R.string.aj_tab_med
    override fun promoSubtitleRes() = R.string.tab_promo_med_subtitle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_care_med, container, false)

    /**
     * Views are looked up before refresh() runs at the end, because refresh() writes into list,
     * both panels and the summary text.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)
        list = view.findViewById(R.id.ll_med_courses)
        emptyPanel = view.findViewById(R.id.ll_med_empty)
        contentPanel = view.findViewById(R.id.ll_med_content)
        tvTodaySummary = view.findViewById(R.id.tv_med_today_summary)
        CareEmptyUi.bindHero(
            view.findViewById(R.id.include_med_empty_hero),
            R.string.care_empty_med_title,
            R.string.care_empty_med_sub,
        )
        CareEmptyUi.fillSteps(
            view.findViewById(R.id.ll_med_empty_steps),
            layoutInflater,
            listOf(
                R.string.care_step_med_add to R.string.care_step_med_add_desc,
                R.string.care_step_med_check to R.string.care_step_med_check_desc,
            ),
        )
        view.findViewById<View>(R.id.btn_add_med).setOnClickListener { showAdd() }
        // The safe call lets a layout without this empty-state button still bind, since
        // findViewById then returns null.
        view.findViewById<View>(R.id.btn_add_med_empty)?.setOnClickListener { showAdd() }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every return to the page, so store changes made while the page was hidden
        // show up.
        refresh()
    }

    private fun refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        list.removeAllViews()
        val courses = CareMedStore.getCourses()
        val empty = courses.isEmpty()
        emptyPanel.visibility = if (empty) View.VISIBLE else View.GONE
        contentPanel.visibility = if (empty) View.GONE else View.VISIBLE
        // With no courses, only the empty panel is shown and nothing below is computed.
        if (empty) return

        // Today's midnight and its dayIndex are taken once, so every course in this pass checks
        // the same day.
        val startOfDay = CareTaskStore.startOfDay(System.currentTimeMillis())
        val dayIdx = dayIndex(startOfDay)
        // Sizes are given in dp and converted to pixels. At density 2.0, padH is 24, padV is 12
        // and margin is 16 pixels.
        val dp = resources.displayMetrics.density
        val padH = (12 * dp).toInt()
        val padV = (6 * dp).toInt()
        val margin = (8 * dp).toInt()
        // These counters add up today's slots across all courses for the summary line.
        var morningDone = 0
        var morningTotal = 0
        var noonDone = 0
        var noonTotal = 0
        var eveningDone = 0
        var eveningTotal = 0

        courses.forEach { course ->
            val row = layoutInflater.inflate(R.layout.item_med_course, list, false)
            row.findViewById<TextView>(R.id.tv_med_name).text = course.name
            row.findViewById<TextView>(R.id.tv_med_note).text =
                course.vetNote.ifBlank { getString(R.string.care_med_no_note) }

            // The whole card and its calendar button open the same screen with this course's id.
            row.setOnClickListener {
                startActivity(
                    Intent(requireContext(), MedCourseCalendarActivity::class.java)
                        .putExtra(MedCourseCalendarActivity.EXTRA_COURSE_ID, course.id)
                )
            }
            row.findViewById<View>(R.id.btn_med_calendar).setOnClickListener {
                startActivity(
                    Intent(requireContext(), MedCourseCalendarActivity::class.java)
                        .putExtra(MedCourseCalendarActivity.EXTRA_COURSE_ID, course.id)
                )
            }

            // Labels come from resources, so the tally below counts a slot only if its label
            // string equals one of the three literal characters.
            val labels = slotLabelsFor(course.timesPerDay)
            val dots = row.findViewById<LinearLayout>(R.id.ll_med_dots)
            // The dot container is cleared before pills are added, as refresh() does for the list.
            dots.removeAllViews()
            for (slot in 0 until course.timesPerDay) {
                // This builds the key in the form the existing comment gives. For dayIdx 2024032
                // and slot 1 of course "c1", the key is "c1|2024032|1".
                val label = labels[slot]
                // Dose keys have the form "courseId|dayIndex|slot"
                val doneIt = course.doneDoseKeys.contains("${course.id}|$dayIdx|$slot")
                when (label) {
                    "早" -> {
                        morningTotal++
                        if (doneIt) morningDone++
                    }
                    "中" -> {
                        noonTotal++
                        if (doneIt) noonDone++
                    }
                    "晚" -> {
                        eveningTotal++
                        if (doneIt) eveningDone++
                    }
                }
                // Each pill shows its label with a check or a circle. The filled background with
                // white text marks a taken dose, and the outline with ink-colored text marks a
                // pending one.
                val dot = TextView(requireContext()).apply {
                    text = "$label ${if (doneIt) "✓" else "○"}"
                    textSize = 13f
                    setPadding(padH, padV, padH, padV)
                    setBackgroundResource(
                        if (doneIt) R.drawable.aj_bg_pill_button else R.drawable.aj_bg_pill_outline,
                    )
                    setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            if (doneIt) R.color.white else R.color.aj_ink,
                        ),
                    )
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { marginEnd = margin }
                    setOnClickListener {
                        // After toggling, the whole list is rebuilt rather than just this pill, so
                        // the progress bar and the summary line update too.
                        CareMedStore.toggleDose(course.id, dayIdx, slot)
                        refresh()
                    }
                }
                dots.addView(dot)
            }

            // The floor of 1 keeps the divisor nonzero. A 7-day course at 2 doses a day gives 14.
            val totalCount = (course.totalDays * course.timesPerDay).coerceAtLeast(1)
            // This counts every stored key for the course, not only today's.
            val done = course.doneDoseKeys.size
            // With 5 of 14 doses done, 5 * 100 / 14 = 35.7, which truncates to 35. coerceIn caps
            // the result at 100 even if more keys than planned doses are stored.
            val pct = (done * 100f / totalCount).toInt().coerceIn(0, 100)
            // Whole days from the course's start midnight to today's midnight, counted from 1. A
            // start two days ago gives 172_800_000 / 86_400_000 = 2, plus 1, which is day 3. A
            // start in the future shows day 1, and a day past the end shows totalDays. coerceIn
            // throws if totalDays is below 1. Rounding keeps a 23-hour daylight-saving day whole.
            val courseDay = Math.round((startOfDay - CareTaskStore.startOfDay(course.startDay)) / 86_400_000.0).toInt()
                .plus(1)
                .coerceIn(1, course.totalDays)
            row.findViewById<ProgressBar>(R.id.pb_med_course).progress = pct
            row.findViewById<TextView>(R.id.tv_med_progress).text =
                getString(R.string.aj_med_progress_fmt, done, totalCount, courseDay, course.totalDays, pct)
            list.addView(row)
        }

        // This line shows today's done and total counts per time of day.
        tvTodaySummary.text =
            "早 $morningDone/$morningTotal · 中 $noonDone/$noonTotal · 晚 $eveningDone/$eveningTotal" +
                "（点击下方卡片查看疗程日历）"
    }

    /**
     * One dose a day gets morning only, two get morning and evening, and any other count gets all
     * three labels.
     */
    private fun slotLabelsFor(timesPerDay: Int): List<String> = when (timesPerDay) {
        1 -> listOf(getString(R.string.aj_med_slot_morning))
        2 -> listOf(
            getString(R.string.aj_med_slot_morning),
            getString(R.string.aj_med_slot_evening),
        )
        else -> listOf(
            getString(R.string.aj_med_slot_morning),
            getString(R.string.aj_med_slot_noon),
            getString(R.string.aj_med_slot_evening),
        )
    }

    /**
     * The add dialog is built in code: name, doses per day, days and a vet note, stacked in one
     * vertical box.
     */
    private fun showAdd() {
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        val nameEt = EditText(ctx).apply {
            hint = getString(R.string.aj_med_name_hint)
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
        }
        val daysEt = EditText(ctx).apply {
            hint = "疗程天数（默认 7 天）"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The field starts filled with 7, so the default is used unless the user edits it.
            setText("7")
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = pad / 2 }
        }
        val noteEt = EditText(ctx).apply {
            hint = getString(R.string.aj_med_note_hint)
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = pad / 2 }
        }
        val timesGroup = RadioGroup(ctx).apply {
            orientation = RadioGroup.HORIZONTAL
            setPadding(0, pad / 2, 0, 0)
        }
        // Generated ids give each button a distinct id, so checkedRadioButtonId can be matched
        // against them on save.
        val rbOnce = RadioButton(ctx).apply { text = "每日1次"; id = View.generateViewId() }
        val rbTwice = RadioButton(ctx).apply { text = "每日2次"; id = View.generateViewId(); isChecked = true }
        val rbThrice = RadioButton(ctx).apply { text = "每日3次"; id = View.generateViewId() }
        timesGroup.addView(rbOnce)
        timesGroup.addView(rbTwice)
        timesGroup.addView(rbThrice)
        box.addView(nameEt)
        box.addView(timesGroup)
        box.addView(daysEt)
        box.addView(noteEt)
        AlertDialog.Builder(ctx)
            .setTitle(R.string.aj_med_add_title)
            .setView(box)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.care_save) {
                _, _ ->
                val name = nameEt.text.toString().trim().ifBlank { "常用药疗程" }
                // Typing "120" gives 90, "0" gives 1, and empty or non-numeric input gives 7.
                val totalDays = daysEt.text.toString().toIntOrNull()?.coerceIn(1, 90) ?: 7
                // With no button checked this falls back to 2, matching the preset choice rbTwice.
                val times = when (timesGroup.checkedRadioButtonId) {
                    rbOnce.id -> 1
                    rbThrice.id -> 3
                    else -> 2
                }
                // The note is stored as typed, even when blank. Rows then show the no-note string,
                // because ifBlank is applied when they are drawn.
                CareMedStore.addCourse(name, times, totalDays, noteEt.text.toString())
                Toast.makeText(ctx, "已添加疗程：$name", Toast.LENGTH_SHORT).show()
                // The page is rebuilt so the new course shows at once, and it switches from the
                // empty panel if this was the first course.
                refresh()
            }
            .show()
    }

    // Encodes a day as year * 1000 + day of year
    private fun dayIndex(t: Long): Long {
        // The fields are read in the device's default time zone. DAY_OF_YEAR never exceeds 366, so
        // values from different years stay distinct: the 32nd day of year Y gives Y * 1000 + 32.
        val c = Calendar.getInstance(TimeZone.getDefault())
        c.timeInMillis = t
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR)
    }
}
