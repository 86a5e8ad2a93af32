/*
 * Covers the vaccine book: adding a record with a next-due date 30 days ahead, bulk import from
 * pasted lines, list order, the exported text and deletion of the newest record. The import lines
 * show that dates with dashes and with slashes are both parsed. A line without a date is counted
 * as unrecognised rather than failing the whole import.
 */
package com.lornera.petmemo.ui.archive

import com.lornera.petmemo.R
import com.lornera.petmemo.click
import com.lornera.petmemo.clip
import com.lornera.petmemo.confirmDialog
import com.lornera.petmemo.fillAlert
import com.lornera.petmemo.hostAction
import com.lornera.petmemo.openHost
import com.lornera.petmemo.page
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ArchiveVaccinePageTest {

    @Test
    fun addImportNextDueDeleteAndExport() {
        val a = openHost("vaccine").get()
        val next = CareCalculator.formatDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30))
        a.page.click("+ 添加接种记录")
        // Fields in order: name, date given, dose number, next-due date, clinic, maker and batch.
        fillAlert("狂犬疫苗", "2024-05-01", "2", next, "安心医院", "硕腾", "B77")
        assertTrue(a.page.texts().contains("下一针：狂犬疫苗  ·  $next"))
        assertTrue(a.page.texts().contains("狂犬疫苗  第2针\n删除\n2024-05-01  ·  安心医院  ·  硕腾  ·  批号 B77\n下次：$next"))

        a.page.click(a.getString(R.string.aj_vaccine_import))
        fillAlert("2023-03-01 猫三联 第1针\n2023/04/01 猫三联 第2针\n去年打过一针")
        assertEquals("已导入 2 条，1 行无法识别", toast())
        val pet = AjPetStore.currentPetId()
        // The store returns records ordered by date given, oldest first.
        assertEquals(listOf("猫三联" to 1, "猫三联" to 2, "狂犬疫苗" to 2),
            ArchiveStore.vaccines(pet).map { it.vaccineName to it.doseIndex })
        assertTrue(a.page.texts().contains("猫三联  第2针\n删除\n2023-04-01"))

        hostAction(a)
        // Imported entries have no maker or batch, hence the empty column between the bars and no
        // batch or next-due part.
        assertEquals("猫三联 |  | 2023-03-01\n猫三联 |  | 2023-04-01\n狂犬疫苗 | 硕腾 | 批号:B77 | 2024-05-01 → 下次:$next", clip())

        a.page.click("删除") // the newest record comes first
        confirmDialog()
        assertEquals(2, ArchiveStore.vaccines(pet).size)
        // Only the deleted record had a next-due date, so removing it leaves nothing due.
        assertTrue(a.page.texts().contains("暂无待接种的疫苗"))
    }
}
