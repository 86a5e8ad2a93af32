/*
 * Seeds tasks and medicine courses, then checks that the vet page's reference line, symptom chips
 * and free note combine into one summary. The test also checks that the summary is copied to the
 * clipboard, reported in a toast and stored in CareVetStore. The steps depend on each other: the
 * expected summary is built from the refs string, and copying has to come after the chips and the
 * note are set.
 */
package com.lornera.petmemo.ui.care

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.openTab
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.archive.ImmunityPassportActivity
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.util.CareVetStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CareVetFragmentTest {

    @Test
    fun referencesChipsNoteBuildTheSummaryThatIsCopiedAndSaved() {
        // Tasks are placed relative to the start of today. The ones at yesterday and two days
        // ahead show in the refs, and the one thirty days ahead does not.
        val today = CareTaskStore.startOfDay(System.currentTimeMillis())
        CareTaskStore.addTask("体内驱虫", today - DAY, CareRepeat.MONTH)
        CareTaskStore.addTask("换水", today + 2 * DAY, CareRepeat.WEEK)
        CareTaskStore.addTask("年度体检", today + 30 * DAY, CareRepeat.NONE)
        CareMedStore.addCourse("阿莫西林", 2, 7, "")
        // A finished course (its one dose ticked) is no longer a medicine in use.
        CareMedStore.toggleDose(CareMedStore.addCourse("泼尼松", 1, 1, "")!!.id, 0, 0)
        val fragment = openTab<CareVetFragment>(3)
        val page = fragment.requireView()
        val refs = "近期待办：体内驱虫；换水\n在用药物：阿莫西林"
        // Only 阿莫西林 is listed, because 泼尼松's single dose was ticked.
        assertEquals(refs, page.findViewById<TextView>(R.id.tv_vet_refs).text.toString())

        val chips = page.findViewById<LinearLayout>(R.id.ll_vet_chips)
        chips.click("精神")
        assertEquals("精神·有变化", (chips.getChildAt(0) as TextView).text)
        chips.click("精神·有变化")
        // A second tap on the first chip moves it on from 有变化 to 没注意, so repeated taps cycle
        // through states.
        assertEquals("精神·没注意", (chips.getChildAt(0) as TextView).text)
        chips.click("食欲")
        page.findViewById<EditText>(R.id.et_vet_note).setText("昨晚吐了两次")
        // Chips left untapped read 正常. The chip items are joined with the Chinese comma on a line
        // between the refs and the note.
        val summary = "$refs\n精神没注意，食欲有变化，喝水正常，呕吐正常，便便正常，上次驱虫正常\n昨晚吐了两次"
        assertEquals(summary, page.findViewById<TextView>(R.id.tv_vet_summary).text.toString())

        page.click("复制摘要")
        assertEquals(summary, clip())
        assertEquals("摘要已复制并保存", toast())
        assertEquals(summary, CareVetStore.load().single().text)

        page.click("免疫护照")
        // The passport button is checked only through the class name of the next started activity.
        assertEquals(ImmunityPassportActivity::class.java.name, shadowOf(fragment.requireActivity()).nextStartedActivity.component!!.className)
    }
}
