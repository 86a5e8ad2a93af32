/*
 * Exercises the handover page: creating a handover in its dialog with both names, a note, one
 * ticked item and two signatures. It then checks the stored record, the page summary, the copied
 * text, deletion after confirmation and the host action that starts HandoverFlowActivity. The draw
 * extension feeds one short stroke to a signature view. The failed first save shows that clearing
 * one signature blocks saving until that signature is drawn again.
 */
package com.lornera.petmemo.ui.archive

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.EditText
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.idle
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.widget.AjSignatureView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ArchiveHandoverPageTest {

    /**
     * Sends a down, a move and an up event whose points step by 20 in x and 15 in y: (10,10),
     * (30,25), (50,40), giving each signature a non-empty stroke.
     */
    private fun AjSignatureView.draw() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        .forEachIndexed { i, action ->
            dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f + 20 * i, 10f + 15 * i, 0))
        }

    @Test
    fun newFromChecklistWithSignaturesCopyDeleteAndFlow() {
        val a = openHost("handover").get()
        a.page.click("+ 新建交接")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's EditTexts are destructured in view order: the giver, the receiver and the
        // note.
        val (from, to, note) = d.window!!.decorView.all<EditText>()
        from.setText("主人A"); to.setText("代养B"); note.setText("每晚锁好阳台门")
        val checks = d.window!!.decorView.all<CheckBox>()
        assertEquals(2, checks.size) // the fallback checklist when no course or task exists
        checks[0].performClick()
        val (s1, s2) = d.window!!.decorView.all<AjSignatureView>()
        s1.draw(); s2.draw()
        // last picks the second 清除签名 link, so only the second signature is cleared; that is why
        // only s2 is drawn again below.
        d.window!!.decorView.all<android.widget.TextView>().last { it.text == "清除签名" }.performClick()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("请填写双方姓名并完成双方签名", toast())
        s2.draw()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val h = ArchiveStore.handovers(AjPetStore.currentPetId()).single()
        // After a save with both signatures drawn, toSign holds the literal sign_stroke_verified.
        assertEquals("sign_stroke_verified", h.toSign)
        assertTrue(a.page.texts(), a.page.texts().contains("主人A → 代养B"))
        // 1/2 follows from ticking only the first of the two fallback checklist items.
        assertTrue(a.page.texts().contains("核对项 1/2  ·  双方已签名\n嘱咐：每晚锁好阳台门"))

        a.page.click("复制交接单")
        val text = clip()
        assertTrue(text, text.startsWith("【安迹 · 交接清单】\n交出人：主人A  ->  接收人：代养B"))
        // In the copied text only the first item carries [✓]; the second, marked [重要], stays [ ].
        assertTrue(text, text.endsWith("特别嘱咐：每晚锁好阳台门\n核对项（1/2）：\n  [✓] 每日按时添粮换水（确认饮水充足、餐量正常）\n" +
            "  [ ] 观察排泄与精神状态 [重要]（异常时第一时间联系紧急联系人）"))

        a.page.click("删除")
        confirmDialog()
        assertTrue(ArchiveStore.handovers(AjPetStore.currentPetId()).isEmpty())

        hostAction(a)
        // The host action must launch HandoverFlowActivity as the next started activity.
        assertEquals(HandoverFlowActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
