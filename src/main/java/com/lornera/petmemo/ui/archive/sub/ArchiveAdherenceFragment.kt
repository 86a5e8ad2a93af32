/*
 * Builds an adherence-analysis screen entirely in code, without a layout file. onCreateView
 * creates a scrolling container with one vertical root, and onViewCreated reads the current pet id
 * before calling render. render clears that root and rebuilds every card from ArchiveStore data.
 * The two fields periodDays and targetLine are the screen's shared state: chips change them and
 * call render again, and the dialog and the button also call render once their record is logged.
 * render reads petId, so it cannot run before onViewCreated has assigned it.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.ui.widget.AjHeatCalendarView
import com.lornera.petmemo.ui.widget.AjLineChartView
import com.lornera.petmemo.ui.widget.AjRingProgressView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.concurrent.TimeUnit

/**
 * 执行依从性分析页。
 *
 * 按时完成率 · 周期切换 · 目标线 · 连续达标天数 · 趋势折线
 * · 执行热力日历 · 漏做原因归因 · 补录今日按时完成 + 登记漏做原因。
 */
class ArchiveAdherenceFragment : Fragment() {

    /**
     * Single container that render writes into; it is assigned in onCreateView, and every render
     * starts by emptying it.
     */
    private lateinit var contentRoot: LinearLayout
    /**
     * Read once in onViewCreated; any render before that would throw because the lateinit property
     * is still unset.
     */
    private lateinit var petId: String

    /**
     * Length of the analysis window in days; the chips only ever set it to 7, 14 or 30. It lives
     * only in this field, so a newly created fragment starts again at 14.
     */
    private var periodDays = 14
    /**
     * Threshold on the 0..1 daily rates. The chip highlight compares it with == against the same
     * float literals it is assigned from, so the exact match holds.
     */
    private var targetLine = 0.85f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        // isFillViewport stretches the root to the screen height when the cards are shorter than
        // the viewport.
        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
        }
        contentRoot = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                AjArchiveSubUi.dp(ctx, 16), AjArchiveSubUi.dp(ctx, 16),
                AjArchiveSubUi.dp(ctx, 16), AjArchiveSubUi.dp(ctx, 32)
            )
        }
        scroll.addView(contentRoot)
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petId = AjPetStore.currentPetId()
        render()
    }

    fun render() {
        val ctx = requireContext()
        // Without clearing, each rebuild triggered by a chip, button or dialog would append a
        // second copy of every card.
        contentRoot.removeAllViews()

        val today = CareCalculator.dayStart(System.currentTimeMillis())
        // The window ends with today: with periodDays = 14, from is 13 days before today's
        // dayStart value, which covers 14 calendar days.
        val from = today - TimeUnit.DAYS.toMillis((periodDays - 1).toLong())
        val logs = ArchiveStore.adherenceLogs(petId, from)
        // A log counts as on time only if it has a doneAt and is not skipped; skipped logs are
        // counted separately whether or not doneAt is set.
        val onTime = logs.count { it.doneAt != null && !it.skipped }
        val skip = logs.count { it.skipped }
        val rate = ArchiveStore.adherenceRate(petId, from)
        val series = ArchiveStore.adherenceSeries(petId, periodDays)

        // 连续达标天数（从最近一天往前数）
        var streak = 0
        // Counts qualifying days backwards from the last series entry and stops at the first miss.
        // For example, values 0.9, 0.7, 0.9, 0.95 with a target of 0.85 give a streak of 2. An
        // empty series gives 0.
        for (i in series.indices.reversed()) {
            if (series[i].second >= targetLine) streak++ else break
        }

        // ① 概览卡：环形进度 + 文字
        contentRoot.addView(AjArchiveSubUi.makeCard(ctx, R.color.aj_adherence_target).let { (card, body) ->
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val ring = AjRingProgressView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(AjArchiveSubUi.dp(ctx, 68), AjArchiveSubUi.dp(ctx, 68))
                setProgress(rate)
            }
            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = AjArchiveSubUi.dp(ctx, 14) }
                addView(TextView(ctx).apply {
                    // toInt truncates the percentage, so a rate of 0.857 is shown as 85%.
                    text = "近 $periodDays 天依从率 ${(rate * 100).toInt()}%"
                    textSize = 17f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                })
                addView(TextView(ctx).apply {
                    text = "按时 $onTime 次  ·  漏做 $skip 次  ·  连续达标 $streak 天"
                    textSize = 12f; setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                    setPadding(0, AjArchiveSubUi.dp(ctx, 4), 0, 0)
                })
            }
            row.addView(ring); row.addView(textCol); body.addView(row)

            body.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = AjArchiveSubUi.dp(ctx, 12) }
                addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 补录今日按时完成") {
                    // The entry is logged locally first. The rebuild waits for the endpoint
                    // callback, and the isAdded check skips the toast and render if the fragment
                    // has been detached by the time the callback arrives.
                    ArchiveStore.logAdherence("manual_today", done = true, null)
                    AjMockCareEndpoint.submitArchiveRecord(moduleTag = "ADH", summary = "补录按时完成") {
                        if (!isAdded) return@submitArchiveRecord
                        Toast.makeText(ctx, "已记录今日按时打卡", Toast.LENGTH_SHORT).show()
                        render()
                    }
                }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                addView(AjArchiveSubUi.makeOutlineBtn(ctx, "登记漏做原因") {
                    openSkipDialog()
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = AjArchiveSubUi.dp(ctx, 8) }
                })
            })
            card
        })

        // 周期 + 目标线切换
        contentRoot.addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = AjArchiveSubUi.dp(ctx, 10) }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                for (d in listOf(7, 14, 30)) {
                    // Every chip is recreated by render, so the highlighted chip always reflects
                    // the field value that was just set.
                    addView(AjArchiveSubUi.makeChip(ctx, "${d}天", periodDays == d) { periodDays = d; render() })
                }
                for ((lvl, label) in listOf(0.80f to "目标80%", 0.85f to "目标85%", 0.90f to "目标90%")) {
                    addView(AjArchiveSubUi.makeChip(ctx, label, targetLine == lvl) { targetLine = lvl; render() })
                }
            })
        })

        // ② 趋势折线
        contentRoot.addView(AjArchiveSubUi.makeCard(ctx, R.color.aj_adherence_target).let { (card, body) ->
            val hint = TextView(ctx).apply {
                // The default hint shows the last series point, which is today's rate according to
                // the streak logic above.
                text = if (series.isNotEmpty()) "点击节点查看明细 · 今日：${(series.last().second * 100).toInt()}%" else "暂无曲线数据"
                textSize = 12f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            }
            body.addView(hint)
            val chart = AjLineChartView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, AjArchiveSubUi.dp(ctx, 165))
                    .apply { topMargin = AjArchiveSubUi.dp(ctx, 8) }
                // The x values are list indices, so points are evenly spaced whatever the actual
                // dates are. The y range is fixed to 0..1 to match the rate fractions, and the
                // target line moves with the chip selection.
                setDataWithRange(
                    data = series.mapIndexed { i, p -> i.toFloat() to p.second },
                    target = targetLine,
                    minVal = 0f, maxVal = 1f,
                    leftLabel = CareCalculator.formatDate(series.first().first),
                    rightLabel = CareCalculator.formatDate(series.last().first)
                )
            }
            // The tapped index is mapped back to a series entry, and getOrNull ignores
            // out-of-range taps. The per-day counts come from logs whose dueDate falls on the same
            // dayStart as the tapped day.
            chart.onPointSelected = { idx ->
                series.getOrNull(idx)?.let { (day, r) ->
                    val dayLogs = logs.filter { CareCalculator.dayStart(it.dueDate) == day }
                    val dayDone = dayLogs.count { it.doneAt != null && !it.skipped }
                    // Shows the series rate next to the raw on-time count over all of that day's
                    // logs, for example "按时 2/3".
                    hint.text = "${CareCalculator.formatDate(day)}：完成率 ${(r * 100).toInt()}%（按时 $dayDone/${dayLogs.size}）"
                }
            }
            body.addView(chart)
            card
        })

        // ③ 执行热力日历
        contentRoot.addView(AjArchiveSubUi.makeCard(ctx, null).let { (card, body) ->
            body.addView(TextView(ctx).apply {
                text = "近 28 天执行热力日历（颜色越深代表当日完成次数越多）"
                textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            })
            body.addView(AjHeatCalendarView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, AjArchiveSubUi.dp(ctx, 126))
                    .apply { topMargin = AjArchiveSubUi.dp(ctx, 10) }
                // The heatmap always covers 28 days, whatever periodDays is set to.
                setData(ArchiveStore.adherenceHeatmap(petId, 28))
            })
            card
        })

        // ④ 漏做原因归因
        val reasons = ArchiveStore.skipReasonStats(petId, 30)
        contentRoot.addView(AjArchiveSubUi.makeCard(ctx, null).let { (card, body) ->
            body.addView(TextView(ctx).apply {
                text = "近 30 天漏做原因归因"
                textSize = 13f; setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            })
            if (reasons.isEmpty()) {
                body.addView(TextView(ctx).apply {
                    text = "暂无漏做记录，继续保持规律打卡！"
                    textSize = 12f; setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                    setPadding(0, AjArchiveSubUi.dp(ctx, 6), 0, 0)
                })
            } else {
                // Integer division truncates each share: counts 3 and 1 give a sum of 4 and shares
                // of 75% and 25%. The coerceAtLeast keeps the divisor and the bar maximum at 1 or
                // more.
                val sum = reasons.sumOf { it.second }.coerceAtLeast(1)
                for ((reason, count) in reasons) {
                    body.addView(TextView(ctx).apply {
                        text = "$reason · $count 次（${count * 100 / sum}%）"
                        textSize = 12f; setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                        setPadding(0, AjArchiveSubUi.dp(ctx, 8), 0, AjArchiveSubUi.dp(ctx, 3))
                    })
                    body.addView(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                        // Each bar's max is the total of all reasons, so the bar lengths are
                        // proportional to each reason's share.
                        max = sum; progress = count
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, AjArchiveSubUi.dp(ctx, 6))
                    })
                }
            }
            card
        })
    }

    /** 登记今日漏做原因弹窗 */
    private fun openSkipDialog() {
        val ctx = requireContext()
        val pad = AjArchiveSubUi.dp(ctx, 18)
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        // The input starts prefilled with the first preset reason, so saving without any edits
        // records that reason.
        val input = AjArchiveSubUi.makeInput(ctx, "漏做原因（如 外出 / 忘记 / 缺药）", "外出")
        val chips = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = AjArchiveSubUi.dp(ctx, 8) }
        }
        for (r in listOf("外出", "忘记", "缺药", "宠物抗拒")) {
            // A preset chip replaces the whole input text rather than appending to it.
            chips.addView(AjArchiveSubUi.makeChip(ctx, r, false) { input.setText(r) })
        }
        content.addView(input)
        content.addView(chips)
        AlertDialog.Builder(ctx)
            .setTitle("登记今日漏做原因")
            .setView(content)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存") { _, _ ->
                val reason = input.text.toString().trim().ifEmpty { "其他" }
                // Unlike the primary button, this path rebuilds immediately after logging and
                // makes no endpoint call.
                ArchiveStore.logAdherence("manual_skip", done = false, skipReason = reason)
                render()
            }
            .show()
    }
}
