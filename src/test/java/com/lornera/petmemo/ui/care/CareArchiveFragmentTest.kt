/*
 * Checks the archive tab, opened with openTab(4). Folder cards start empty, the seed button fills
 * sample records, and each card opens AjArchiveHostActivity with its type. The timeline mode
 * merges records, and its search box filters them. Counts are read from the bound RecyclerView
 * rows, so they reflect what the adapter rendered. Host activities are built from the intents the
 * cards start, which ties card order to the types list.
 */
package com.lornera.petmemo.ui.care

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.boundRows
import com.lornera.petmemo.idle
import com.lornera.petmemo.openTab
import com.lornera.petmemo.texts
import com.lornera.petmemo.toast
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CareArchiveFragmentTest {

    @Test
    fun foldersSeedTimelineAndSearch() {
        val f = openTab<CareArchiveFragment>(4)
        val act = f.requireActivity()
        val root = f.requireView()
        val rvFolders = root.findViewById<RecyclerView>(R.id.rv_archive)
        // Maps each bound card's title to its count text, for example 疫苗本 to "0 条".
        fun counts() = rvFolders.boundRows().associate {
            it.findViewById<TextView>(R.id.tv_title).text.toString() to it.findViewById<TextView>(R.id.tv_count).text.toString()
        }
        assertEquals("0 条", counts()["疫苗本"])

        root.findViewById<View>(R.id.btn_seed).performClick(); idle()
        assertEquals("已填充 75 条示例数据", toast())
        assertEquals(
            mapOf("疫苗本" to "6 条", "就诊病历" to "4 条", "体重记录" to "14 条", "用药史" to "30 条", "检验指标" to "8 条",
                "护理 SOP" to "8 条", "执行依从性" to "30 条", "交接记录" to "1 条", "护理周报" to "4 条"),
            counts()
        )

        // Each card opens the host with its type; the host shows the card's title, colour and action.
        val types = listOf("vaccine", "medical", "weight", "med", "lab", "sop", "adherence", "handover", "weekly")
        // Cards are bound in the same order as types, so index i pairs each card with its expected
        // EXTRA_TYPE.
        rvFolders.boundRows().forEachIndexed { i, card ->
            card.performClick()
            // nextStartedActivity pops each queued intent, so every card is checked against its
            // own intent.
            val intent = shadowOf(act).nextStartedActivity
            assertEquals(types[i], intent.getStringExtra(AjArchiveHostActivity.EXTRA_TYPE))
            val h = Robolectric.buildActivity(AjArchiveHostActivity::class.java, intent).setup().get()
            assertEquals(card.findViewById<TextView>(R.id.tv_title).text, h.findViewById<TextView>(R.id.tv_host_title).text)
            // The host's top bar takes the card's tag-bar colour. The casts fail if either
            // background is not a ColorDrawable.
            assertEquals(
                (card.findViewById<View>(R.id.v_archive_tag_bar).background as ColorDrawable).color,
                (h.findViewById<View>(R.id.v_host_top_bar).background as ColorDrawable).color
            )
            val action = h.findViewById<TextView>(R.id.btn_host_action)
            // adherence expects no action. takeIf turns a hidden button into null, so visibility
            // and text are checked in one assertion.
            val expected = when (types[i]) { "adherence" -> null; "sop" -> "+ 新建SOP"; "handover" -> "寄养全流程"; else -> "导出" }
            assertEquals(expected, action.text.toString().takeIf { action.visibility == View.VISIBLE })
        }

        // Timeline: vaccines, medical records and weights merged, newest first.
        root.findViewById<View>(R.id.btn_archive_mode_timeline).performClick(); idle()
        val rvTimeline = root.findViewById<RecyclerView>(R.id.rv_archive_timeline)
        assertEquals(View.VISIBLE, rvTimeline.visibility)
        val rows = rvTimeline.boundRows().map { it.texts() }
        // 24 timeline rows are the seeded vaccines, medical records and weights: 6 + 4 + 14.
        assertEquals(24, rows.size)
        // After seeding, a weight record is the newest entry.
        assertTrue(rows[0].startsWith("[体重]"))
        // Each row's second line starts with a 10-character date. A descending string sort equals
        // date order for a fixed-width, year-first format.
        val dates = rows.map { it.substringAfter("\n").take(10) }
        assertEquals(dates.sortedDescending(), dates)
        assertTrue(rows.any { it.startsWith("[疫苗]") } && rows.any { it.startsWith("[病历]") })

        // The search box filters the timeline; no match shows the empty state.
        val search = root.findViewById<EditText>(R.id.et_archive_search)
        search.setText("狂犬"); idle()
        val hits = rvTimeline.boundRows().map { it.texts() }
        // Three merged rows mention 狂犬, and every hit must contain it.
        assertEquals(3, hits.size)
        assertTrue(hits.all { it.contains("狂犬") })
        search.setText("没有这条"); idle()
        // A search with no match shows the empty block with the timeline-empty string.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_archive_empty).visibility)
        assertEquals(f.getString(R.string.aj_archive_timeline_empty), root.findViewById<TextView>(R.id.tv_archive_empty).text)
    }
}
