package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.view.View
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.ArchiveTestKit.allText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.click
import com.lornera.petmemo.ui.archive.ArchiveTestKit.idle
import com.lornera.petmemo.ui.archive.ArchiveTestKit.latestDialog
import com.lornera.petmemo.ui.archive.ArchiveTestKit.openHost
import com.lornera.petmemo.ui.archive.ArchiveTestKit.texts
import com.lornera.petmemo.ui.archive.ArchiveTestKit.waitFor
import com.lornera.petmemo.util.ArchiveStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArchiveSopTest {

    @Test
    fun builtInsChipsRunCreateAndDeleteCustom() {
        val (ctl, page) = openHost("sop")
        fun runButtons() = texts(page).filter { it.text == "开始引导执行" }
        assertEquals(8, ArchiveStore.sops().count { it.builtin })
        assertEquals(8, runButtons().size)

        click(page, "用药")
        assertEquals(2, runButtons().size)
        assertTrue(allText(page).contains("喂药") && !allText(page).contains("洗澡"))
        runButtons()[0].performClick()
        val started = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(SopRunActivity::class.java.name, started.component!!.className)
        assertEquals(ArchiveStore.sops().first { it.name == "喂药" }.id, started.getStringExtra("sop_id"))

        // New SOP from the host action: a name and at least one step are required.
        click(page, "全部")
        ctl.get().findViewById<View>(R.id.btn_host_action).performClick(); idle()
        val (d, inputs) = latestDialog()
        inputs[0].setText("雾化护理"); inputs[2].setText(" \n")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(d.isShowing)
        assertEquals("请填写名称和至少一个步骤", ShadowToast.getTextOfLatestToast())
        inputs[2].setText("准备药液\n雾化十分钟")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        waitFor { !d.isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已同步，回执 AJ-SOP-"))
        val custom = ArchiveStore.sops().single { !it.builtin }
        assertEquals(listOf("准备药液", "雾化十分钟"), custom.steps.map { it.title })
        assertTrue(allText(page).contains("2 个步骤  ·  约 7 分钟  ·  已执行 0 次"))

        // Only the custom SOP has a delete button; it deletes after the confirm.
        click(page, "删除")
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.btn_confirm).performClick(); idle()
        assertFalse(ArchiveStore.sops().any { it.name == "雾化护理" })
        assertFalse(allText(page).contains("雾化护理"))
        assertEquals(8, runButtons().size)
    }
}
