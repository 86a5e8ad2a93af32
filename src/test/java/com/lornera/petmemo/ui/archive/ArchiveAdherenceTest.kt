package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.lornera.petmemo.ui.archive.ArchiveTestKit.allText
import com.lornera.petmemo.ui.archive.ArchiveTestKit.click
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
class ArchiveAdherenceTest {

    private fun chart(v: View): AjLineChartView? = when (v) {
        is AjLineChartView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { chart(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun logDonesAndSkipThenRateChipsChartAndReasons() {
        val (_, page) = openHost("adherence")
        assertTrue(allText(page).contains("近 14 天依从率 0%"))
        assertTrue(allText(page).contains("暂无漏做记录"))

        repeat(4) { n ->
            click(page, "+ 补录今日按时完成")
            waitFor { allText(page).contains("按时 ${n + 1} 次") }
        }
        assertEquals("已记录今日按时打卡", ShadowToast.getTextOfLatestToast())

        click(page, "登记漏做原因")
        val (d, inputs) = latestDialog()
        texts(org.robolectric.Shadows.shadowOf(d).view).first { it.text == "缺药" }.performClick()
        assertEquals("缺药", inputs[0].text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val logs = ArchiveStore.adherenceLogs(AjPetStore.currentPetId(), 0L)
        assertEquals(listOf(false, false, false, false, true), logs.map { it.skipped })
        assertEquals("缺药", logs.last().skipReason)

        val text = allText(page)
        assertTrue(text.contains("近 14 天依从率 80%"))
        assertTrue(text.contains("按时 4 次  ·  漏做 1 次  ·  连续达标 0 天"))
        assertTrue(text.contains("今日：80%"))
        assertTrue(text.contains("缺药 · 1 次（100%）"))

        // Today at 80% meets the 80% target but not the default 85%.
        click(page, "目标80%")
        assertTrue(allText(page).contains("连续达标 1 天"))
        click(page, "7天")
        assertTrue(allText(page).contains("近 7 天依从率 80%"))

        // Tapping the chart's last point (today) shows that day's detail.
        val t = SystemClock.uptimeMillis()
        chart(page)!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100000f, 10f, 0))
        val today = CareCalculator.formatDate(System.currentTimeMillis())
        assertTrue(allText(page).contains("$today：完成率 80%（按时 4/5）"))
        assertEquals(4, ArchiveStore.adherenceHeatmap(AjPetStore.currentPetId(), 28)[today])
    }
}
