/*
 * Tests the due tab, opened with openTab(0). It covers ordering by urgency or by category,
 * completing a task through a dialog that sets the next date and a note, postponing, and editing
 * through the sheet. It also covers quick add from the empty state. Each action writes
 * CareTaskStore, and completion also writes an adherence log to ArchiveStore for the current pet.
 * The test reads the store, the log, and the rebound list, rate and banner. today is taken once
 * from startOfDay, so every expected due date is a whole-day offset from it.
 */
package com.lornera.petmemo.ui.care

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.editSheet
import com.lornera.petmemo.openTab
import com.lornera.petmemo.row
import com.lornera.petmemo.titles
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CareDueFragmentTest {

    private val today = CareTaskStore.startOfDay(System.currentTimeMillis())

    @Test
    fun listsByUrgencyAndCategory_completesPostponesAndEdits() {
        // Seeds one task due in 5 days, one due today, and one monthly task 2 days overdue.
        CareTaskStore.addTask("年度体检", today + 5 * DAY, CareRepeat.NONE)
        CareTaskStore.addTask("梳毛", today, CareRepeat.NONE)
        CareTaskStore.addTask("体内驱虫", today - 2 * DAY, CareRepeat.MONTH)
        val fragment = openTab<CareDueFragment>(0)
        val page = fragment.requireView()
        val list = page.findViewById<RecyclerView>(R.id.rv_due_tasks)
        // Urgency order puts the overdue task first, then today's, then the 5-day one.
        assertEquals(listOf("体内驱虫", "梳毛", "年度体检"), list.titles())
        // Nothing is done yet, so the rate reads 0%.
        assertEquals("0%", page.findViewById<TextView>(R.id.tv_due_rate).text)
        // The banner text carries the overdue count, here 1.
        assertTrue(page.findViewById<TextView>(R.id.tv_due_urgent_banner).text.contains("1"))
        page.click("按分类")
        assertEquals(listOf("年度体检", "梳毛", "体内驱虫"), list.titles()) // 体检就诊, 洗护清洁, 驱虫防护
        page.click("按紧急程度")

        // Complete 梳毛 with a note and "7 天后再做".
        list.row("梳毛").click("完成")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The completion dialog keeps its controls in android.R.id.custom; the first visible
        // EditText there is the note.
        val box = dialog.findViewById<View>(android.R.id.custom)
        box.click("7 天后再做")
        box.all<EditText>(visibleOnly = true).first().setText("梳出很多毛")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The result toast is awaited before the store is read.
        waitFor { toast()?.startsWith("已打卡") == true }
        val done = CareTaskStore.getTasks().first { it.title == "梳毛" }
        // The chosen 7-day option sets the next due date to today plus 7 days, although the task
        // itself does not repeat.
        assertEquals(today + 7 * DAY, done.dueAt)
        assertEquals("梳出很多毛", done.note)
        // Completion writes one adherence log dated today for the current pet.
        assertEquals(1, ArchiveStore.adherenceLogs(com.lornera.petmemo.util.AjPetStore.currentPetId(), today).size)
        // The toast carries a record id shaped AJ-CT, eight digits, four digits, then the next
        // date as yyyy-MM-dd.
        assertTrue(toast()!!.matches(Regex("已打卡 \\(AJ-CT-\\d{8}-\\d{4}\\) · 下次 \\d{4}-\\d\\d-\\d\\d")))
        assertEquals("25%", page.findViewById<TextView>(R.id.tv_due_rate).text) // 1 done, 3 due within 7 days

        // Postpone the overdue task by 7 days: the banner goes.
        list.row("体内驱虫").click("推迟7天")
        // Postponing the task that was 2 days overdue by 7 days gives today plus 5. No task is
        // overdue any more, so the banner hides.
        assertEquals(today + 5 * DAY, CareTaskStore.getTasks().first { it.title == "体内驱虫" }.dueAt)
        assertEquals("已推迟", toast())
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_due_urgent_banner).visibility)

        // Edit through the sheet; an empty title is refused.
        list.row("年度体检").findViewById<View>(R.id.care_task_card).performClick()
        val sheet = fragment.requireActivity().editSheet()
        val title = sheet.findViewById<EditText>(R.id.et_task_title)
        // A title of one space is refused like an empty one.
        title.setText(" ")
        sheet.click("保存")
        assertEquals("请先填写待办标题", toast())
        title.setText("年度体检（预约）")
        sheet.click("保存")
        // The edited task is found by its unchanged due date and repeat, since its title has
        // changed.
        assertEquals("年度体检（预约）", CareTaskStore.getTasks().first { it.dueAt == today + 5 * DAY && it.repeat == CareRepeat.NONE }.title)
        assertTrue(list.titles().contains("年度体检（预约）"))
    }

    @Test
    fun quickAddFromEmptyStateCreatesTheTask() {
        val fragment = openTab<CareDueFragment>(0)
        val page = fragment.requireView()
        // With an empty store the empty block shows, and its add button opens the new-task sheet.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_due_empty).visibility)
        page.findViewById<View>(R.id.btn_due_go_add).performClick()
        val sheet = fragment.requireActivity().editSheet()
        sheet.click("保存")
        assertEquals("请先填写待办标题", toast())
        assertTrue(CareTaskStore.getTasks().isEmpty())
        sheet.findViewById<EditText>(R.id.et_task_title).setText("洗澡")
        sheet.findViewById<EditText>(R.id.et_task_note).setText("用低温吹风")
        sheet.click("保存")
        val task = CareTaskStore.getTasks().single()
        // With no date picked, the new task is due today.
        assertEquals(listOf("洗澡", "用低温吹风", today), listOf(task.title, task.note, task.dueAt))
        // A valid save dismisses the sheet, so no fragment tagged CareTaskEditSheet remains.
        assertNull(fragment.parentFragmentManager.findFragmentByTag("CareTaskEditSheet"))
        assertEquals(View.GONE, page.findViewById<View>(R.id.ll_due_empty).visibility)
        assertEquals(listOf("洗澡"), page.findViewById<RecyclerView>(R.id.rv_due_tasks).titles())

        // The quick-add button of the filled page opens the same new-task sheet.
        page.findViewById<View>(R.id.btn_due_quick_add).performClick()
        // A freshly opened sheet starts with an empty title.
        assertEquals("", fragment.requireActivity().editSheet().findViewById<EditText>(R.id.et_task_title).text.toString())
    }
}
