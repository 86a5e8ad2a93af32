/*
 * Shows the current pet's vaccination book and adds records either by hand or by pasting lines of
 * text. render rebuilds the page from ArchiveStore: a summary card with the next due dose from
 * nextVaccine, the dose count and two add buttons. Below it comes an empty state, or one card per
 * record in the reverse of the stored order. Both dialogs turn date text into timestamps through
 * parseDate, store VaccineRecord objects via upsertVaccine, and then call render. The host's
 * action button copies the exported vaccine book to the clipboard.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.VaccineRecord
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * 疫苗本子页：下一针提醒、接种记录列表、手动添加与粘贴文本批量导入。
 */
class ArchiveVaccineFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * Read in onViewCreated; render and both dialogs use it, so none of them may run before that.
     */
    private lateinit var petId: String
    private lateinit var contentRoot: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val (page, content) = AjArchiveSubUi.makePage(requireContext())
        contentRoot = content
        return page
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petId = AjPetStore.currentPetId()
        render()
    }

    override fun onHostActionClick() {
        AjArchiveSubUi.copyText(requireContext(), "vaccine_book", ArchiveStore.exportVaccineBook(petId))
    }

    fun render() {
        val ctx = requireContext()
        contentRoot.removeAllViews()
        val vaccines = ArchiveStore.vaccines(petId)
        // Null when no dose is pending, which switches the headline to "暂无待接种的疫苗".
        val next = ArchiveStore.nextVaccine(petId)

        // ── 总览卡：下一针 + 添加 / 导入 ──
        val (topCard, top) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_vaccine)
        top.addView(TextView(ctx).apply {
            text = if (next != null) "下一针：${next.vaccineName}  ·  ${CareCalculator.formatDate(next.nextDate)}" else "暂无待接种的疫苗"
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        top.addView(TextView(ctx).apply {
            text = "已记录 ${vaccines.size} 剂接种"
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
            setPadding(0, dp(ctx, 4), 0, 0)
        })
        top.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
            addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 添加接种记录") { openAddDialog() }.apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            // Opens the paste dialog, whose title reuses this same string resource.
            addView(AjArchiveSubUi.makeOutlineBtn(ctx, getString(R.string.aj_vaccine_import)) { openImportDialog() }.apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 8) }
            })
        })
        contentRoot.addView(topCard)

        if (vaccines.isEmpty()) {
            contentRoot.addView(AjArchiveSubUi.makeEmptyState(ctx, "疫苗本还是空的", "添加接种记录，或把接种本上的记录按行粘贴导入。"))
            return
        }

        // ── 接种记录（最近在前） ──
        vaccines.asReversed().forEach { v ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_vaccine)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(ctx).apply {
                text = "${v.vaccineName}  第${v.doseIndex}针"
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            // Deletion runs only after confirmation, and the page is then rebuilt from the store.
            row.addView(AjArchiveSubUi.makeOutlineBtn(ctx, "删除") {
                AjConfirmDialog.show(ctx, "删除接种记录", "确认删除「${v.vaccineName}」${CareCalculator.formatDate(v.date)} 的记录？",
                    destructive = true, onConfirm = {
                        ArchiveStore.deleteVaccine(v.id)
                        render()
                    })
            })
            inner.addView(row)
            inner.addView(TextView(ctx).apply {
                // Blank parts are dropped before joining, so a record with only a date and a maker
                // reads "date · maker". An empty batch becomes "" and is filtered out the same
                // way. The next-date line is added only when nextDate is above 0.
                text = listOf(CareCalculator.formatDate(v.date), v.hospital, v.manufacturer,
                    v.batchNo.takeIf { it.isNotBlank() }?.let { "批号 $it" } ?: "")
                    .filter { it.isNotBlank() }.joinToString("  ·  ") +
                    if (v.nextDate > 0) "\n下次：${CareCalculator.formatDate(v.nextDate)}" else ""
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            contentRoot.addView(card)
        }
    }

    /** "yyyy-MM-dd"（也接受 "/"）转时间戳，无法解析时为 null。 */
    private fun parseDate(text: String): Long? =
        runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(text.trim().replace('/', '-'))!!.time }.getOrNull()

    private fun openAddDialog() {
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(ctx, 18)
            setPadding(p, p / 2, p, p / 2)
        }
        val nameIn = AjArchiveSubUi.makeInput(ctx, "疫苗名称（如 猫三联 / 狂犬疫苗）", "")
        // Starts as today's date from CareCalculator.formatDate; the value still goes through
        // parseDate on save.
        val dateIn = AjArchiveSubUi.makeInput(ctx, "接种日期 yyyy-MM-dd", CareCalculator.formatDate(System.currentTimeMillis()))
        // Numeric keyboard; on save, blank or unreadable text falls back to dose 1.
        val doseIn = AjArchiveSubUi.makeInput(ctx, "第几针", "1", InputType.TYPE_CLASS_NUMBER)
        val nextIn = AjArchiveSubUi.makeInput(ctx, "下次接种日期 yyyy-MM-dd（选填）", "")
        val hospitalIn = AjArchiveSubUi.makeInput(ctx, "接种医院（选填）", "")
        val makerIn = AjArchiveSubUi.makeInput(ctx, "厂家（选填）", "")
        val batchIn = AjArchiveSubUi.makeInput(ctx, "批号（选填）", "")
        listOf(nameIn, dateIn, doseIn, nextIn, hospitalIn, makerIn, batchIn).forEach { box.addView(it) }

        // The seven inputs sit in a ScrollView so every field stays reachable on short screens.
        AlertDialog.Builder(ctx)
            .setTitle("添加接种记录")
            .setView(ScrollView(ctx).apply { addView(box) })
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存") { _, _ ->
                val name = nameIn.text.toString().trim()
                val date = parseDate(dateIn.text.toString())
                // A blank next date means no next dose (0); a filled one must parse.
                val next = if (nextIn.text.isBlank()) 0L else parseDate(nextIn.text.toString())
                // Any one of these stops the save: an empty name, an unreadable vaccination date,
                // or a next date that was filled in but did not parse. Returning here still lets
                // the dialog close.
                if (name.isEmpty() || date == null || next == null) {
                    Toast.makeText(ctx, "请填写疫苗名称和正确的日期（yyyy-MM-dd）", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Arguments follow the constructor's order: id, pet, name, maker, batch, date,
                // next date, hospital, dose.
                ArchiveStore.upsertVaccine(VaccineRecord(
                    UUID.randomUUID().toString(), petId, name,
                    makerIn.text.toString().trim(), batchIn.text.toString().trim(),
                    date, next, hospitalIn.text.toString().trim(),
                    doseIn.text.toString().toIntOrNull() ?: 1
                ))
                render()
            }
            .show()
    }

    private fun openImportDialog() {
        val ctx = requireContext()
        val input = AjArchiveSubUi.makeInput(ctx, "每行一条：2025-03-01 猫三联 第1针", "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE).apply {
            // At least four visible lines, with text starting at the top, for pasting several rows
            // at once.
            minLines = 4
            gravity = Gravity.TOP
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.aj_vaccine_import)
            .setView(LinearLayout(ctx).apply {
                val p = dp(ctx, 18)
                setPadding(p, p / 2, p, p / 2)
                addView(input)
            })
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("导入") { _, _ ->
                val result = ArchiveStore.parseVaccineText(input.text.toString())
                var imported = 0
                for (p in result.ok) {
                    // A line whose date text will not parse is skipped here and counted as failed
                    // below.
                    val date = parseDate(p.dateText) ?: continue
                    // "第2针" gives dose 2; a line without a dose tag counts as the first dose.
                    val dose = p.doseTag.filter { it.isDigit() }.toIntOrNull() ?: 1
                    // Pasted lines carry only a date, a name and a dose. Maker, batch and hospital
                    // are empty and the next date is 0, so these records never show a "下次" line.
                    ArchiveStore.upsertVaccine(VaccineRecord(UUID.randomUUID().toString(), petId, p.name, "", "", date, 0L, "", dose))
                    imported++
                }
                // Counts unparsed lines plus ok lines with bad dates. Five ok lines, one with a
                // bad date, plus two failed lines give imported 4 and failed 3.
                val failed = result.failed.size + result.ok.size - imported
                Toast.makeText(ctx, "已导入 $imported 条，$failed 行无法识别", Toast.LENGTH_LONG).show()
                // The toast reports only the counts; render then shows the imported records in the
                // list.
                render()
            }
            .show()
    }
}
