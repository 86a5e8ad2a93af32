package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.ArchiveTestKit.allText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.click
import com.lornera.petmemo.ui.archive.ArchiveTestKit.clipText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.idle
import com.lornera.petmemo.ui.archive.ArchiveTestKit.latestDialog
import com.lornera.petmemo.ui.archive.ArchiveTestKit.openHost
import com.lornera.petmemo.ui.archive.ArchiveTestKit.waitFor
import com.lornera.petmemo.util.CareMedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArchiveMedHistoryTest {

    private fun addCourse(page: android.view.View, name: String, times: String, days: String): android.app.AlertDialog {
        click(page, "+ 补录用药疗程")
        val (d, inputs) = latestDialog()
        inputs[0].setText(name); inputs[1].setText(times); inputs[2].setText(days)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        return d
    }

    @Test
    fun addCoursesFilterAndCopy() {
        val (ctl, page) = openHost("med")
        assertTrue(allText(page).contains("暂无用药疗程记录"))

        // Invalid input keeps the dialog open with a toast and stores nothing.
        val bad = addCourse(page, "速诺", "0", "7")
        assertTrue(bad.isShowing)
        assertEquals("请填写有效药名、每日次数和天数", ShadowToast.getTextOfLatestToast())
        assertTrue(CareMedStore.getAllCourses().isEmpty())
        bad.dismiss()

        val ok = addCourse(page, "速诺", "2", "7")
        waitFor { !ok.isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已同步，回执 AJ-MEDHIST-"))
        addCourse(page, "驱虫片", "1", "1").also { d -> waitFor { !d.isShowing } }
        // Take the one dose of 驱虫片, which finishes that course; the page re-reads it on resume.
        val deworm = CareMedStore.getAllCourses().first { it.name == "驱虫片" }
        CareMedStore.toggleDose(deworm.id, 0, 0)
        ctl.pause().resume(); idle()

        val all = allText(page)
        assertTrue(all.contains("服药总依从率 6%"))
        assertTrue(all.contains("进行中 1 项  ·  已完结 1 项  ·  已服 1/15 剂"))
        assertTrue(all.contains("速诺") && all.contains("驱虫片"))

        click(page, "已完结 (1)")
        allText(page).let { assertTrue(it.contains("驱虫片")); assertFalse(it.contains("速诺")) }
        click(page, "进行中 (1)")
        allText(page).let { assertTrue(it.contains("速诺")); assertFalse(it.contains("驱虫片")) }

        ctl.get().findViewById<android.view.View>(R.id.btn_host_action).performClick(); idle()
        val clip = clipText()
        assertTrue(clip.startsWith("【用药史汇总】"))
        assertTrue(clip.contains("• 速诺 [进行中] 每日2次 × 7天（已服 0/14 剂）"))
        assertTrue(clip.contains("• 驱虫片 [已完结]"))
    }
}
