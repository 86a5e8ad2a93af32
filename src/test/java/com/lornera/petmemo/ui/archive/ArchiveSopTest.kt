/*
 * Tests the SOP list: eight built-in procedures, each with a run button, and the category chip
 * filter. It also launches SopRunActivity with the chosen id, creates a custom SOP from the host
 * action (including its validation) and deletes that SOP. runButtons is evaluated again on each
 * call, so it reflects the current filter and list.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.widget.TextView
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.idle
import com.lornera.petmemo.latestDialog
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArchiveSopTest {

    @Test
    fun builtInsChipsRunCreateAndDeleteCustom() {
        val ctl = openHost("sop")
        val page = ctl.get().page
        fun runButtons() = page.all<TextView>().filter { it.text == "开始引导执行" }
        assertEquals(8, ArchiveStore.sops().count { it.builtin })
        assertEquals(8, runButtons().size)

        page.click("用药")
        // The 用药 chip leaves two built-ins, one of which is 喂药.
        assertEquals(2, runButtons().size)
        assertTrue(page.texts().contains("喂药") && !page.texts().contains("洗澡"))
        runButtons()[0].performClick()
        val started = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(SopRunActivity::class.java.name, started.component!!.className)
        // The run intent carries the chosen SOP's id under the sop_id extra.
        assertEquals(ArchiveStore.sops().first { it.name == "喂药" }.id, started.getStringExtra("sop_id"))

        // New SOP from the host action: a name and at least one step are required.
        page.click("全部")
        hostAction(ctl.get())
        val (d, inputs) = latestDialog()
        // Input 2 takes one step per line; a space followed by a newline counts as no step at all,
        // so the save is refused.
        inputs[0].setText("雾化护理"); inputs[2].setText(" \n")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(d.isShowing)
        assertEquals("请填写名称和至少一个步骤", toast())
        inputs[2].setText("准备药液\n雾化十分钟")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        waitFor { !d.isShowing }
        assertTrue(toast()!!.startsWith("已同步，回执 AJ-SOP-"))
        val custom = ArchiveStore.sops().single { !it.builtin }
        assertEquals(listOf("准备药液", "雾化十分钟"), custom.steps.map { it.title })
        // The two steps are estimated at about 7 minutes in total, and a new SOP starts with zero
        // runs.
        assertTrue(page.texts().contains("2 个步骤  ·  约 7 分钟  ·  已执行 0 次"))

        // Only the custom SOP has a delete button; it deletes after the confirm.
        page.click("删除")
        confirmDialog()
        assertFalse(ArchiveStore.sops().any { it.name == "雾化护理" })
        assertFalse(page.texts().contains("雾化护理"))
        // After the deletion only the eight built-ins remain.
        assertEquals(8, runButtons().size)
    }
}
