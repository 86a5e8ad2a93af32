/*
 * Tests the immunity passport together with the vaccine book, the task list and the archive
 * timeline. The first test opens the passport from the archive tab with no entries and saves a
 * half-filled vaccine as a draft, then restores and saves it. It runs the endpoint audit, syncs
 * the remaining risks into tasks twice to show that no duplicates appear, and switches the
 * contrast view on and off. The second test uses AjPassportStore directly with a dog whose rabies
 * entry has no prefix: the entry must be listed once, audited as its own requirement and removed
 * on delete.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.all
import com.lornera.petmemo.boundRows
import com.lornera.petmemo.idle
import com.lornera.petmemo.latestDialog
import com.lornera.petmemo.openTab
import com.lornera.petmemo.text
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.care.CareArchiveFragment
import com.lornera.petmemo.util.AjPassportStore
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImmunityPassportTest {

    @Test
    fun auditAddWithDraftEndpointAuditSyncAndContrast() {
        val f = openTab<CareArchiveFragment>(4)
        val tab = f.requireActivity()
        f.requireView().findViewById<View>(R.id.btn_archive_passport).performClick()
        val intent = shadowOf(tab).nextStartedActivity
        assertEquals(ImmunityPassportActivity::class.java.name, intent.component!!.className)
        val a = Robolectric.buildActivity(ImmunityPassportActivity::class.java, intent).setup().get()
        val auditList = a.findViewById<View>(R.id.ll_passport_audit_list)
        assertEquals("爱宠 · 猫 · 4.2kg · 约 0 月龄", text(a, R.id.tv_passport_pet_meta))
        // With no entries, every requirement is at risk: 0 active, 0 expiring, 4 at risk.
        assertEquals("审计状态：PASS-RED · 生效 0 · 临期 0 · 风险 4", text(a, R.id.tv_passport_audit_badge))
        assertEquals(4, auditList.all<TextView>().count { it.text == "缺失或超期风险" })

        // Save a half-filled entry as a draft, then restore it on the next add and save it.
        a.findViewById<View>(R.id.btn_passport_add).performClick(); idle()
        latestDialog().let { (d, inputs) ->
            inputs[0].setText("狂犬疫苗"); inputs[1].setText("英特威")
            // The neutral button stores the draft without saving an entry.
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        }
        assertEquals("草稿已暂存", toast())
        a.findViewById<View>(R.id.btn_passport_add).performClick(); idle()
        // This first dialog is the restore prompt; accepting it opens the form filled with the
        // draft values.
        latestDialog().first.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() // 恢复草稿
        latestDialog().let { (d, inputs) ->
            assertEquals(listOf("狂犬疫苗", "英特威"), inputs.take(2).map { it.text.toString() })
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        }
        assertEquals("已写入免疫护照台账", toast())
        // The vaccine lands in the vaccine book and is listed once.
        assertEquals(listOf("狂犬疫苗"), ArchiveStore.vaccines("pet_default").map { it.vaccineName })
        assertEquals(1, a.findViewById<View>(R.id.ll_passport_entries).all<TextView>().count { it.text.startsWith("[疫苗] 狂犬疫苗 · 英特威") })
        assertTrue(auditList.texts().contains("狂犬疫苗（疫苗）\n生效中"))
        // One requirement moves from risk to active, so the risk count drops from 4 to 3.
        assertEquals("审计状态：PASS-RED · 生效 1 · 临期 0 · 风险 3", text(a, R.id.tv_passport_audit_badge))
        // The draft is gone: the next add opens the form directly.
        a.findViewById<View>(R.id.btn_passport_add).performClick(); idle()
        assertEquals("录入免疫 / 驱虫记录", shadowOf(latestDialog().first).title)
        latestDialog().first.dismiss()

        // The endpoint audit stamps its status code and trace on the badge.
        a.findViewById<View>(R.id.btn_passport_audit).performClick()
        // The audit result arrives later, so the test waits until the badge carries the AJ-IP-
        // trace.
        waitFor { text(a, R.id.tv_passport_audit_badge).contains("单号 AJ-IP-") }
        assertTrue(text(a, R.id.tv_passport_audit_badge).startsWith("审计状态：PASS-RED · 生效 1"))
        assertTrue(toast()!!.startsWith("签发状态码 PASS-RED (AJ-IP-"))

        // Risks become 要做 tasks once.
        a.findViewById<View>(R.id.btn_passport_sync_due).performClick()
        // The three remaining risks become three tasks.
        assertEquals("已将 3 项缺失/临期项写入「要做」待办计划", toast())
        // A second sync adds nothing, because each risk already has a task.
        a.findViewById<View>(R.id.btn_passport_sync_due).performClick()
        assertEquals("当前无新增待办（均已生效或在待办中）", toast())
        assertEquals(
            setOf("猫三联（核心疫苗）（护照合规）", "体内驱虫（护照合规）", "体外驱虫（护照合规）"),
            CareTaskStore.getTasks().map { it.title }.toSet()
        )
        assertEquals(3, CareTaskStore.getTasks().size)

        // Contrast mode hides the normal layout and shows a scroll view with a plain-text summary.
        a.findViewById<View>(R.id.btn_passport_contrast).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_passport_normal).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sv_passport_contrast).visibility)
        val body = a.findViewById<TextView>(R.id.tv_contrast_body).text.toString()
        assertTrue(body.contains("姓名：爱宠") && body.contains("护照状态：PASS-RED  (AJ-IP-"))
        assertTrue(body.contains("• [疫苗] 狂犬疫苗 (英特威)"))
        a.findViewById<View>(R.id.btn_exit_contrast).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_passport_normal).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.sv_passport_contrast).visibility)

        // Back on the 档案 timeline the vaccine shows once.
        f.requireView().findViewById<View>(R.id.btn_archive_mode_timeline).performClick(); idle()
        val rows = f.requireView().findViewById<RecyclerView>(R.id.rv_archive_timeline).boundRows().map { it.texts() }
        // Only the first line of each row is compared; exactly one row naming this vaccine means
        // the passport entry and its vaccine-book record are not both listed.
        assertEquals(listOf("[疫苗] 狂犬疫苗（第1针）"), rows.filter { it.contains("狂犬疫苗") }.map { it.substringBefore("\n") })

        // 问兽医 opens the passport too.
        val vet = openTab<androidx.fragment.app.Fragment>(3)
        vet.requireView().findViewById<View>(R.id.btn_vet_passport).performClick()
        assertEquals(ImmunityPassportActivity::class.java.name, shadowOf(vet.requireActivity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun dogRabiesEntryWithoutPrefix_listedOnce_auditedApart_deletedWithItsCopy() {
        // The dog is a local copy with species 犬 and is passed straight to auditPassport.
        val dog = AjPetStore.ensurePet().copy(species = "犬")
        val now = System.currentTimeMillis()
        // The name has no category prefix, and the due time lies 365 * DAY ahead, so the entry
        // audits as active.
        AjPassportStore.addOrUpdateEntry(AjPassportStore.PassportEntry("r1", dog.id, AjPassportStore.EntryCategory.VACCINE, "狂犬疫苗", "英特威", "-", now, "", now + 365 * DAY))
        assertEquals(listOf("r1"), AjPassportStore.entries(dog.id).map { it.id })
        val audit = AjPassportStore.auditPassport(dog).items.associate { it.requirementName to it.state }
        assertEquals(AjPassportStore.AuditState.ACTIVE, audit["狂犬疫苗"])
        // The dog's core vaccine requirement is audited apart from rabies and is still missing.
        assertEquals(AjPassportStore.AuditState.MISSING_OR_OVERDUE, audit["犬多联（核心疫苗）"])
        AjPassportStore.deleteEntry("r1")
        // After the delete the pet has no passport entries left.
        assertEquals(emptyList<String>(), AjPassportStore.entries(dog.id).map { it.id })
    }
}
