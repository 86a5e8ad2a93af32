/*
 * Tests the calendar tab, opened with openTab(6). A month grid marks days that have tasks with a
 * dot, and the grid pages between months. Tapping a day fills a task list whose rows complete,
 * edit through the edit sheet, and delete after a confirm. The day and dot helpers find grid cells
 * by their day-number text after idle(), so they see the grid as last rebound. Each action goes
 * through CareTaskStore, and the test checks both the store and the rebound grid and list.
 */
package com.lornera.petmemo.ui.care

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.click
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.editSheet
import com.lornera.petmemo.idle
import com.lornera.petmemo.openTab
import com.lornera.petmemo.row
import com.lornera.petmemo.titles
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.CareTaskStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CareCalendarFragmentTest {

    private fun RecyclerView.day(n: Int): View {
        idle()
        // first() takes the first bound cell whose number text equals n and throws if none
        // matches.
        return (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_day_num).text == "$n" }
    }

    private fun RecyclerView.dot(n: Int) = day(n).findViewById<View>(R.id.view_day_dot).visibility

    @Test
    fun monthGridWithDots_dayListCompletesEditsAndDeletes() {
        val now = Calendar.getInstance()
        val today = CareTaskStore.startOfDay(now.timeInMillis)
        // next is the 5th of the following month, at the current time of day.
        val next = (now.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 5) }
        CareTaskStore.addTask("梳毛", today, CareRepeat.WEEK)
        CareTaskStore.addTask("喂药", today, CareRepeat.NONE)
        CareTaskStore.addTask("年度体检", next.timeInMillis, CareRepeat.NONE)
        val fragment = openTab<CareCalendarFragment>(6)
        val page = fragment.requireView()
        val grid = page.findViewById<RecyclerView>(R.id.rv_calendar_grid)
        val dayList = page.findViewById<RecyclerView>(R.id.rv_day_tasks)
        fun label(id: Int) = page.findViewById<TextView>(id).text.toString()
        val todayNum = now.get(Calendar.DAY_OF_MONTH)
        assertEquals("${now.get(Calendar.YEAR)}年${now.get(Calendar.MONTH) + 1}月", label(R.id.tv_month_label))
        assertEquals(View.VISIBLE, grid.dot(todayNum))
        // A day with no tasks: the 1st, or the 2nd when today is the 1st.
        assertEquals(View.GONE, grid.dot(if (todayNum == 1) 2 else 1))
        // Both tasks due today are listed; next month's task is not.
        assertEquals(listOf("梳毛", "喂药"), dayList.titles())

        // Next month: the dot on the 5th, and tapping it lists its task.
        page.click("下月 ›")
        assertEquals("${next.get(Calendar.YEAR)}年${next.get(Calendar.MONTH) + 1}月", label(R.id.tv_month_label))
        assertEquals(View.VISIBLE, grid.dot(5))
        grid.day(5).performClick()
        // The title uses MONTH + 1 because Calendar months count from zero.
        assertEquals("${next.get(Calendar.MONTH) + 1}月5日的待办", label(R.id.tv_day_title))
        assertEquals(listOf("年度体检"), dayList.titles())
        page.click("‹ 上月")
        grid.day(todayNum).performClick()
        assertEquals(listOf("梳毛", "喂药"), dayList.titles())

        // Complete 梳毛: it rolls a week on and leaves today's list.
        dayList.row("梳毛").click("完成")
        assertEquals("已完成打卡", toast())
        // Completing a weekly task moves its due date on by 7 days, which drops it from today's
        // list.
        assertEquals(today + 7 * DAY, CareTaskStore.getTasks().single { it.title == "梳毛" }.dueAt)
        assertEquals(listOf("喂药"), dayList.titles())

        // Edit 喂药 in the sheet.
        dayList.row("喂药").findViewById<View>(R.id.care_task_card).performClick()
        // Tapping the card opens the edit sheet on the activity. Saving rebinds today's list with
        // the new title.
        val sheet = fragment.requireActivity().editSheet()
        sheet.findViewById<EditText>(R.id.et_task_title).setText("喂驱虫药")
        sheet.click("保存")
        assertEquals(listOf("喂驱虫药"), dayList.titles())

        // Delete it after the confirm: today is empty and its dot goes.
        dayList.row("喂驱虫药").click("删除")
        confirmDialog()
        // The store keeps the rolled-on 梳毛 and next month's 年度体检.
        assertEquals(listOf("梳毛", "年度体检"), CareTaskStore.getTasks().map { it.title })
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.tv_day_empty).visibility)
        // No task is left today, so today's dot is gone even though 梳毛 still exists a week later.
        assertEquals(View.GONE, grid.dot(todayNum))
    }
}
