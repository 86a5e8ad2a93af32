/*
 * Shows the stock checklist page. Each group from CareTaskStore becomes a card with a header,
 * optional wash rhythm rows, and one checkbox row per item, all under a checked/total progress
 * line. The store is the only state: every action writes to it and then calls renderGroups, which
 * clears and rebuilds the whole list from fresh reads. Views are looked up in onViewCreated and
 * first filled in onResume, so returning to the page also shows changes made elsewhere. Adding and
 * deleting custom items go through a confirm dialog before touching the store.
 */
package com.lornera.petmemo.ui.care

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.util.CareTaskStore

/**
 * 储备页：按分组列出常备项勾选清单 + 勾选进度；wash 组额外显示护理节奏。
 */
class CareStockFragment : CareTabPageFragment() {

    /**
     * These four resources feed bindPromo in the base class, where a nonzero background or promo
     * image selects the decorated header.
     */
    override fun backgroundRes(): Int = R.drawable.img_bg_records
    override fun promoRes(): Int = R.drawable.img_tab_promo_records
    override fun promoTitleRes(): Int = R.string.tab_promo_stock_title
    override fun promoSubtitleRes(): Int = R.string.tab_promo_stock_subtitle

    /**
     * Set in onViewCreated and read by renderGroups, so renderGroups must not run before that.
     */
    private lateinit var groupsContainer: LinearLayout
    private lateinit var progressHero: TextView
    private lateinit var progressSub: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_care_stock, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindPromo(view)
        groupsContainer = view.findViewById(R.id.ll_stock_groups)
        progressHero = view.findViewById(R.id.tv_stock_progress)
        progressSub = view.findViewById(R.id.tv_stock_progress_sub)
    }

    /**
     * Rebuilding on every resume keeps the list and progress in step with the store after other
     * pages change it.
     */
    override fun onResume() {
        super.onResume()
        renderGroups()
    }

    /**
     * Full rebuild: the progress text is set first, then removeAllViews ensures repeated calls
     * never stack duplicate cards. Example: with 3 of 8 items checked, the hero line is formatted
     * with 3 and 8.
     */
    private fun renderGroups() {
        val stats = CareTaskStore.getStats()
        progressHero.text = getString(R.string.care_stock_progress_fmt, stats.stockChecked, stats.stockTotal)
        progressSub.text = getString(R.string.care_stock_progress_sub)

        groupsContainer.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Cards appear in stockGroups order, each with a bottom margin that separates it from the
        // next.
        CareTaskStore.stockGroups.forEach { group ->
            val card = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card_lavender)
                val pad = resources.getDimensionPixelSize(R.dimen.section_gap)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = resources.getDimensionPixelSize(R.dimen.item_gap) }
            }
            val header = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val title = TextView(requireContext()).apply {
                text = group.title
                setTextColor(resources.getColor(R.color.text_primary, null))
                textSize = 17f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                // Zero width with weight 1 lets the title take the remaining space, which pushes
                // the two action links to the right end.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            val clean = TextView(requireContext()).apply {
                text = getString(R.string.care_stock_uncheck_all)
                setTextColor(resources.getColor(R.color.brand_primary, null))
                textSize = 13f
                setPadding(8, 8, 8, 8)
                // Clears only this group's checks, then redraws so the progress count drops to
                // match.
                setOnClickListener {
                    CareTaskStore.clearStockChecksForGroup(group.id)
                    renderGroups()
                }
            }
            val add = TextView(requireContext()).apply {
                text = getString(R.string.care_stock_add)
                setTextColor(resources.getColor(R.color.brand_primary, null))
                textSize = 13f
                setPadding(8, 8, 8, 8)
                setOnClickListener { showAddDialog(group.id) }
            }
            header.addView(title)
            header.addView(clean)
            header.addView(add)
            card.addView(header)

            // Only the group whose id equals "wash" gets the rhythm section, placed between the
            // header and the items.
            if (group.id == "wash") {
                val rhythmBox = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, resources.getDimensionPixelSize(R.dimen.item_gap), 0, 0)
                }
                val rhythmH = TextView(requireContext()).apply {
                    text = getString(R.string.care_rhythm_title)
                    setTextColor(resources.getColor(R.color.text_secondary, null))
                    textSize = 13f
                }
                rhythmBox.addView(rhythmH)
                CareTaskStore.washRhythms.forEach { rhythm ->
                    val row = layoutInflater.inflate(R.layout.item_rhythm_row, rhythmBox, false)
                    row.findViewById<TextView>(R.id.tv_rhythm_title).text = rhythm.title
                    row.findViewById<TextView>(R.id.tv_rhythm_note).text = rhythm.note
                    val btn = row.findViewById<TextView>(R.id.btn_rhythm_place)
                    // The button follows the stored placed state: placed rhythms offer undo,
                    // others offer place, and either action redraws so the label swaps.
                    if (CareTaskStore.isRhythmPlaced(rhythm.id)) {
                        btn.text = getString(R.string.care_rhythm_undo)
                        btn.setOnClickListener {
                            CareTaskStore.undoRhythmPlace(rhythm.id)
                            renderGroups()
                        }
                    } else {
                        btn.text = getString(R.string.care_rhythm_place)
                        btn.setOnClickListener {
                            // The whole rhythm object is passed here, while undo needs only its
                            // id.
                            CareTaskStore.placeRhythmToDue(rhythm)
                            Toast.makeText(requireContext(), R.string.care_rhythm_placed, Toast.LENGTH_SHORT).show()
                            renderGroups()
                        }
                    }
                    rhythmBox.addView(row)
                }
                card.addView(rhythmBox)
            }

            group.items.forEach { item ->
                val row = inflater.inflate(R.layout.item_stock_check, card, false)
                val cb = row.findViewById<CheckBox>(R.id.cb_stock)
                val label = row.findViewById<TextView>(R.id.tv_stock_label)
                val delBtn = row.findViewById<TextView>(R.id.btn_stock_delete)
                label.text = item.label
                // Clearing the listener before setting isChecked keeps the programmatic state from
                // triggering a save and redraw.
                cb.setOnCheckedChangeListener(null)
                cb.isChecked = CareTaskStore.isStockChecked(item.id)
                // A toggle saves the new state and redraws, so the progress line follows.
                cb.setOnCheckedChangeListener { _, checked ->
                    CareTaskStore.setStockChecked(item.id, checked)
                    renderGroups()
                }
                // Only custom items get a delete link; built-in items hide it with GONE so it
                // takes no space.
                if (CareTaskStore.isCustomStockItem(item.id)) {
                    delBtn.visibility = View.VISIBLE
                    delBtn.setOnClickListener {
                        confirmDeleteCustom(item.id, item.label)
                    }
                } else {
                    delBtn.visibility = View.GONE
                }
                card.addView(row)
            }
            groupsContainer.addView(card)
        }
    }

    /** 添加常备项弹窗 */
    private fun showAddDialog(groupId: String) {
        // The dialog has no input field, so confirming adds an item with the fixed label "常备项" to
        // the given group.
        AjConfirmDialog.show(
            context = requireContext(),
            title = getString(R.string.care_stock_add),
            message = getString(R.string.care_stock_add_hint),
            confirmText = getString(R.string.common_confirm),
            onConfirm = {
                val item = CareTaskStore.addCustomStockItem(groupId, "常备项")
                if (item == null) {
                    // A null result means the store did not add an item; the list is left as it is
                    // and only a toast is shown.
                    Toast.makeText(requireContext(), R.string.care_stock_add_empty, Toast.LENGTH_SHORT).show()
                } else {
                    renderGroups()
                }
            },
        )
    }

    /** 删除自定义常备项前的确认弹窗 */
    private fun confirmDeleteCustom(itemId: String, label: String) {
        // Marked destructive, with the label inserted into the message so the user sees which item
        // will go; deletion and the redraw run only on confirm.
        AjConfirmDialog.show(
            context = requireContext(),
            title = getString(R.string.care_stock_delete_confirm_title),
            message = getString(R.string.care_stock_delete_confirm_message, label),
            confirmText = getString(R.string.common_confirm),
            destructive = true,
            onConfirm = {
                CareTaskStore.deleteCustomStockItem(itemId)
                renderGroups()
            },
        )
    }
}
