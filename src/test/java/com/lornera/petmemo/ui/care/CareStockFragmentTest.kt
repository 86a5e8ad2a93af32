/*
 * Drives the stock checklist page through its user actions and checks each result against both the
 * progress line and CareTaskStore, so the page and the store must agree after every step. Local
 * helpers find a group row by position, read the progress text, and reach a checkbox by going from
 * a visible label up to its parent row. All steps share one store, so each count (2, 1, 14, then
 * 13) depends on the step before it.
 */
package com.lornera.petmemo.ui.care

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.idle
import com.lornera.petmemo.openTab
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.CareTaskStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CareStockFragmentTest {

    @Test
    fun tickUncheckGroupAddDeleteCustomAndPlaceRhythm() {
        val page = openTab<CareStockFragment>(2).requireView()
        val groups = page.findViewById<LinearLayout>(R.id.ll_stock_groups)
        fun group(i: Int) = groups.getChildAt(i) as ViewGroup
        fun progress() = page.findViewById<TextView>(R.id.tv_stock_progress).text.toString()
        // Picks the first visible TextView whose text contains the label, so a label that is a
        // substring of another visible label could match the wrong row. It expects the label's
        // parent to hold the cb_stock checkbox.
        fun box(label: String) = (page.all<TextView>(visibleOnly = true).first { it.text.contains(label) }.parent as View).findViewById<CheckBox>(R.id.cb_stock)
        // Baseline: 13 items with none ticked. Every later count is traced from this.
        assertEquals("已备齐 0/13 项", progress())

        box("宠物沐浴露").performClick()
        box("体外滴剂").performClick()
        idle()
        assertTrue(CareTaskStore.isStockChecked("wash_shampoo"))
        assertEquals("已备齐 2/13 项", progress())

        // 全部取消 clears only its group (清洗护理).
        group(0).click("全部取消")
        assertFalse(CareTaskStore.isStockChecked("wash_shampoo"))
        assertTrue(box("体外滴剂").isChecked)
        assertFalse(box("宠物沐浴露").isChecked)
        // Two ticks minus the one cleared in group 0 leaves 1 of 13.
        assertEquals("已备齐 1/13 项", progress())

        // A custom item in 驱虫, deleted after the confirm.
        group(1).click("添加常备项")
        confirmDialog()
        // The new item is taken as the last item of group 1, so the delete that follows targets
        // it. The total grows from 13 to 14.
        val custom = CareTaskStore.stockGroups[1].items.last()
        assertEquals("已备齐 1/14 项", progress())
        group(1).click("删除")
        assertEquals("确定删除「${custom.label}」吗？", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text)
        confirmDialog()
        // The delete brings group 1 back to 4 items and the total back to 13, and the one tick is
        // untouched.
        assertEquals(4, CareTaskStore.stockGroups[1].items.size)
        assertEquals("已备齐 1/13 项", progress())

        // A wash rhythm goes into 要做 and comes back out.
        group(0).click("放进要做")
        assertEquals("已放进要做", toast())
        assertEquals("梳毛理毛", CareTaskStore.getTasks().single { it.rhythmId == "rhythm_brush" }.title)
        group(0).click("撤回")
        // Withdrawing removes the only task that was added, so the task list is empty again.
        assertTrue(CareTaskStore.getTasks().isEmpty())
        // Three visible "放进要做" buttons in group 0 show that the withdrawn rhythm offers its button
        // again.
        assertEquals(3, group(0).all<TextView>(visibleOnly = true).count { it.text.contains("放进要做") })
    }
}
