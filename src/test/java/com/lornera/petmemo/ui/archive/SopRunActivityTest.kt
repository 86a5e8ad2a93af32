/*
 * Drives one guided SOP run end to end under Robolectric. The archive host for the "sop" type
 * starts SopRunActivity, and the test ticks steps, picks a reaction and finishes. It then checks
 * the stored run, and how the SOP page and the weekly report read that run back from ArchiveStore.
 * Every check after the finish depends on the finish button having written the run.
 */
package com.lornera.petmemo.ui.archive

import android.widget.CheckBox
import com.lornera.petmemo.R
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SopRunActivityTest {

    @Test
    fun tickTwoOfThreeWithReactionShowsOnSopPageAndInWeeklyReport() {
        val host = openHost("sop").get()
        host.page.click("开始引导执行") // the first SOP: 洗澡
        // nextStartedActivity pops the intent the host's click queued. Building the run activity
        // from it, rather than from a fresh intent, keeps whatever extras select the SOP.
        val run = Robolectric.buildActivity(SopRunActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val root = run.findViewById<android.view.View>(R.id.root)
        assertTrue(root.texts().contains("洗澡\n已完成 0/3 步"))
        val steps = root.all<CheckBox>()
        assertEquals(listOf("1. 梳毛开结", "2. 温水冲洗", "3. 吹干复核"), steps.map { it.text.toString() })
        // Ticking steps 1 and 3 but not 2 shows that the stored ids follow the ticked boxes rather
        // than a count.
        steps[0].performClick(); steps[2].performClick()
        root.click("轻微抗拒")
        assertTrue(root.texts().contains("已完成 2/3 步"))
        run.findViewById<android.view.View>(R.id.btn_finish).performClick()
        assertTrue(run.isFinishing)

        // single() also asserts that the finish wrote exactly one run for the current pet.
        val stored = ArchiveStore.sopRuns(AjPetStore.currentPetId()).single()
        val sop = ArchiveStore.sops().first { it.id == stored.sopId }
        // stepDone holds step ids. It is compared against the ids of the first and third steps of
        // the SOP the run points to, in that order.
        assertEquals(listOf(sop.steps[0].id, sop.steps[2].id), stored.stepDone)
        val sopPage = openHost("sop").get().page.texts()
        assertTrue(sopPage, sopPage.contains("已执行 1 次 · 上次反应：轻微抗拒"))
        assertTrue(sopPage.contains("洗澡  ·  完成 2 步  ·  反应：轻微抗拒"))
        // The weekly report is rebuilt from stored runs, so this text only appears if the finish
        // persisted.
        assertTrue(openHost("weekly").get().page.texts().contains("SOP 执行：33%"))
    }
}
