/*
 * Tests the preventive checklist wizard. The due tab's button starts CarePreventiveWizardActivity,
 * and the species and age radio buttons rebuild the checklist. Confirm adds each ticked item to
 * CareTaskStore as a task and then finishes the wizard. Checklist rows are CheckBoxes read
 * directly from the LinearLayout, and the added tasks keep their order.
 */
package com.lornera.petmemo.ui.care

import android.widget.CheckBox
import android.widget.LinearLayout
import com.lornera.petmemo.DAY
import com.lornera.petmemo.R
import com.lornera.petmemo.click
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.openTab
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.onboarding.CarePreventiveWizardActivity
import com.lornera.petmemo.util.CareTaskStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarePreventiveWizardTest {

    @Test
    fun speciesAndAgeChangeTheChecklistAndConfirmAddsTheTickedItems() {
        val due = openTab<CareDueFragment>(0)
        due.requireView().click("生成预防清单")
        val started = shadowOf(due.requireActivity()).nextStartedActivity
        assertEquals(CarePreventiveWizardActivity::class.java.name, started.component!!.className)
        val wizard = Robolectric.buildActivity(CarePreventiveWizardActivity::class.java, started).setup().get()
        val list = wizard.findViewById<LinearLayout>(R.id.ll_preventive_checklist)
        fun labels() = (0 until list.childCount).map { (list.getChildAt(it) as CheckBox).text.toString() }
        assertEquals("年度体检（一次）", labels().first()) // cat, adult

        wizard.findViewById<android.view.View>(R.id.rb_dog).performClick()
        wizard.findViewById<android.view.View>(R.id.rb_young).performClick()
        assertEquals(
            listOf("疫苗第三针（一次）", "体内驱虫（每月）", "体外驱虫（每月）", "社会化短遛（每周）", "芯片/狂犬证（一次）"),
            labels(),
        )
        (list.getChildAt(3) as CheckBox).isChecked = false
        // With the fourth item (社会化短遛) unticked, four items are added.
        wizard.findViewById<android.view.View>(R.id.btn_confirm).performClick()

        val today = CareTaskStore.startOfDay(System.currentTimeMillis())
        val tasks = CareTaskStore.getTasks()
        // The stored titles drop the bracketed repeat label.
        assertEquals(listOf("疫苗第三针", "体内驱虫", "体外驱虫", "芯片/狂犬证"), tasks.map { it.title })
        // Adding half a day before dividing rounds to the nearest whole day, so a due time
        // slightly off a boundary still reads as 21, 30, 30 and 45 days ahead.
        assertEquals(listOf(21, 30, 30, 45), tasks.map { ((it.dueAt - today + DAY / 2) / DAY).toInt() })
        // The 每月 item becomes a monthly task.
        assertEquals(CareRepeat.MONTH, tasks[1].repeat)
        assertEquals("已加入养护待办", toast())
        assertTrue(wizard.isFinishing)
    }
}
