/*
 * Lists the current pet's visit records and adds new ones through a dialog. render rebuilds the
 * page from ArchiveStore: a count card with an add button, then an empty state or one card per
 * record. Each card shows the record's date, a delete button, the text from
 * ArchiveStore.buildVisitSummary, and optional advice and review lines. The dialog requires a
 * hospital and a diagnosis and saves a record dated now; deleting and saving both end by calling
 * render. The host's action button copies ArchiveStore.exportMedicalSummary for the pet to the
 * clipboard.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.MedicalRecord
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.UUID

/**
 * 就诊病历子页：病历列表（就诊摘要 / 医嘱 / 复诊），新增与删除。
 */
class ArchiveMedicalFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * petId is read from AjPetStore in onViewCreated and contentRoot is set in onCreateView;
     * render needs both.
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
        // Copies the whole summary text for the current pet; the only visible result is the copy
        // toast.
        AjArchiveSubUi.copyText(requireContext(), "medical_summary", ArchiveStore.exportMedicalSummary(petId))
    }

    fun render() {
        val ctx = requireContext()
        // Removes the last build first, so each call shows the store's current state exactly once.
        contentRoot.removeAllViews()
        // Newest first.
        val records = ArchiveStore.medicalRecords(petId)

        val (topCard, top) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_medical)
        top.addView(TextView(ctx).apply {
            text = "已归档 ${records.size} 份病历"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        top.addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 新增病历") { openAddDialog() }.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
        })
        contentRoot.addView(topCard)

        if (records.isEmpty()) {
            contentRoot.addView(AjArchiveSubUi.makeEmptyState(ctx, "暂无就诊病历", "每次就诊后记下医院、主诉、诊断与医嘱，复诊时一键导出给医生。"))
            return
        }

        records.forEach { r ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_medical)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(ctx).apply {
                text = CareCalculator.formatDate(r.date)
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                // Zero width with weight 1 pushes the delete button to the row's right end.
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            })
            row.addView(AjArchiveSubUi.makeOutlineBtn(ctx, "删除") {
                // The confirmation names both the date and the hospital, so the user can tell
                // similar records apart.
                AjConfirmDialog.show(ctx, "删除病历", "确认删除 ${CareCalculator.formatDate(r.date)} 在 ${r.hospital} 的就诊记录？",
                    destructive = true, onConfirm = {
                        ArchiveStore.deleteMedical(r.id)
                        render()
                    })
            })
            inner.addView(row)
            inner.addView(TextView(ctx).apply {
                text = ArchiveStore.buildVisitSummary(r)
                textSize = 13f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            // Each line appears only if it has content: advice when not blank, the review date
            // when above 0. A record with blank advice and a review date of 0 gets no extra text
            // view at all.
            val extra = listOfNotNull(
                r.advice.takeIf { it.isNotBlank() }?.let { "医嘱：$it" },
                r.nextReviewAt.takeIf { it > 0 }?.let { "复诊：${CareCalculator.formatDate(it)}" }
            )
            if (extra.isNotEmpty()) inner.addView(TextView(ctx).apply {
                text = extra.joinToString("\n")
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, dp(ctx, 4), 0, 0)
            })
            contentRoot.addView(card)
        }
    }

    private fun openAddDialog() {
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(ctx, 18)
            setPadding(p, p / 2, p, p / 2)
        }
        val hospitalIn = AjArchiveSubUi.makeInput(ctx, "就诊医院", "")
        val complaintIn = AjArchiveSubUi.makeInput(ctx, "主诉（如 食欲下降两天）", "")
        val diagnosisIn = AjArchiveSubUi.makeInput(ctx, "诊断", "")
        val adviceIn = AjArchiveSubUi.makeInput(ctx, "医嘱（选填）", "")
        listOf(hospitalIn, complaintIn, diagnosisIn, adviceIn).forEach { box.addView(it) }

        // The positive button uses the builder's click handler. The dialog therefore closes after
        // the handler runs, including when the check below fails and nothing is saved.
        AlertDialog.Builder(ctx)
            .setTitle("新增就诊病历")
            .setView(box)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存") { _, _ ->
                val hospital = hospitalIn.text.toString().trim()
                val diagnosis = diagnosisIn.text.toString().trim()
                // Only hospital and diagnosis are required; complaint and advice may be blank
                // after trimming.
                if (hospital.isEmpty() || diagnosis.isEmpty()) {
                    Toast.makeText(ctx, "请填写医院和诊断", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The visit is recorded as today's, with no review date and no exam items.
                ArchiveStore.upsertMedical(MedicalRecord(
                    UUID.randomUUID().toString(), petId, hospital, System.currentTimeMillis(),
                    complaintIn.text.toString().trim(), diagnosis, adviceIn.text.toString().trim(),
                    0L, emptyList()
                ))
                // Rebuilds the list so the new record appears with the rest.
                render()
            }
            .show()
    }
}
