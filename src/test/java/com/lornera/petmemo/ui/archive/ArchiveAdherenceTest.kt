/*
 * Drives the adherence page from an empty log through four on-time completions and one skip with a
 * reason. It then checks the rate, the counts and streak, the per-reason breakdown, the target and
 * period chips, the chart-tap detail and the stored heatmap. The assertions run in sequence, so
 * each step depends on the state left by the one before it. The figures all follow from four done
 * logs and one skipped log: 4 / 5 = 80%.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.lornera.petmemo.all
import com.lornera.petmemo.click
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics and a fixed 360×640 dp screen at xxhdpi give the views real measured widths and
 * line counts, which the chip check relies on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class ArchiveAdherenceTest {

    @Test
    fun logDonesAndSkipThenRateChipsChartAndReasons() {
        val page = openHost("adherence").get().page
        assertTrue(page.texts().contains("近 14 天依从率 0%"))
        assertTrue(page.texts().contains("暂无漏做记录"))
        // On a 1080×1920 phone every period and target chip keeps its one-line width.
        val chips = page.all<TextView>().filter { it.text.matches(Regex("\\d+天|目标\\d+%")) }
        assertEquals(6, chips.size)
        chips.forEach { assertTrue("${it.text}", it.width > 0 && it.lineCount == 1) }

        // Each tap adds one on-time log, and the wait for "按时 n+1 次" makes the page show each tap
        // before the next one.
        repeat(4) { n ->
            page.click("+ 补录今日按时完成")
            waitFor { page.texts().contains("按时 ${n + 1} 次") }
        }
        assertEquals("已记录今日按时打卡", toast())

        page.click("登记漏做原因")
        val (d, inputs) = latestDialog()
        // Tapping the 缺药 option fills the first input with that reason, and the next line confirms
        // this before the dialog is submitted.
        shadowOf(d).view.click("缺药")
        assertEquals("缺药", inputs[0].text.toString())
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val logs = ArchiveStore.adherenceLogs(AjPetStore.currentPetId(), 0L)
        // Logs come back in the order they were recorded: the four done entries, then the skip.
        assertEquals(listOf(false, false, false, false, true), logs.map { it.skipped })
        assertEquals("缺药", logs.last().skipReason)

        val text = page.texts()
        assertTrue(text.contains("近 14 天依从率 80%"))
        assertTrue(text.contains("按时 4 次  ·  漏做 1 次  ·  连续达标 0 天"))
        assertTrue(text.contains("今日：80%"))
        // The only skip has reason 缺药, so that reason accounts for 1 of 1 skips, which is 100%.
        assertTrue(text.contains("缺药 · 1 次（100%）"))

        // Today at 80% meets the 80% target but not the default 85%.
        page.click("目标80%")
        assertTrue(page.texts().contains("连续达标 1 天"))
        // The 7-day window keeps the rate at 80% because all five logs are from today.
        page.click("7天")
        assertTrue(page.texts().contains("近 7 天依从率 80%"))

        // Tapping the chart's last point (today) shows that day's detail.
        val t = SystemClock.uptimeMillis()
        // An x of 100000 lies far beyond every point's position, so the touch lands on the last
        // point.
        page.all<AjLineChartView>().first().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100000f, 10f, 0))
        val today = CareCalculator.formatDate(System.currentTimeMillis())
        assertTrue(page.texts().contains("$today：完成率 80%（按时 4/5）"))
        // Today's heatmap value counts only the four on-time logs, not the skip.
        assertEquals(4, ArchiveStore.adherenceHeatmap(AjPetStore.currentPetId(), 28)[today])
    }
}
