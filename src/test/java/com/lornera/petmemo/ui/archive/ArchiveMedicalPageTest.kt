/*
 * Adds one medical record through the page's dialog and checks the card text and the summary
 * copied to the clipboard. Deleting after confirmation must then empty both the store and the
 * list.
 */
package com.lornera.petmemo.ui.archive

import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.fillAlert
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveMedicalPageTest {

    @Test
    fun addShowsVisitSummaryDeleteAndExport() {
        val a = openHost("medical").get()
        a.page.click("+ 新增病历")
        // fillAlert values go in this order: clinic, complaint, diagnosis, advice, as the card and
        // export texts below show.
        fillAlert("安心医院", "呕吐一天", "急性肠胃炎", "禁食12小时")
        val today = CareCalculator.formatDate(System.currentTimeMillis())
        // The card puts the diagnosis after the clinic and the complaint in brackets, with the
        // advice on its own line.
        assertTrue(a.page.texts(), a.page.texts().contains("$today\n删除\n安心医院：急性肠胃炎（呕吐一天）\n医嘱：禁食12小时"))

        hostAction(a)
        assertEquals("【爱宠 · 病历卷宗摘要】\n• $today | 安心医院\n  主诉：呕吐一天 | 诊断：急性肠胃炎\n  医嘱：禁食12小时", clip())

        a.page.click("删除")
        confirmDialog()
        assertTrue(ArchiveStore.medicalRecords(AjPetStore.currentPetId()).isEmpty())
        assertTrue(a.page.texts().contains("暂无就诊病历"))
    }
}
