/*
 * Records one weight through the page's inline fields, then checks the stored value and the chart
 * that appears once there is data. It also checks the CSV export, and that deleting the record
 * removes both the chart and the data.
 */
package com.lornera.petmemo.ui.archive

import android.widget.EditText
import com.lornera.petmemo.all
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArchiveWeightPageTest {

    @Test
    fun addChartDeleteAndExport() {
        val a = openHost("weight").get()
        val (kg, note) = a.page.all<EditText>()
        kg.setText("4.3")
        note.setText("饭前, 空腹")
        a.page.click("+ 记录体重")

        val stored = ArchiveStore.weightRecords(AjPetStore.currentPetId()).single()
        assertEquals(4.3f, stored.kg)
        assertEquals(1, a.page.all<AjLineChartView>().size)
        val today = CareCalculator.formatDate(System.currentTimeMillis())
        assertTrue(a.page.texts(), a.page.texts().contains("4.3 kg  ·  $today\n饭前, 空腹"))

        hostAction(a)
        // In the CSV row the comma in the note is replaced by a space, which together with the
        // space already after it gives two; the row keeps three columns.
        assertEquals("日期,体重(kg),备注\n$today,4.3,饭前  空腹", clip())

        a.page.click("删除")
        confirmDialog()
        assertTrue(ArchiveStore.weightRecords(AjPetStore.currentPetId()).isEmpty())
        // With no records left, the chart view is removed from the page.
        assertTrue(a.page.all<AjLineChartView>().isEmpty())
        assertTrue(a.page.texts().contains("暂无体重数据"))
    }
}
