/*
 * Checks the weekly report. This week's figures come from adherence logs written before the page
 * opens. Earlier weeks appear only after sample data is seeded and the page is opened again. Each
 * week's copy button puts that week's report on the clipboard. The week range runs from weekStart
 * up to one millisecond before the next week starts.
 */
package com.lornera.petmemo.ui.archive

import com.lornera.petmemo.all
import com.lornera.petmemo.clip
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ArchiveWeeklyPageTest {

    @Test
    fun thisWeekFromStoresEarlierWeeksFromSeedAndCopy() {
        // Three done logs and one skipped log give 3 / 4 = 75% and one missed item.
        repeat(3) { ArchiveStore.logAdherence("t$it", done = true, skipReason = null) }
        ArchiveStore.logAdherence("t3", done = false, skipReason = "外出")
        val now = System.currentTimeMillis()
        val start = CareCalculator.weekStart(now)
        val range = "${CareCalculator.formatDate(start)} ~ ${CareCalculator.formatDate(start + TimeUnit.DAYS.toMillis(7) - 1)}"

        var a = openHost("weekly").get()
        val shown = a.page.texts()
        // No SOP was run, so SOP 执行 stays at 0% while the overall rate is 75%.
        assertTrue(shown, shown.contains("本周  $range\n综合完成率 75%  ·  漏做 1 次\n日常护理：75%\n按时用药：75%\nSOP 执行：0%\n本周有 1 次漏做"))
        assertFalse(shown.contains("往期周报"))
        hostAction(a)
        assertEquals("【安迹 · 护理周报】$range\n综合完成率：75%（漏做 1 次）\n• 日常护理：75%\n• 按时用药：75%\n• SOP 执行：0%\n" +
            "周报总结：本周有 1 次漏做，建议将关键项顺延至下周优先处理", clip())

        ArchiveStore.seedSample(AjPetStore.currentPetId())
        // The page is opened again so it reads the seeded data; earlier holds the starts of the
        // three weeks before this one.
        a = openHost("weekly").get()
        val earlier = (1..3).map { CareCalculator.formatDate(CareCalculator.weekStart(now - TimeUnit.DAYS.toMillis(7L * it))) }
        assertTrue(a.page.texts().contains("往期周报"))
        earlier.forEach { assertTrue(it, a.page.texts().contains("往期  $it ~ ")) }
        a.page.all<android.widget.TextView>().last { it.text == "复制周报" }.performClick() // the oldest week
        assertTrue(clip().startsWith("【安迹 · 护理周报】${earlier.last()} ~ "))
    }
}
