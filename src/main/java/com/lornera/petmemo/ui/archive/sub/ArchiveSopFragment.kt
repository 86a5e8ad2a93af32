/*
 * Builds the SOP archive tab entirely in code, as a ScrollView around one vertical container. It
 * lists care SOPs from ArchiveStore with category filter chips, a card for each SOP, and recent
 * run records for the current pet. render() clears and rebuilds the whole screen each time it is
 * called: when the view is created, on resume, on a chip tap, after a delete and after a create
 * receipt arrives. The host activity's action button opens a dialog that turns typed lines into a
 * custom CareSop. The SOP is stored through ArchiveStore.upsertSop, then submitted to
 * AjMockCareEndpoint, and the list is re-rendered when the receipt comes back.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.CareSop
import com.lornera.petmemo.data.SopRun
import com.lornera.petmemo.data.SopStep
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.SopRunActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator
import java.util.UUID

/**
 * SOP 子标签：内置 SOP 模板 + 用户自定义 SOP，以及最近执行记录。
 */
class ArchiveSopFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * Holds the active filter; "全部" means no filter and is also the first chip. The value survives
     * re-renders, so if its category disappears (for example after its last custom SOP is
     * deleted), no chip shows as selected and no SOP cards are drawn.
     */
    private var selectedCat: String = "全部"
    private lateinit var contentRoot: LinearLayout
    /**
     * Set in onViewCreated before the first render; render() reads it to scope the run history, so
     * calling render() earlier would throw.
     */
    private lateinit var petId: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // The single container that render() empties and refills; its bottom padding is 32dp
        // against 16dp on the other sides.
        contentRoot = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 32))
        }
        return ScrollView(ctx).apply {
            isFillViewport = true
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
            addView(contentRoot)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        petId = AjPetStore.currentPetId()
        render()
    }

    override fun onResume() {
        super.onResume()
        // On first display onResume follows onViewCreated, so the screen renders twice; later
        // resumes pick up store changes made while another screen was in front.
        if (this::contentRoot.isInitialized) render()
    }

    /**
     * The host activity's action button routes here through HostActionListener.
     */
    override fun onHostActionClick() = openCreateSopDialog()

    fun render() {
        val ctx = requireContext()
        contentRoot.removeAllViews()

        // An empty store is seeded with the built-in templates and read again, so the list of SOPs
        // is never shown empty.
        var sops = ArchiveStore.sops()
        if (sops.isEmpty()) {
            ArchiveStore.builtinSops().forEach { ArchiveStore.upsertSop(it) }
            sops = ArchiveStore.sops()
        }
        val runs = ArchiveStore.sopRuns(petId)

        // "全部" comes first, then each category in order of first appearance; SOPs in 洗护, 护理, 洗护
        // give the chips 全部, 洗护, 护理.
        val cats = listOf("全部") + sops.map { it.category }.distinct()
        val chipScroll = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(ctx, 10) }
        }
        val chipRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        cats.forEach { cat ->
            chipRow.addView(
                AjArchiveSubUi.makeChip(ctx, cat, selectedCat == cat) {
                    // A tap stores the choice and rebuilds the whole screen rather than filtering
                    // the existing views.
                    selectedCat = cat
                    render()
                }
            )
        }
        chipScroll.addView(chipRow)
        contentRoot.addView(chipScroll)

        val filtered = if (selectedCat == "全部") sops else sops.filter { it.category == selectedCat }

        filtered.forEach { sop ->
            val (card, body) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_sop)

            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val title = TextView(ctx).apply {
                text = sop.name
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            }
            row.addView(title)
            row.addView(AjArchiveSubUi.makeTag(ctx, sop.category, 0xFFEDF2F6.toInt(), 0xFF5A6771.toInt()))
            body.addView(row)

            // Estimated total time; a custom SOP with four steps sums 3+4+5+6 = 18 minutes.
            val totalMin = sop.steps.sumOf { it.expectedMinutes }
            val runHistory = runs.filter { it.sopId == sop.id }
            // The first matching run, in the order sopRuns returns them, is treated as the latest;
            // the reaction suffix is added only when its petReaction is non-null.
            val lastRun = runHistory.firstOrNull()
            val subtitle = TextView(ctx).apply {
                val reaction = lastRun?.petReaction?.let { " · 上次反应：$it" } ?: ""
                text = "${sop.steps.size} 个步骤  ·  约 $totalMin 分钟  ·  已执行 ${runHistory.size} 次$reaction"
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, dp(ctx, 6), 0, 0)
            }
            body.addView(subtitle)

            val preview = TextView(ctx).apply {
                text = sop.steps.joinToString(" → ") { it.title }
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_faint))
                setPadding(0, dp(ctx, 4), 0, 0)
            }
            body.addView(preview)

            val actRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(ctx, 10) }
            }
            actRow.addView(
                AjArchiveSubUi.makePrimaryBtn(ctx, "开始引导执行") {
                    // The runner screen receives only the SOP id under "sop_id".
                    startActivity(Intent(ctx, SopRunActivity::class.java).putExtra("sop_id", sop.id))
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                }
            )
            // Only custom SOPs get a delete button, so built-in templates cannot be removed from
            // this screen.
            if (!sop.builtin) {
                actRow.addView(
                    AjArchiveSubUi.makeOutlineBtn(ctx, "删除") {
                        AjConfirmDialog.show(
                            context = ctx,
                            title = "删除自定义 SOP",
                            message = "确认删除「${sop.name}」？",
                            onConfirm = {
                                ArchiveStore.deleteSop(sop.id)
                                render()
                            }
                        )
                    }.apply {
                        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 8) }
                    }
                )
            }
            body.addView(actRow)
            contentRoot.addView(card)
        }

        // Shows the first five runs of this pet across all SOPs; a run whose SOP no longer exists
        // is labelled "护理流程".
        if (runs.isNotEmpty()) {
            val runTitle = TextView(ctx).apply {
                text = "最近执行记录"
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                setPadding(0, dp(ctx, 8), 0, dp(ctx, 8))
            }
            contentRoot.addView(runTitle)
            runs.take(5).forEach { run ->
                val sopName = sops.firstOrNull { it.id == run.sopId }?.name ?: "护理流程"
                val (card, body) = AjArchiveSubUi.makeCard(ctx, null)
                val t = TextView(ctx).apply {
                    text = "$sopName  ·  完成 ${run.stepDone.size} 步  ·  反应：${run.petReaction}"
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
                }
                body.addView(t)
                val date = TextView(ctx).apply {
                    text = "完成时间：${CareCalculator.formatDate(run.finishedAt)}"
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_faint))
                }
                body.addView(date)
                contentRoot.addView(card)
            }
        }
    }

    private fun openCreateSopDialog() {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(ctx, 18)
            setPadding(p, p / 2, p, p / 2)
        }
        val nameInput = AjArchiveSubUi.makeInput(ctx, "SOP 名称（如 术前禁食准备 / 雾化护理）", "")
        val catInput = AjArchiveSubUi.makeInput(ctx, "分类（洗护 / 护理 / 用药 / 医疗 / 出行）", "护理")
        // Prefilled with four example lines; each non-blank line becomes one step.
        val stepsInput = AjArchiveSubUi.makeInput(ctx, "步骤（每行一步，如：准备药液）", "安抚情绪\n核对剂量\n执行护理\n奖励零食").apply {
            minLines = 4
            gravity = Gravity.TOP
        }
        listOf(nameInput, catInput, stepsInput).forEach { root.addView(it) }

        // The positive button gets a null listener here and is replaced after show(), so a failed
        // validation leaves the dialog open; a listener set on the builder would dismiss it on
        // every click.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("新建自定义护理 SOP")
            .setView(root)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存模板", null)
            .create()
        dialog.show()
        // getButton only returns the button after show(), which is why this line must come after
        // it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { btn ->
            val name = nameInput.text.toString().trim()
            // Lines are trimmed and blank ones dropped, so " a \n\n b" yields two steps, "a" and
            // "b".
            val steps = stepsInput.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (name.isEmpty() || steps.isEmpty()) {
                Toast.makeText(ctx, "请填写名称和至少一个步骤", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Every step gets its own UUID, a fixed tip and tool, and expectedMinutes rising with
            // position (3, 4, 5 …); a blank category falls back to "护理".
            val sop = CareSop(
                id = UUID.randomUUID().toString(),
                name = name,
                category = catInput.text.toString().trim().ifEmpty { "护理" },
                steps = steps.mapIndexed { idx, title ->
                    SopStep(
                        id = UUID.randomUUID().toString(),
                        title = title,
                        tip = "按既定标准轻柔操作",
                        tool = "常备工具",
                        expectedMinutes = 3 + idx
                    )
                },
                builtin = false
            )
            // The button is disabled and relabelled before the asynchronous submit so further taps
            // cannot save the SOP again; the SOP is stored locally before the submission is sent.
            btn.isEnabled = false
            if (btn is TextView) btn.text = getString(R.string.aj_sub_syncing)
            ArchiveStore.upsertSop(sop)
            // 提交档案记录，收到回执后提示、关闭对话框并刷新列表
            AjMockCareEndpoint.submitArchiveRecord(
                moduleTag = "SOP",
                summary = name
            ) { receipt ->
                if (!isAdded) return@submitArchiveRecord
                // The callback returns early once the fragment is detached, so getString and
                // render() only run while it is attached; the toast shows the receipt's traceNo.
                Toast.makeText(ctx, getString(R.string.aj_sub_synced_fmt, receipt.traceNo), Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                render()
            }
        }
    }
}
