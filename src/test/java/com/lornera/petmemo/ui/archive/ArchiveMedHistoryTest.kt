/*
 * Checks the medication history page. A course with zero daily doses is rejected, then two valid
 * courses are added and one is finished by taking its single dose. The totals, the status filters
 * and the copied summary are verified afterwards. addCourse opens the add dialog, fills in name,
 * times per day and days, and presses save. It returns the dialog so the caller can check whether
 * it closed.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.idle
import com.lornera.petmemo.latestDialog
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveMedHistoryTest {

    private fun addCourse(page: android.view.View, name: String, times: String, days: String): android.app.AlertDialog {
        page.click("+ 补录用药疗程")
        val (d, inputs) = latestDialog()
        inputs[0].setText(name); inputs[1].setText(times); inputs[2].setText(days)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        return d
    }

    @Test
    fun addCoursesFilterAndCopy() {
        val ctl = openHost("med")
        val page = ctl.get().page
        assertTrue(page.texts().contains("暂无用药疗程记录"))

        // Invalid input keeps the dialog open with a toast and stores nothing.
        val bad = addCourse(page, "速诺", "0", "7")
        assertTrue(bad.isShowing)
        assertEquals("请填写有效药名、每日次数和天数", toast())
        assertTrue(CareMedStore.getAllCourses().isEmpty())
        bad.dismiss()

        val ok = addCourse(page, "速诺", "2", "7")
        waitFor { !ok.isShowing }
        assertTrue(toast()!!.startsWith("已同步，回执 AJ-MEDHIST-"))
        addCourse(page, "驱虫片", "1", "1").also { d -> waitFor { !d.isShowing } }
        // Take the one dose of 驱虫片, which finishes that course; the page re-reads it on resume.
        val deworm = CareMedStore.getAllCourses().first { it.name == "驱虫片" }
        CareMedStore.toggleDose(deworm.id, 0, 0)
        ctl.pause().resume(); idle()

        val all = page.texts()
        // One taken dose out of 15 (速诺 2×7 = 14 plus 驱虫片 1×1 = 1) is about 6.7%, shown as 6%, so
        // the rate is truncated rather than rounded.
        assertTrue(all.contains("服药总依从率 6%"))
        assertTrue(all.contains("进行中 1 项  ·  已完结 1 项  ·  已服 1/15 剂"))
        assertTrue(all.contains("速诺") && all.contains("驱虫片"))

        // Each chip label carries its bucket's count, so one finished and one active course give
        // exactly these texts.
        page.click("已完结 (1)")
        page.texts().let { assertTrue(it.contains("驱虫片")); assertFalse(it.contains("速诺")) }
        page.click("进行中 (1)")
        page.texts().let { assertTrue(it.contains("速诺")); assertFalse(it.contains("驱虫片")) }

        hostAction(ctl.get())
        val clip = clip()
        assertTrue(clip.startsWith("【用药史汇总】"))
        // 速诺 still shows 0/14 because the one taken dose belongs to 驱虫片.
        assertTrue(clip.contains("• 速诺 [进行中] 每日2次 × 7天（已服 0/14 剂）"))
        assertTrue(clip.contains("• 驱虫片 [已完结]"))
    }
}
