/*
 * Shows a pet's lab results on one scrolling page and lets the user add a new result. onCreateView
 * builds an empty vertical container, onViewCreated reads the current pet id and calls render, and
 * render clears and rebuilds every card from ArchiveStore each time it runs. The two state fields,
 * onlyAbnormal and selectedMetric, are changed by button and chip taps, which then call render
 * again. openAddLabDialog saves an item through ArchiveStore.upsertMedical, submits it to
 * AjMockCareEndpoint and re-renders when the receipt arrives, while the host action hands an
 * exported summary to copyText.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.ExamItem
import com.lornera.petmemo.data.MedicalRecord
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.UUID

/**
 * 化验检验子页。
 *
 * 结构：
 *  · 顶部数据总览卡（已归档几份化验单 · 共 N 项指标 · 异常 M 项）+「录入检验指标」与「仅看异常 / 查看全部」按钮
 *  · 指标 chip 横滑切换，下方折线趋势图
 *  · 化验单列表：日期 · 医院 · 指标行（名称 / 数值 / 单位 / 正常-异常标签）
 *  · 异常指标用红色数值 + 「异常」标签高亮
 */
class ArchiveLabFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * Set in onViewCreated; onHostActionClick and render both read it, so neither may run before
     * that call.
     */
    private lateinit var petId: String
    /**
     * Assigned in onCreateView; render removes and refills its children on every pass.
     */
    private lateinit var contentRoot: LinearLayout
    /**
     * Only filters the record list; the overview counts and the trend chart always use every item.
     */
    private var onlyAbnormal = false
    /**
     * Metric whose chip is highlighted and whose trend is charted; render resets it, and it stays
     * null only when no record has any exam item.
     */
    private var selectedMetric: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
        }
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 32))
        }
        contentRoot = layout
        scroll.addView(layout)
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petId = AjPetStore.currentPetId()
        render()
    }

    /**
     * Passes the current pet's lab summary from ArchiveStore to AjArchiveSubUi.copyText under the
     * label "lab_summary".
     */
    override fun onHostActionClick() {
        AjArchiveSubUi.copyText(requireContext(), "lab_summary", ArchiveStore.exportLabSummary(petId))
    }

    /**
     * Rebuilds the whole page from stored data, so repeated calls never stack duplicate views;
     * requireContext makes it throw if the fragment is not attached.
     */
    fun render() {
        val ctx = requireContext()
        val root = contentRoot
        root.removeAllViews()

        // Records without exam items are dropped, so every remaining record holds at least one
        // item.
        val records = ArchiveStore.medicalRecords(petId).filter { it.examItems.isNotEmpty() }
        // One pair per item, tagged with its record: records with 3 and 2 items give 5 pairs.
        val allItems = records.flatMap { r -> r.examItems.map { item -> r to item } }
        val abnormalCount = allItems.count { it.second.abnormal }
        // distinct keeps first-seen order, which fixes the chip order and the default metric.
        val metricNames = allItems.map { it.second.name }.distinct()
        // Falls back to the first metric when nothing is chosen or the stored choice no longer
        // appears in the data.
        if (selectedMetric == null || selectedMetric !in metricNames) {
            selectedMetric = metricNames.firstOrNull()
        }

        // ── 顶部数据总览卡 ──
        val (overviewCard, overviewInner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_lab)
        overviewInner.addView(TextView(ctx).apply {
            text = "已归档 ${records.size} 份化验单  ·  共 ${allItems.size} 项指标（异常 $abnormalCount 项）"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        val actRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
        }
        actRow.addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 录入检验指标") { openAddLabDialog() }.apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })
        // The label always names the other mode, and the count shown is the abnormal total over
        // all records.
        actRow.addView(AjArchiveSubUi.makeOutlineBtn(
            ctx, if (onlyAbnormal) "查看全部" else "仅看异常 ($abnormalCount)"
        ) {
            onlyAbnormal = !onlyAbnormal
            render()
        }.apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 8) } })
        overviewInner.addView(actRow)
        root.addView(overviewCard)

        // With no items at all only the overview card and this empty state appear; the chart and
        // list are skipped.
        if (allItems.isEmpty()) {
            root.addView(AjArchiveSubUi.makeEmptyState(
                ctx, "暂无检验单数据",
                "可点击「+ 录入检验指标」记录血常规/生化关键项，追踪历史变化趋势。",
                "录入检验单"
            ) { openAddLabDialog() })
            return
        }

        // ── 指标变化卡（chip + 折线趋势） ──
        if (metricNames.isNotEmpty()) {
            val chipScroll = HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 10) }
            }
            val chipRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            // Each chip tap stores its name and re-renders, which moves the highlight and redraws
            // the chart.
            metricNames.forEach { name ->
                chipRow.addView(AjArchiveSubUi.makeChip(ctx, name, selectedMetric == name) {
                    selectedMetric = name
                    render()
                })
            }
            chipScroll.addView(chipRow)
            root.addView(chipScroll)

            val metric = selectedMetric
            if (metric != null) {
                // Pairs of timestamp and raw value text for this metric.
                val trend = ArchiveStore.examTrend(petId, metric)
                // 只保留能解析出数值的结果
                val numericTrend = trend.mapNotNull { (ts, raw) ->
                    val num = Regex("[-+]?\\d*\\.?\\d+").find(raw)?.value?.toFloatOrNull() ?: return@mapNotNull null
                    ts to num
                }
                if (numericTrend.isNotEmpty()) {
                    val (trendCard, trendInner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_lab)
                    val trendHeader = TextView(ctx).apply {
                        // Reads the unfiltered trend, so the "latest" value shown can be one the
                        // chart dropped.
                        val last = trend.last()
                        text = "「$metric」历次趋势 · 最新：${last.second}（${CareCalculator.formatDate(last.first)}）"
                        textSize = 13f
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                    }
                    trendInner.addView(trendHeader)
                    // y 轴范围在最小/最大值上下留出余量
                    val yMin = (numericTrend.minOf { it.second } * 0.85f).coerceAtLeast(0f)
                    val yMax = (numericTrend.maxOf { it.second } * 1.15f).coerceAtLeast(yMin + 1f)
                    val chart = AjLineChartView(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 150)).apply {
                            topMargin = dp(ctx, 8)
                        }
                        // x is the point index, so points are evenly spaced whatever the dates;
                        // only the first and last dates are passed as labels, and the selection
                        // callback maps an index back into numericTrend.
                        setDataWithRange(
                            numericTrend.mapIndexed { index, pair -> index.toFloat() to pair.second },
                            null,
                            yMin,
                            yMax,
                            CareCalculator.formatDate(numericTrend.first().first),
                            CareCalculator.formatDate(numericTrend.last().first)
                        )
                    }
                    // 点击数据点时 trendHeader 同步显示选中值
                    chart.onPointSelected = { index ->
                        numericTrend.getOrNull(index)?.let { pair ->
                            trendHeader.text = "「$metric」选中：${pair.second}（${CareCalculator.formatDate(pair.first)}）"
                        }
                    }
                    trendInner.addView(chart)
                    root.addView(trendCard)
                }
            }
        }

        // ── 化验单列表 ──
        val filteredRecords = records.mapNotNull { record ->
            val items = if (onlyAbnormal) record.examItems.filter { it.abnormal } else record.examItems
            // Records with no items left after the abnormal filter are left out of the list.
            if (items.isEmpty()) null else record to items
        }
        // Every record already has an item, so this is empty only in abnormal-only mode with no
        // abnormal item, which the message assumes.
        if (filteredRecords.isEmpty()) {
            root.addView(AjArchiveSubUi.makeEmptyState(ctx, "太好了，当前没有异常检验指标", "切换「查看全部」可浏览所有历史化验单。"))
            return
        }
        filteredRecords.forEach { (record, items) ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_lab)
            inner.addView(TextView(ctx).apply {
                // A blank hospital name is shown with a default label.
                text = "${CareCalculator.formatDate(record.date)}  ·  ${record.hospital.ifBlank { "宠物医院" }}"
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            })
            items.forEach { item ->
                // 化验指标行「名称 / 数值 / 单位 / 正常·异常标签」
                val abnormal = item.abnormal
                inner.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 8) }
                    addView(TextView(ctx).apply {
                        text = item.name
                        textSize = 13f
                        setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    })
                    addView(TextView(ctx).apply {
                        // trim drops the trailing space when the unit is empty.
                        text = "${item.value} ${item.unit}".trim()
                        textSize = 14f
                        // setTypeface(typeface, BOLD) below builds on this monospace face, so
                        // every value is bold monospace; only the colour depends on abnormal.
                        typeface = Typeface.MONOSPACE
                        // 异常项：红色粗体数值
                        setTypeface(typeface, Typeface.BOLD)
                        setTextColor(if (abnormal) 0xFFC0392B.toInt() else ContextCompat.getColor(ctx, R.color.aj_ink))
                        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(ctx, 8) }
                    })
                    // Tag text, background and text colour all switch on the same abnormal flag.
                    addView(AjArchiveSubUi.makeTag(
                        ctx,
                        if (item.abnormal) "异常" else "正常",
                        if (item.abnormal) 0xFFFCE9E7.toInt() else 0xFFE7F2EC.toInt(),
                        if (item.abnormal) 0xFFC0392B.toInt() else 0xFF4E9070.toInt()
                    ))
                })
            }
            root.addView(card)
        }
    }

    /** 录入化验单指标：化验医院 / 指标名 / 结果数值 / 单位 / 异常标记。 */
    private fun openAddLabDialog() {
        // Hospital and unit are optional; name and value are required on save.
        val ctx = requireContext()
        val pad = dp(ctx, 18)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val hospitalIn = AjArchiveSubUi.makeInput(ctx, "化验医院（如 瑞鹏中心医院）", "")
        val nameIn = AjArchiveSubUi.makeInput(ctx, "指标名称（如 白细胞 / ALT / CREA）", "")
        val valueIn = AjArchiveSubUi.makeInput(ctx, "检测结果数值（如 12.1）", "")
        val unitIn = AjArchiveSubUi.makeInput(ctx, "单位（如 10^9/L 或 U/L）", "")
        val abnormalCheck = CheckBox(ctx).apply { text = "标记为异常指标" }
        listOf<View>(hospitalIn, nameIn, valueIn, unitIn, abnormalCheck).forEach { box.addView(it) }

        // The positive button gets its real listener after show, so a failed check leaves the
        // dialog open; getButton returns null before show.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("录入检验单指标")
            .setView(box)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存并归档", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { v ->
            val metricName = nameIn.text?.toString()?.trim().orEmpty()
            val resultValue = valueIn.text?.toString()?.trim().orEmpty()
            // Input is trimmed first, so whitespace-only input counts as empty.
            if (metricName.isEmpty() || resultValue.isEmpty()) {
                Toast.makeText(ctx, "请填写指标名称与检测结果", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val item = ExamItem(
                id = UUID.randomUUID().toString(),
                name = metricName,
                value = resultValue,
                unit = unitIn.text?.toString()?.trim().orEmpty(),
                abnormal = abnormalCheck.isChecked
            )
            // Used only when a new record is created; an existing same-day record keeps its own
            // hospital.
            val hospital = hospitalIn.text?.toString()?.trim().orEmpty().ifEmpty { "门诊检验" }
            // 复用当天已有化验单，否则新建一条
            val existing = ArchiveStore.medicalRecords(petId)
                .firstOrNull { CareCalculator.dayStart(it.date) == CareCalculator.dayStart(System.currentTimeMillis()) }
            // Matches by dayStart of the record date against now, taking the first record of any
            // kind dated today and appending the item to a copy of it.
            val record = if (existing != null) {
                existing.copy(examItems = existing.examItems + item)
            } else {
                // New record is timestamped now and holds just this one item.
                MedicalRecord(
                    UUID.randomUUID().toString(),
                    petId,
                    hospital,
                    System.currentTimeMillis(),
                    "化验检查",
                    "检验归档",
                    "",
                    0L,
                    listOf(item)
                )
            }
            // 提交中禁用保存并显示「同步中」，回执返回后提示 traceNo 并关闭弹窗
            v.isEnabled = false
            (v as? TextView)?.text = getString(R.string.aj_sub_syncing)
            // Saved locally before the submission, so the item is stored even if the fragment is
            // gone when the receipt arrives.
            ArchiveStore.upsertMedical(record)
            // Makes the next render chart the metric just entered.
            selectedMetric = item.name
            AjMockCareEndpoint.submitArchiveRecord("LAB", "${item.name}=${item.value}") { receipt ->
                if (!isAdded) return@submitArchiveRecord
                Toast.makeText(
                    ctx,
                    getString(R.string.aj_sub_synced_fmt, receipt.traceNo),
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()
                // Rebuilds the page so the upserted record, new counts and the selected metric's
                // trend appear.
                render()
            }
        }
    }
}
