/*
 * Follows the boarding handover flow from the archive tab to acceptance. It seeds one active
 * course, one finished course and one task, then opens HandoverFlowActivity from the archive
 * fragment. It checks the prefilled form, saving and restoring a draft across activity instances,
 * packing supplies, generating the packet with copy and share, a daily brief, and the acceptance
 * that archives the handover, the weight and a record on the timeline. The same intent is reused
 * for every activity instance, so state carries over only through the stores and the saved draft.
 */
package com.lornera.petmemo.ui.archive

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.boundRows
import com.lornera.petmemo.clip
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.idle
import com.lornera.petmemo.latestDialog
import com.lornera.petmemo.openTab
import com.lornera.petmemo.text
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.care.CareArchiveFragment
import com.lornera.petmemo.util.AjHandoverStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandoverFlowTest {

    @Test
    fun prefillDraftSuppliesPacketBriefAndAcceptanceReachTheTimeline() {
        // An active course, twice a day for 7 days, which must appear in the prefilled medicines.
        CareMedStore.addCourse("速诺", 2, 7, "")
        // A one-day, single-dose course whose only dose is taken at once, so it is finished and
        // must not be prefilled.
        CareMedStore.toggleDose(CareMedStore.addCourse("泼尼松", 1, 1, "")!!.id, 0, 0)
        // A one-off task, which shows up in the feeding text as a recent care reminder.
        CareTaskStore.addTask("洗澡", System.currentTimeMillis(), CareRepeat.NONE)
        // The archive fragment stays alive for the whole test and is used again at the end to read
        // the timeline.
        val f = openTab<CareArchiveFragment>(4)
        val tab = f.requireActivity()
        f.requireView().findViewById<View>(R.id.btn_archive_handover).performClick()
        val intent = shadowOf(tab).nextStartedActivity
        assertEquals(HandoverFlowActivity::class.java.name, intent.component!!.className)

        // Prefilled from the pet, its medicines in use (not the finished course) and tasks; save a draft and close.
        val first = Robolectric.buildActivity(HandoverFlowActivity::class.java, intent).setup()
        first.get().let { a ->
            assertEquals("速诺", text(a, R.id.et_ho_meds))
            assertTrue(text(a, R.id.et_ho_feeding).startsWith("爱宠（猫，4.2kg）每日早晚定时喂食"))
            assertTrue(text(a, R.id.et_ho_feeding).contains("近期护理提醒：洗澡。"))
            // Six default supplies exist, none of them packed yet.
            assertEquals("已打包 0/6 项", text(a, R.id.tv_ho_pack_progress))
            a.findViewById<EditText>(R.id.et_ho_trustee).setText("萌宠寄养中心")
            a.findViewById<View>(R.id.btn_save_draft).performClick()
        }
        // Destroying the first instance makes the following instances rely only on stored state.
        first.pause().stop().destroy()

        // Closing the draft prompt with back keeps the draft and still fills the form from the stored order.
        Robolectric.buildActivity(HandoverFlowActivity::class.java, intent).setup().let { c ->
            latestDialog().first.cancel(); idle()
            assertEquals("萌宠寄养中心", text(c.get(), R.id.et_ho_trustee))
            assertEquals("速诺", text(c.get(), R.id.et_ho_meds))
            c.pause().stop().destroy()
        }

        // Reopening offers the draft; restoring it brings the typed trustee back.
        val a = Robolectric.buildActivity(HandoverFlowActivity::class.java, intent).setup().get()
        latestDialog().first.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("已恢复交接草稿", toast())
        assertEquals("萌宠寄养中心", text(a, R.id.et_ho_trustee))

        // Add a supply and pack two.
        a.findViewById<View>(R.id.btn_ho_add_supply).performClick(); idle()
        latestDialog().let { (d, inputs) -> inputs[0].setText("益生菌 5 袋"); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
        // Every child of the supply list is cast to CheckBox, so any other child type would throw
        // here.
        val boxes = a.findViewById<LinearLayout>(R.id.ll_ho_supplies).let { l -> (0 until l.childCount).map { l.getChildAt(it) as CheckBox } }
        assertEquals("益生菌 5 袋（自定义）", boxes.last().text.toString())
        boxes[0].performClick(); boxes.last().performClick()
        // The custom supply raises the total from 6 to 7, and ticking the first box and the new
        // one gives 2 packed.
        assertEquals("已打包 2/7 项", text(a, R.id.tv_ho_pack_progress))

        // Generate the packet: the receipt's trace is in the text, then copy and share it.
        a.findViewById<View>(R.id.btn_ho_generate).performClick()
        waitFor { a.findViewById<View>(R.id.tv_ho_packet_preview).visibility == View.VISIBLE }
        // The trace number is read from the active order for pet_default, the pet id these
        // assertions use throughout.
        val trace = AjHandoverStore.activeOrder("pet_default")!!.packetTraceNo
        assertTrue(trace.startsWith("AJ-HO-"))
        val packet = text(a, R.id.tv_ho_packet_preview)
        assertTrue(packet.contains("交接单号：$trace\n") && packet.contains("受托人/机构：萌宠寄养中心"))
        // The medicine supply, taken from the active course, stays unpacked, so it is neither the
        // first box nor the new one.
        assertTrue(packet.contains("  - [已打包] 益生菌 5 袋（自定义）") && packet.contains("  - [未打包] 在服药物：速诺（用药）"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_ho_packet_actions).visibility)
        a.findViewById<View>(R.id.btn_ho_copy).performClick()
        assertEquals(packet, clip())
        a.findViewById<View>(R.id.btn_ho_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(packet, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        // A daily brief.
        a.findViewById<View>(R.id.btn_ho_add_brief).performClick(); idle()
        // Only input 2, the free note, is filled; appetite and stool keep the defaults 正常 and 成形
        // seen in the brief.
        latestDialog().let { (d, inputs) -> inputs[2].setText("精神很好"); d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
        assertTrue(a.findViewById<View>(R.id.ll_ho_briefs).texts().endsWith(" · 食欲:正常 · 排便:成形\n精神很好"))
        assertEquals(1, AjHandoverStore.activeOrder("pet_default")!!.dailyBriefs.size)

        // Acceptance archives the handover, the weight and a medical record, and clears the draft.
        a.findViewById<EditText>(R.id.et_ho_accept_weight).setText("4.5")
        a.findViewById<View>(R.id.btn_ho_submit_accept).performClick()
        // Submitting acceptance finishes the activity and moves the single order to COMPLETED.
        assertTrue(a.isFinishing)
        assertEquals(AjHandoverStore.OrderStatus.COMPLETED, AjHandoverStore.orders("pet_default").single().status)
        assertEquals("萌宠寄养中心", ArchiveStore.handovers("pet_default").single().toMember)
        assertEquals(listOf(4.5f), ArchiveStore.weightRecords("pet_default").map { it.kg })
        // The draft is stored under handover_ followed by the pet id, and acceptance clears it.
        assertNull(AjMockCareEndpoint.loadDraft("handover_pet_default"))

        f.requireView().findViewById<View>(R.id.btn_archive_mode_timeline).performClick(); idle()
        val rows = f.requireView().findViewById<RecyclerView>(R.id.rv_archive_timeline).boundRows().map { it.texts() }
        assertTrue(rows.any { it.startsWith("[寄养归档] 接回验收：精神正常，皮毛良好，余粮已核对") })
        assertTrue(rows.any { it.startsWith("[体重] 4.5 kg") })
        // The handover row ends with the packet's trace number and the number of briefs.
        assertTrue(rows.any { it.startsWith("[寄养交接] 萌宠寄养中心（") && it.endsWith("单号 $trace · 简报 1 条") })

        // 要做 opens the flow too.
        val due = openTab<androidx.fragment.app.Fragment>(0)
        // The due tab at index 0 has its own button that opens the same activity.
        due.requireView().findViewById<View>(R.id.btn_due_handover).performClick()
        assertEquals(HandoverFlowActivity::class.java.name, shadowOf(due.requireActivity()).nextStartedActivity.component!!.className)
    }
}
