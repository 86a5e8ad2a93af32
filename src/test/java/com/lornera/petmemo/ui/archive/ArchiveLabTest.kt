package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.ArchiveTestKit.allText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.click
import com.lornera.petmemo.ui.archive.ArchiveTestKit.clipText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.idle
import com.lornera.petmemo.ui.archive.ArchiveTestKit.latestDialog
import com.lornera.petmemo.ui.archive.ArchiveTestKit.openHost
import com.lornera.petmemo.ui.archive.ArchiveTestKit.texts
import com.lornera.petmemo.ui.archive.ArchiveTestKit.waitFor
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArchiveLabTest {

    private fun findChart(v: View): AjLineChartView? = when (v) {
        is AjLineChartView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findChart(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun metricTrendAddItemAbnormalFilterAndExport() {
        val petId = AjPetStore.ensurePet().id
        ArchiveStore.seedSample(petId)
        val wbcDate = CareCalculator.formatDate(ArchiveStore.examTrend(petId, "白细胞").single().first)
        val (ctl, page) = openHost("lab")
        assertTrue(allText(page).contains("已归档 4 份化验单  ·  共 8 项指标（异常 3 项）"))
        click(page, "ALT")
        assertTrue(allText(page).contains("「ALT」历次趋势 · 最新：98"))

        // Add a 白细胞 result: without a value the dialog stays open; with one it is archived.
        click(page, "+ 录入检验指标")
        val (d, inputs) = latestDialog()
        inputs[1].setText("白细胞")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(d.isShowing)
        assertEquals("请填写指标名称与检测结果", ShadowToast.getTextOfLatestToast())
        inputs[2].setText("9.5"); inputs[3].setText("10^9/L")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        waitFor { !d.isShowing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已同步，回执 AJ-LAB-"))
        assertEquals(listOf("12.1", "9.5"), ArchiveStore.examTrend(petId, "白细胞").map { it.second })

        // The new metric is selected; tapping the first point shows the older value.
        assertTrue(allText(page).contains("「白细胞」历次趋势 · 最新：9.5"))
        val chart = findChart(page)!!
        val t = SystemClock.uptimeMillis()
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0f, 10f, 0))
        assertTrue(allText(page).contains("「白细胞」选中：12.1（$wbcDate）"))

        click(page, "仅看异常 (3)")
        assertEquals(3, texts(page).count { it.text == "异常" })
        assertEquals(0, texts(page).count { it.text == "正常" })
        click(page, "查看全部")
        assertEquals(6, texts(page).count { it.text == "正常" })

        ctl.get().findViewById<View>(R.id.btn_host_action).performClick(); idle()
        assertTrue(clipText().startsWith("【检验单指标汇总】"))
        assertTrue(clipText().contains("  - 白细胞: 9.5 10^9/L"))
    }
}
