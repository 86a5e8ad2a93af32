package com.lornera.petmemo.ui.archive.sub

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
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.WeightRecord
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.UUID

/**
 * 体重记录子页：录入（kg + 备注）、趋势折线与历次记录列表。
 */
class ArchiveWeightFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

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
        AjArchiveSubUi.copyText(requireContext(), "weight_csv", ArchiveStore.exportWeightCsv(petId))
    }

    fun render() {
        val ctx = requireContext()
        contentRoot.removeAllViews()
        // Oldest first, as the trend needs.
        val records = ArchiveStore.weightRecords(petId)

        // ── 录入卡 ──
        val (addCard, addInner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_weight)
        addInner.addView(TextView(ctx).apply {
            text = records.lastOrNull()?.let { "共 ${records.size} 条记录  ·  最新 ${it.kg} kg" } ?: "还没有体重记录"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        val kgInput = AjArchiveSubUi.makeInput(ctx, "体重（kg，如 4.3）", "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val noteInput = AjArchiveSubUi.makeInput(ctx, "备注（选填，如 饭前 / 换粮后）", "")
        addInner.addView(kgInput)
        addInner.addView(noteInput)
        addInner.addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 记录体重") {
            val kg = kgInput.text.toString().trim().toFloatOrNull()
            if (kg == null || kg <= 0f) {
                Toast.makeText(ctx, "请填写有效体重", Toast.LENGTH_SHORT).show()
                return@makePrimaryBtn
            }
            ArchiveStore.upsertWeight(WeightRecord(UUID.randomUUID().toString(), petId, kg,
                System.currentTimeMillis(), noteInput.text.toString().trim()))
            render()
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) } })
        contentRoot.addView(addCard)

        if (records.isEmpty()) {
            contentRoot.addView(AjArchiveSubUi.makeEmptyState(ctx, "暂无体重数据", "定期称重并记录，这里会画出体重变化趋势。"))
            return
        }

        // ── 趋势卡 ──
        val (chartCard, chartInner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_weight)
        chartInner.addView(TextView(ctx).apply {
            text = "体重趋势（${records.size} 次）"
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        chartInner.addView(AjLineChartView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 150)).apply { topMargin = dp(ctx, 8) }
            // Points are spaced by index, so only the first and last dates label the axis.
            setDataWithRange(
                records.mapIndexed { i, w -> i.toFloat() to w.kg },
                null,
                records.minOf { it.kg } * 0.95f,
                records.maxOf { it.kg } * 1.05f,
                CareCalculator.formatDate(records.first().date),
                CareCalculator.formatDate(records.last().date)
            )
        })
        contentRoot.addView(chartCard)

        // ── 记录列表（最新在前） ──
        records.asReversed().forEach { w ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, null)
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                addView(TextView(ctx).apply {
                    text = "${w.kg} kg  ·  ${CareCalculator.formatDate(w.date)}"
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                })
                if (w.note.isNotBlank()) addView(TextView(ctx).apply {
                    text = w.note
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                })
            })
            row.addView(AjArchiveSubUi.makeOutlineBtn(ctx, "删除") {
                AjConfirmDialog.show(ctx, "删除体重记录", "确认删除 ${CareCalculator.formatDate(w.date)} 的 ${w.kg} kg？",
                    destructive = true, onConfirm = {
                        ArchiveStore.deleteWeight(w.id)
                        render()
                    })
            })
            inner.addView(row)
            contentRoot.addView(card)
        }
    }
}
