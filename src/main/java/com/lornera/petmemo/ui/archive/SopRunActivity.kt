/*
 * Runs one SOP, chosen by the "sop_id" extra, as an on-screen checklist. Each step becomes a card
 * with a checkbox, a progress line counts the ticked steps, and a row of chips picks the pet's
 * reaction. A run is opened in ArchiveStore while the screen is built. It is handed to
 * finishSopRun, with the ticked steps and the reaction, only when the finish button is pressed.
 * The done set and the reaction field carry the user's choices from the checkbox and chip handlers
 * to the finish handler.
 */
package com.lornera.petmemo.ui.archive

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.SystemBars

/**
 * SOP 引导执行：逐步勾选、记录宠物反应，完成后保存本次执行（SOP 页与周报据此统计）。
 * 通过 extra "sop_id" 指定 SOP。
 */
class SopRunActivity : AppCompatActivity() {

    /**
     * Chip labels in display order; the first one is the default reaction.
     */
    private val reactions = listOf("平静配合", "轻微抗拒", "强烈抗拒")
    private var reaction = reactions[0]
    /**
     * Ids of the ticked steps; being a set, ticking the same step again cannot count it twice.
     */
    private val done = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_sop_run)
        SystemBars.applySystemBarInsets(findViewById(R.id.root), true, true, true, true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val sop = ArchiveStore.sops().firstOrNull { it.id == intent.getStringExtra("sop_id") }
        if (sop == null) {
            finish()
            return
        }
        // The run is only stored when finished, so leaving early records nothing.
        val run = ArchiveStore.startSopRun(sop.id, AjPetStore.currentPetId())
        findViewById<TextView>(R.id.tv_sop_title).text = sop.name
        val progress = findViewById<TextView>(R.id.tv_steps)
        // The minute total covers every step, ticked or not: three steps of 5, 10 and 3 minutes
        // with one of them ticked read "已完成 1/3 步 · 约 18 分钟".
        val showProgress = {
            progress.text = "已完成 ${done.size}/${sop.steps.size} 步  ·  约 ${sop.steps.sumOf { it.expectedMinutes }} 分钟"
        }
        val container = findViewById<LinearLayout>(R.id.scroll_container)
        sop.steps.forEachIndexed { i, step ->
            val (card, inner) = AjArchiveSubUi.makeCard(this, R.color.aj_archive_sop)
            inner.addView(CheckBox(this).apply {
                text = "${i + 1}. ${step.title}"
                textSize = 15f
                setOnCheckedChangeListener { _, checked ->
                    if (checked) done += step.id else done -= step.id
                    showProgress()
                }
            })
            inner.addView(TextView(this).apply {
                text = "${step.tip}  ·  ${step.tool}  ·  约 ${step.expectedMinutes} 分钟"
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, R.color.aj_ink_soft))
            })
            container.addView(card)
        }
        // Called once here so the line reads 0/N before any box is touched.
        showProgress()

        container.addView(TextView(this).apply {
            text = "宠物反应"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.aj_ink))
            setPadding(0, AjArchiveSubUi.dp(context, 8), 0, AjArchiveSubUi.dp(context, 8))
        })
        val chips = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Rebuilds every chip on each pick, so only the chip whose label equals reaction is drawn
        // as selected.
        fun showChips() {
            chips.removeAllViews()
            reactions.forEach { r -> chips.addView(AjArchiveSubUi.makeChip(this, r, r == reaction) { reaction = r; showChips() }) }
        }
        showChips()
        container.addView(chips)

        findViewById<View>(R.id.btn_finish).setOnClickListener {
            // Steps are kept in the SOP's order, whatever order they were ticked in.
            ArchiveStore.finishSopRun(run.copy(stepDone = sop.steps.map { it.id }.filter { it in done }, petReaction = reaction))
            Toast.makeText(this, "已记录本次执行", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
