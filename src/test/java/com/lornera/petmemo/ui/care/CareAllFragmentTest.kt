/*
 * Exercises the all-tasks tab, opened with openTab(5), against CareTaskStore. Three seeded tasks
 * are filtered by chips, a fourth is added with a picked date and a monthly repeat, and one is
 * deleted through the confirm dialog. AjConfirmDialog's cancel path is then checked on its own.
 * The list and the store are checked side by side, because the fragment renders the store and each
 * action writes it. Due times all come from CareTaskStore.startOfDay, so they are day starts and
 * compare exactly.
 */
package com.lornera.petmemo.ui.care

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.click
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.idle
import com.lornera.petmemo.openTab
import com.lornera.petmemo.row
import com.lornera.petmemo.titles
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.CareTaskStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CareAllFragmentTest {

    @Test
    fun filtersAddsWithDateAndRepeatAndDeletesAfterConfirm() {
        val today = CareTaskStore.startOfDay(System.currentTimeMillis())
        // Due dates are spread so each chip catches a known set: minus 2 days is overdue, plus 2
        // days is near, and plus 20 days falls in neither.
        CareTaskStore.addTask("修剪指甲", today - 2 * DAY, CareRepeat.NONE)
        CareTaskStore.addTask("换水", today + 2 * DAY, CareRepeat.WEEK)
        CareTaskStore.addTask("年度体检", today + 20 * DAY, CareRepeat.NONE)
        val page = openTab<CareAllFragment>(5).requireView()
        val list = page.findViewById<RecyclerView>(R.id.rv_all_tasks)
        val chips = page.findViewById<LinearLayout>(R.id.ll_filter_chips)
        // The unfiltered list is in due-date order, not insertion order, as the later add landing
        // between 换水 and 年度体检 confirms.
        assertEquals(listOf("修剪指甲", "换水", "年度体检"), list.titles())
        for ((chip, titles) in listOf("快到期" to listOf("换水"), "已逾期" to listOf("修剪指甲"), "周期任务" to listOf("换水"))) {
            chips.click(chip)
            assertEquals(titles, list.titles())
            // Exactly one chip may be selected: the texts of all selected children must equal the
            // single tapped label.
            assertEquals(listOf(chip), (0 until chips.childCount).map { chips.getChildAt(it) }.filter { it.isSelected }.map { (it as TextView).text })
        }
        // Resetting to 全部 lets the add and delete checks below see every task.
        chips.click("全部")

        // An empty title is refused.
        page.click("添加待办")
        assertEquals("请先填写待办标题", toast())
        // The refused add must leave the store at three tasks.
        assertEquals(3, CareTaskStore.getTasks().size)

        // Title, a picked date and a monthly repeat.
        page.findViewById<EditText>(R.id.et_task_title).setText("体外驱虫")
        // The due button's label starts as today's date in %tF (yyyy-MM-dd) form; clicking that
        // text opens the DatePickerDialog.
        page.click("到期日：%tF".format(today))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val due = Calendar.getInstance().apply { timeInMillis = today + 10 * DAY }
        // Calendar months are zero-based, as updateDate expects, so the Calendar fields pass
        // straight through.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The label is read only after idle(), once the date callback's UI work has run.
        assertEquals("到期日：%tF".format(due), page.findViewById<TextView>(R.id.btn_pick_due).text)
        // The spinner entries follow CareRepeat ordinals, so MONTH.ordinal selects the monthly
        // repeat.
        page.findViewById<Spinner>(R.id.sp_repeat).setSelection(CareRepeat.MONTH.ordinal)
        page.click("添加待办")
        assertEquals("已添加待办", toast())
        val added = CareTaskStore.getTasks().single { it.title == "体外驱虫" }
        // listOf<Any> lets a Long due time and an enum be compared in one assertion.
        assertEquals(listOf<Any>(today + 10 * DAY, CareRepeat.MONTH), listOf(added.dueAt, added.repeat))
        // A successful add clears the title field.
        assertEquals("", page.findViewById<EditText>(R.id.et_task_title).text.toString())
        assertEquals(listOf("修剪指甲", "换水", "体外驱虫", "年度体检"), list.titles())

        // Delete asks first.
        list.row("换水").click("删除")
        // Delete first shows a dialog titled 删除待办; nothing is removed until confirmDialog().
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text == "删除待办")
        confirmDialog()
        assertEquals(listOf("修剪指甲", "体外驱虫", "年度体检"), CareTaskStore.getTasks().map { it.title })
        assertEquals(listOf("修剪指甲", "体外驱虫", "年度体检"), list.titles())

        // Closing a confirm dialog with back reports the cancel and confirms nothing.
        var answer = ""
        // answer starts empty, so the check fails if neither callback runs, and also if onConfirm
        // runs instead of onCancel.
        AjConfirmDialog.show(page.context, "删除待办", onConfirm = { answer = "confirm" }, onCancel = { answer = "cancel" })
        ShadowDialog.getLatestDialog().cancel(); idle()
        assertEquals("cancel", answer)
    }
}
