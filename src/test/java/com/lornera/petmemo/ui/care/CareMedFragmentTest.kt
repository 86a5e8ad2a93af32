/*
 * Tests medication courses. A course is added through the add dialog on the med tab, opened with
 * openTab(1), and today's doses are ticked and unticked there. MedCourseCalendarActivity is then
 * opened, and its day dialog ticks doses and saves a remedy note into the same course in
 * CareMedStore. Both screens render from the stored course, so doses ticked on the tab show up in
 * the calendar and the counts add up across them. The helpers read the latest AlertDialog with its
 * custom view, and save by clicking the positive button and then calling idle().
 */
package com.lornera.petmemo.ui.care

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.idle
import com.lornera.petmemo.openTab
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.CareMedStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CareMedFragmentTest {

    private fun dialogBox(): Pair<AlertDialog, View> {
        // Returns the newest AlertDialog with its android.R.id.custom content, where its inputs
        // live.
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        return d to d.findViewById(android.R.id.custom)
    }

    /** How many shown TextViews under this view contain [part]. */
    private fun View.shownWith(part: String) = all<TextView>(visibleOnly = true).count { it.text.contains(part) }

    private fun save(d: AlertDialog) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun addCourse_tickDoses_thenCourseCalendarDayDialog() {
        val fragment = openTab<CareMedFragment>(1)
        val page = fragment.requireView()
        fun text(id: Int) = page.findViewById<TextView>(id).text.toString()
        page.findViewById<View>(R.id.btn_add_med_empty).performClick()
        val (add, box) = dialogBox()
        val inputs = box.all<EditText>(visibleOnly = true) // name, days, note
        inputs[0].setText("阿莫西林")
        box.click("每日3次")
        inputs[1].setText("5")
        inputs[2].setText("饭后喂")
        save(add)
        assertEquals("已添加疗程：阿莫西林", toast())
        val course = CareMedStore.getCourses().single()
        assertEquals(listOf<Any>("阿莫西林", 3, 5, "饭后喂"), listOf(course.name, course.timesPerDay, course.totalDays, course.vetNote))
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_med_empty).visibility)
        assertEquals("饭后喂", text(R.id.tv_med_note))
        // 15 doses is 3 a day over 5 days. The course starts today, so it is on day 1 of 5.
        assertEquals("已打卡 0/15 次 · 第 1/5 天 · 0%", text(R.id.tv_med_progress))

        // Tick the morning dose, then the noon dose, and untick the morning again.
        page.click("早 ○")
        assertEquals(1, CareMedStore.getCourses().single().doneDoseKeys.size)
        // One of 15 doses is 6.67%; both the text and the bar show 6, so the percent is truncated
        // rather than rounded.
        assertEquals("已打卡 1/15 次 · 第 1/5 天 · 6%", text(R.id.tv_med_progress))
        assertEquals(6, page.findViewById<android.widget.ProgressBar>(R.id.pb_med_course).progress)
        page.click("中 ○")
        page.click("早 ✓")
        // A dot's text ends in ○ while open and ✓ once ticked; clicking a ticked dot unticks it.
        assertEquals(listOf("早 ○", "中 ✓", "晚 ○"), page.findViewById<LinearLayout>(R.id.ll_med_dots).all<TextView>(visibleOnly = true).map { it.text.toString() })
        // Only the part before the full-width bracket is compared.
        assertEquals("早 0/1 · 中 1/1 · 晚 0/1", text(R.id.tv_med_today_summary).substringBefore("（"))

        // The course opens its calendar; today's card ticks doses and keeps a remedy note.
        page.click("疗程日历")
        val intent = shadowOf(fragment.requireActivity()).nextStartedActivity
        val cal = Robolectric.buildActivity(MedCourseCalendarActivity::class.java, intent).setup().get()
        val days = cal.findViewById<LinearLayout>(R.id.ll_calendar_days)
        // The calendar has one row per course day, 5 here.
        assertEquals(5, days.childCount)
        // Day one has 1 of 3 doses done, and day two is not yet due.
        assertEquals(1, days.getChildAt(0).shownWith("部分完成 (1/3)"))
        assertEquals(1, days.getChildAt(1).shownWith("待排期"))
        days.getChildAt(0).performClick()
        val (dayDialog, dayBox) = dialogBox()
        // Morning and evening, ticked here, join the noon dose ticked on the tab, giving 3 dose
        // keys.
        dayBox.all<CheckBox>(visibleOnly = true).first { it.text == "早次服药" }.isChecked = true
        dayBox.all<CheckBox>(visibleOnly = true).first { it.text == "晚次服药" }.isChecked = true
        dayBox.all<EditText>(visibleOnly = true).single().setText("晚上那次晚了两小时")
        save(dayDialog)
        val saved = CareMedStore.getCourses().single()
        assertEquals(3, saved.doneDoseKeys.size)
        assertEquals("晚上那次晚了两小时", saved.dayNotes.values.single())
        assertEquals(1, days.getChildAt(0).shownWith("按时完成"))
        assertEquals(1, days.getChildAt(0).shownWith("补救备注：晚上那次晚了两小时"))
        // 3 of 15 doses gives 20%.
        assertEquals("每日 3 次 · 共 5 天 · 依从率 20% (3/15)", cal.findViewById<TextView>(R.id.tv_course_meta).text)

        // The recent names are the five newest courses.
        (1..5).forEach { CareMedStore.addCourse("药$it", 1, 1, "") }
        // Recent names are newest first and capped at five, so 阿莫西林, added first, drops out.
        assertEquals(listOf("药5", "药4", "药3", "药2", "药1"), CareMedStore.recentMedNames())
    }
}
