/*
 * Builds a vet-visit preparation page that shows actionable care tasks and reference meds, a row
 * of tappable observation chips and a free-text note, and merges all three into one summary text.
 * refreshRefs has to run before rebuildSummary, because the summary copies the current refs text
 * as its first part. Both run when the view is created and again on resume. Chip states live in
 * obs, and copying puts the summary on the clipboard and saves it through CareVetStore.
 */
package com.lornera.petmemo.ui.care

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.archive.ImmunityPassportActivity
import com.lornera.petmemo.util.CareMedStore
import com.lornera.petmemo.util.CareTaskStore
import com.lornera.petmemo.util.CareVetStore

/** 就诊准备：待办与用药参考 + 观察项 + 一键三段式摘要 */
class CareVetFragment : CareTabPageFragment() {

    override fun backgroundRes() = R.drawable.img_bg_knowledge
    override fun promoRes() = R.drawable.img_tab_promo_knowledge
    override fun promoTitleRes() = R.string.tab_promo_vet_title
    override fun promoSubtitleRes() = R.string.tab_promo_vet_subtitle

    private lateinit var refs: TextView
    private lateinit var summary: TextView

    /**
     * Maps each observation label to a state that cycles 0, 1, 2. linkedMapOf keeps insertion
     * order, so the chips and the summary entries appear in the same order.
     */
    private val obs = linkedMapOf(
        "精神" to 0,
        "食欲" to 0,
        "喝水" to 0,
        "呕吐" to 0,
        "便便" to 0,
        "上次驱虫" to 0,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_care_vet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)
        refs = view.findViewById(R.id.tv_vet_refs)
        summary = view.findViewById(R.id.tv_vet_summary)
        val chipsRow = view.findViewById<LinearLayout>(R.id.ll_vet_chips)

        obs.keys.forEach { label ->
            obs[label] = 0
            val tv = layoutInflater.inflate(R.layout.item_category_chip, chipsRow, false) as TextView
            // Converts 8dp to pixels; at density 2.0 this gives a 16px end margin.
            val dp8 = (8 * resources.displayMetrics.density).toInt()
            tv.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = dp8 }
            tv.text = label
            tv.setOnClickListener {
                // Each tap advances the state; from state 2, (2 + 1) % 3 gives 0, so the chip
                // shows its bare label again.
                val next = (obs[label]!! + 1) % 3
                obs[label] = next
                tv.text = when (next) {
                    1 -> "$label·有变化"
                    2 -> "$label·没注意"
                    else -> label
                }
                rebuildSummary(view)
            }
            chipsRow.addView(tv)
        }

        view.findViewById<EditText>(R.id.et_vet_note).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit to the note rebuilds the summary.
            override fun afterTextChanged(s: Editable?) = rebuildSummary(view)
        })

        // The safe call means that if the layout has no passport button, no listener is bound.
        view.findViewById<View>(R.id.btn_vet_passport)?.setOnClickListener {
            startActivity(
                Intent(requireContext(), ImmunityPassportActivity::class.java),
            )
        }

        view.findViewById<View>(R.id.btn_copy_summary).setOnClickListener {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("vet", summary.text))
            Toast.makeText(requireContext(), R.string.care_vet_copied, Toast.LENGTH_SHORT).show()
            // Stores the summary exactly as shown at the time of copying.
            CareVetStore.save(summary.text.toString())
        }

        refreshRefs()
        rebuildSummary(view)
    }

    override fun onResume() {
        super.onResume()
        refreshRefs()
        // The view can be null here, and then the rebuild is skipped.
        view?.let { rebuildSummary(it) }
    }

    private fun refreshRefs() {
        // When either list is empty, its joined string is blank and is replaced by a placeholder
        // string below.
        val overdue = CareTaskStore.getActionableTasks().joinToString("；") { it.title }
        val meds = CareMedStore.medsForVetReference().joinToString("、")
        refs.text = getString(
            R.string.care_vet_refs_fmt,
            overdue.ifBlank { getString(R.string.care_vet_no_overdue) },
            meds.ifBlank { getString(R.string.care_vet_no_med) },
        )
    }

    private fun rebuildSummary(v: View) {
        val note = v.findViewById<EditText>(R.id.et_vet_note).text.toString().trim()
        // For example, 精神 in state 1 becomes "精神有变化". Any state other than 1 or 2 reads as 正常.
        val obsText = obs.entries.joinToString("，") { (k, state) ->
            val st = when (state) {
                1 -> "有变化"
                2 -> "没注意"
                else -> "正常"
            }
            "$k$st"
        }
        // Joins refs, observations and note with newlines in that order, dropping blank parts so
        // an empty note adds no trailing line.
        summary.text = listOf(refs.text, obsText, note).filter { it.isNotBlank() }.joinToString("\n")
    }
}
