/*
 * Covers the lab page on seeded sample data. It checks the summary counts and picking a metric's
 * trend, then adds a result through the dialog, including its required-field check. It also reads
 * an older point by tapping the chart, applies the abnormal-only filter and checks the exported
 * summary. The 白细胞 date is read from the store before the page opens, so the chart selection can
 * be compared with the seeded value.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.idle
import com.lornera.petmemo.latestDialog
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveLabTest {

    @Test
    fun metricTrendAddItemAbnormalFilterAndExport() {
        val petId = AjPetStore.ensurePet().id
        ArchiveStore.seedSample(petId)
        // The seed holds exactly one 白细胞 result, so single() fails if that changes; its timestamp
        // becomes the date expected after the chart tap.
        val wbcDate = CareCalculator.formatDate(ArchiveStore.examTrend(petId, "白细胞").single().first)
        val ctl = openHost("lab")
        val page = ctl.get().page
        // These counts (4 reports, 8 metrics, 3 of them abnormal) all come from seedSample.
        assertTrue(page.texts().contains("已归档 4 份化验单  ·  共 8 项指标（异常 3 项）"))
        page.click("ALT")
        assertTrue(page.texts().contains("「ALT」历次趋势 · 最新：98"))

        // Add a 白细胞 result: without a value the dialog stays open; with one it is archived.
        page.click("+ 录入检验指标")
        val (d, inputs) = latestDialog()
        // Input 1 is the metric name; inputs 2 and 3, the value and unit, stay empty here, so the
        // save is refused.
        inputs[1].setText("白细胞")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(d.isShowing)
        assertEquals("请填写指标名称与检测结果", toast())
        inputs[2].setText("9.5"); inputs[3].setText("10^9/L")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        waitFor { !d.isShowing }
        assertTrue(toast()!!.startsWith("已同步，回执 AJ-LAB-"))
        // The trend lists the seeded 12.1 first, then the new 9.5.
        assertEquals(listOf("12.1", "9.5"), ArchiveStore.examTrend(petId, "白细胞").map { it.second })

        // The new metric is selected; tapping the first point shows the older value.
        assertTrue(page.texts().contains("「白细胞」历次趋势 · 最新：9.5"))
        val chart = page.all<AjLineChartView>().first()
        val t = SystemClock.uptimeMillis()
        // x = 0 is at or before the first point, so the oldest value is selected.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        assertTrue(page.texts().contains("「白细胞」选中：12.1（$wbcDate）"))

        page.click("仅看异常 (3)")
        assertEquals(3, page.all<TextView>().count { it.text == "异常" })
        assertEquals(0, page.all<TextView>().count { it.text == "正常" })
        page.click("查看全部")
        // Six normal rows: 8 seeded metrics minus 3 abnormal, plus the new 9.5 result, which is
        // not flagged as abnormal.
        assertEquals(6, page.all<TextView>().count { it.text == "正常" })

        hostAction(ctl.get())
        // The copied summary includes the new result together with its unit.
        assertTrue(clip().startsWith("【检验单指标汇总】"))
        assertTrue(clip().contains("  - 白细胞: 9.5 10^9/L"))
    }
}
