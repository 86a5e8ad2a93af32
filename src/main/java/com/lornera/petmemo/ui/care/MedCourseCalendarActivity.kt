/*
 * Shows a medication course as a list of day cards, one per course day, each summarising that
 * day's ticked doses and its remedy note, and lets the user edit any day in a dialog. onCreate
 * binds the views, reads the course id from the intent and calls render. render reloads the course
 * from CareMedStore and rebuilds the header and every card from scratch. Saving the dialog writes
 * changes to the store and calls render again, so the screen always reflects stored data. Doses
 * are matched by keys of the form "courseId|dayKey|slot", where dayKey comes from dayIndex.
 */
package com.lornera.petmemo.ui.care

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.util.SystemBars
import java.util.Calendar
import java.util.TimeZone

/**
 * 疗程日历页
 * 根据疗程天数生成每日卡片，点击即可补录或调整当日打卡与补救备注。
 */
class MedCourseCalendarActivity : AppCompatActivity() {

    private lateinit var tvCourseName: TextView
    private lateinit var tvCourseMeta: TextView
    private lateinit var pbCourse: ProgressBar
    private lateinit var llDays: LinearLayout

    private var courseId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_med_course_calendar)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.root), true, true, true)
        // A missing extra becomes an empty string rather than null, and render uses it unchanged
        // for the lookup.
        courseId = intent.getStringExtra(EXTRA_COURSE_ID).orEmpty()

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        tvCourseName = findViewById(R.id.tv_course_name)
        tvCourseMeta = findViewById(R.id.tv_course_meta)
        pbCourse = findViewById(R.id.pb_course_detail)
        llDays = findViewById(R.id.ll_calendar_days)

        // Must run after every lateinit view above is assigned, because render writes to all of
        // them.
        render()
    }

    private fun render() {
        val course = CareMedStore.getCourseById(courseId)
        // An unknown course shows a toast and closes the page, returning before any view is
        // touched.
        if (course == null) {
            Toast.makeText(this, "未找到该疗程记录", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Expected doses for the whole course; the floor of 1 keeps the division below from
        // dividing by zero when either count is 0. Example: 7 days × 2 a day = 14; with 10 keys
        // done, 10 * 100 / 14 = 71.4, so the rate is 71.
        val total = (course.totalDays * course.timesPerDay).coerceAtLeast(1)
        val done = course.doneDoseKeys.size
        // coerceIn keeps the rate within 0 to 100 even if more keys are stored than doses
        // expected.
        val rate = (done * 100f / total).toInt().coerceIn(0, 100)
        tvCourseName.text = course.name
        tvCourseMeta.text = "每日 ${course.timesPerDay} 次 · 共 ${course.totalDays} 天 · 依从率 $rate% ($done/$total)"
        pbCourse.progress = rate

        // Clearing first stops a re-render after a save from appending a second set of cards.
        llDays.removeAllViews()
        // Midnight today, so it can be compared directly with each day's midnight dayStart.
        val now = CareTaskStore.startOfDay(System.currentTimeMillis())
        val density = resources.displayMetrics.density
        val padPx = (12 * density).toInt()
        val marginBottomPx = (8 * density).toInt()

        for (i in 0 until course.totalDays) {
            // Day i starts at the course's first midnight plus i calendar days, so it stays a
            // midnight across a daylight-saving change.
            val dayStart = Calendar.getInstance(TimeZone.getDefault()).apply {
                timeInMillis = CareTaskStore.startOfDay(course.startDay); add(Calendar.DAY_OF_MONTH, i)
            }.timeInMillis
            // Day key shared with the dose keys and day notes, so every lookup for this day must
            // use the same value.
            val key = dayIndex(dayStart)
            
            var taken = 0
            // Counts only slots 0 to timesPerDay - 1, so stored keys for other slot numbers are
            // ignored.
            for (slot in 0 until course.timesPerDay) {
                if (course.doneDoseKeys.contains("${course.id}|$key|$slot")) taken++
            }

            val dayNoteRaw = CareMedStore.getDayNote(course, key)

            val (stateText, stateColorId, stateBgColorId) =
                when {
                    taken >= course.timesPerDay -> Triple("按时完成", R.color.aj_status_done, R.color.aj_status_done)
                    dayStart < now && taken == 0 -> Triple("漏服", R.color.aj_urgent, R.color.aj_urgent)
                    dayStart <= now && taken > 0 -> Triple(
                        "部分完成 ($taken/${course.timesPerDay})", 
                        R.color.brand_primary_dark, 
                        R.color.brand_primary
                    )
                    // Reached only when taken is 0 and dayStart is not before now, so equality
                    // here means today.
                    dayStart == now -> Triple("今日待服", R.color.brand_primary_dark, R.color.brand_primary)
                    else -> Triple("待排期", R.color.aj_ink_soft, R.color.aj_status_upcoming)
                }

            // 构建日历卡片
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.aj_bg_task_card)
                elevation = 2f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = marginBottomPx
                }

                // 4 dp strip tinted with the state colour, giving each card a colour cue for its
                // status.
                val accentBar = View(this@MedCourseCalendarActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (4 * density).toInt()
                    )
                    setBackgroundColor(ContextCompat.getColor(context, stateBgColorId))
                }
                addView(accentBar)

                val contentLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(padPx, padPx, padPx, padPx)
                }

                val titleRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                val tvDate = TextView(context).apply {
                    text = "第 ${i + 1} 天 · ${CareCalculator.formatDate(dayStart)}"
                    textSize = 15f
                    setTextColor(ContextCompat.getColor(context, R.color.aj_ink))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // Zero width with weight 1 lets the date take the spare space and pushes the
                    // state label to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val tvState = TextView(context).apply {
                    text = stateText
                    textSize = 13f
                    setTextColor(ContextCompat.getColor(context, stateColorId))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                }
                titleRow.addView(tvDate)
                titleRow.addView(tvState)
                contentLayout.addView(titleRow)

                val tvSlots = TextView(context).apply {
                    text = if (dayNoteRaw.isNotBlank()) {
                        "打卡 $taken/${course.timesPerDay} 次 · 补救备注：$dayNoteRaw"
                    } else {
                        "打卡 $taken/${course.timesPerDay} 次 · 点击记录时段或补救备注"
                    }
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.aj_ink_soft))
                    setPadding(0, (4 * density).toInt(), 0, 0)
                }
                contentLayout.addView(tvSlots)

                addView(contentLayout)

                setOnClickListener {
                    // Passes the one-based day number and the course object loaded by this render.
                    // The dialog compares the checkboxes against that snapshot.
                    showDayEditDialog(course, i + 1, dayStart, key)
                }
            }
            llDays.addView(card)
        }
    }

    private fun showDayEditDialog(course: CareMedStore.MedCourse, dayNum: Int, dayStart: Long, dayKey: Long) {
        val density = resources.displayMetrics.density
        val padPx = (16 * density).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx / 2, padPx, 0)
        }

        // 1. 时段打勾 / 取消
        val slotLabels = when (course.timesPerDay) {
            1 -> listOf("早")
            2 -> listOf("早", "晚")
            else -> listOf("早", "中", "晚")
        }
        val checkBoxes = mutableListOf<CheckBox>()
        for (slot in 0 until course.timesPerDay) {
            // Each checkbox starts from whether its dose key is already stored.
            val isDone = course.doneDoseKeys.contains("${course.id}|$dayKey|$slot")
            val cb = CheckBox(this).apply {
                text = "${slotLabels[slot]}次服药"
                isChecked = isDone
            }
            checkBoxes.add(cb)
            layout.addView(cb)
        }

        // 2. 补救备注
        val etRemark = EditText(this).apply {
            hint = getString(R.string.aj_med_remedy_hint)
            setText(CareMedStore.getDayNote(course, dayKey))
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(padPx / 2, padPx / 2, padPx / 2, padPx / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = padPx / 2
            }
        }
        layout.addView(etRemark)

        AlertDialog.Builder(this)
            .setTitle("第 $dayNum 天 · ${CareCalculator.formatDate(dayStart)}")
            .setView(layout)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.care_save) { _, _ ->
                for (slot in 0 until course.timesPerDay) {
                    val isDone = course.doneDoseKeys.contains("${course.id}|$dayKey|$slot")
                    if (isDone != checkBoxes[slot].isChecked) {
                        CareMedStore.toggleDose(course.id, dayKey, slot)
                    }
                }
                // The note is written on every save, including an unchanged or empty one.
                CareMedStore.setDayNote(course.id, dayKey, etRemark.text.toString())
                
                // 重新刷新视图
                render()
            }
            .show()
    }

    /**
     * Encodes a local calendar day as YEAR * 1000 + DAY_OF_YEAR. For example, day 45 of year Y
     * gives Y * 1000 + 45, which stays unique because DAY_OF_YEAR is at most 366.
     */
    private fun dayIndex(timeMillis: Long): Long {
        val cal = Calendar.getInstance(TimeZone.getDefault())
        cal.timeInMillis = timeMillis
        return cal.get(Calendar.YEAR) * 1000L + cal.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        /**
         * Intent extra key that callers must set to the course id when starting this screen.
         */
        const val EXTRA_COURSE_ID = "extra_course_id"
    }
}
