/*
 * Shows the current pet's handover sheets and creates new ones in a dialog. render rebuilds the
 * whole page from ArchiveStore each time: a summary card with a create button, then an empty state
 * or one card per sheet with copy and delete actions. Deleting and saving both call render again.
 * openNewDialog builds its form from ArchiveStore.autoChecklist, two AjSignatureView pads and text
 * inputs. It stores a new Handover only when both names and both signatures are present. The
 * host's action button opens HandoverFlowActivity instead of this dialog.
 */
package com.lornera.petmemo.ui.archive.sub

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.data.Handover
import com.lornera.petmemo.ui.archive.AjArchiveHostActivity
import com.lornera.petmemo.ui.archive.HandoverFlowActivity
import com.lornera.petmemo.ui.archive.sub.AjArchiveSubUi.dp
import com.lornera.petmemo.ui.widget.AjConfirmDialog
import com.lornera.petmemo.ui.widget.AjSignatureView
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.ArchiveStore
import com.lornera.petmemo.util.CareCalculator

import java.util.UUID

/**
 * 交接记录子页：按自动清单新建交接（双方姓名、嘱咐、双方签名），列表、复制与删除。
 */
class ArchiveHandoverFragment : Fragment(), AjArchiveHostActivity.HostActionListener {

    /**
     * Set in onViewCreated, while contentRoot is set in onCreateView, so render and openNewDialog
     * must only run after both.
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
        startActivity(Intent(requireContext(), HandoverFlowActivity::class.java))
    }

    fun render() {
        val ctx = requireContext()
        // Clears the previous build so repeated calls do not stack duplicate cards.
        contentRoot.removeAllViews()
        // Newest first.
        val handovers = ArchiveStore.handovers(petId)

        val (topCard, top) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_medical)
        top.addView(TextView(ctx).apply {
            text = "已存 ${handovers.size} 份交接单"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
        })
        top.addView(AjArchiveSubUi.makePrimaryBtn(ctx, "+ 新建交接") { openNewDialog() }.apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
        })
        contentRoot.addView(topCard)

        if (handovers.isEmpty()) {
            contentRoot.addView(AjArchiveSubUi.makeEmptyState(ctx, "暂无交接记录", "出门前按自动生成的清单与家人或寄养方核对，双方签名后存档。"))
            return
        }

        handovers.forEach { h ->
            val (card, inner) = AjArchiveSubUi.makeCard(ctx, R.color.aj_archive_medical)
            inner.addView(TextView(ctx).apply {
                text = "${h.fromMember} → ${h.toMember}  ·  ${CareCalculator.formatDate(h.createdAt)}"
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink))
            })
            inner.addView(TextView(ctx).apply {
                // A sheet counts as signed only when both stored signatures are non-blank; with
                // either one missing the line reads "签名不全".
                val signed = if (h.fromSign.isNotBlank() && h.toSign.isNotBlank()) "双方已签名" else "签名不全"
                // Six checklist items with four checked give "核对项 4/6"; the note line is appended
                // only when the note is not blank.
                text = "核对项 ${h.checklist.count { it.checked }}/${h.checklist.size}  ·  $signed" +
                    if (h.note.isNotBlank()) "\n嘱咐：${h.note}" else ""
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.aj_ink_soft))
                setPadding(0, dp(ctx, 6), 0, 0)
            })
            inner.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 10) }
                addView(AjArchiveSubUi.makeOutlineBtn(ctx, "复制交接单") {
                    AjArchiveSubUi.copyText(ctx, "handover", ArchiveStore.exportHandoverText(h))
                }.apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
                addView(AjArchiveSubUi.makeOutlineBtn(ctx, "删除") {
                    // Deletion waits for confirmation; on confirm the sheet is removed by id and
                    // the page is rebuilt.
                    AjConfirmDialog.show(ctx, "删除交接记录", "确认删除 ${h.fromMember} → ${h.toMember} 的交接单？",
                        destructive = true, onConfirm = {
                            ArchiveStore.deleteHandover(h.id)
                            render()
                        })
                }.apply { layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 8) } })
            })
            contentRoot.addView(card)
        }
    }

    private fun openNewDialog() {
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val p = dp(ctx, 18)
            setPadding(p, p / 2, p, p / 2)
        }
        val fromIn = AjArchiveSubUi.makeInput(ctx, "交出人（如 主人）", "")
        val toIn = AjArchiveSubUi.makeInput(ctx, "接收人（如 寄养家庭 / 家人）", "")
        box.addView(fromIn)
        box.addView(toIn)
        box.addView(label("交接核对项"))
        // items and checks keep the same order, which the save handler relies on when it zips them
        // back together.
        val items = ArchiveStore.autoChecklist(petId)
        val checks = items.map { item ->
            CheckBox(ctx).apply {
                text = "${item.label}${if (item.urgent) " [重要]" else ""}\n${item.detail}"
                // Each box starts from its item's stored checked value, and the user can change
                // any of them before saving.
                isChecked = item.checked
            }.also { box.addView(it) }
        }
        val noteIn = AjArchiveSubUi.makeInput(ctx, "特别嘱咐（选填）", "")
        box.addView(noteIn)
        // signs[0] is the handing-over side and signs[1] the receiving side, matching the order
        // they are saved in.
        val signs = listOf("交出人签名", "接收人签名").map { title ->
            box.addView(label(title))
            AjSignatureView(ctx).apply {
                setBackgroundColor(ContextCompat.getColor(ctx, R.color.aj_surface_sunken))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, 110))
                // Keeps the dialog's ScrollView from taking vertical strokes as scrolling.
                setOnTouchListener { v, _ -> v.parent.requestDisallowInterceptTouchEvent(true); false }
            }.also { sign ->
                box.addView(sign)
                // Clears only the pad just above this button.
                box.addView(AjArchiveSubUi.makeOutlineBtn(ctx, getString(R.string.aj_signature_clear)) { sign.clear() }.apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(ctx, 6) }
                })
            }
        }

        val dialog = AlertDialog.Builder(ctx)
            .setTitle("新建交接单")
            .setView(ScrollView(ctx).apply { addView(box) })
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton("保存交接", null)
            .create()
        dialog.show()
        // Set after show(), so a failed check keeps the dialog, its inputs and the drawn signatures.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val from = fromIn.text.toString().trim()
            val to = toIn.text.toString().trim()
            // Names are checked after trimming, so spaces alone count as empty. Each pad must hold
            // at least one stroke.
            if (from.isEmpty() || to.isEmpty() || signs.any { !it.hasStroke() }) {
                Toast.makeText(ctx, "请填写双方姓名并完成双方签名", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A fresh UUID on every save, so each submission adds a new sheet rather than
            // replacing one.
            ArchiveStore.upsertHandover(Handover(
                UUID.randomUUID().toString(), petId, from, to,
                items.zip(checks) { item, cb -> item.copy(checked = cb.isChecked) },
                signs[0].exportBase64(), signs[1].exportBase64(),
                noteIn.text.toString().trim(), System.currentTimeMillis()
            ))
            // Closed by hand, because this listener replaced the button's default closing
            // behavior.
            dialog.dismiss()
            render()
        }
    }

    /**
     * Bold section heading placed above the checklist and above each signature pad.
     */
    private fun label(text: String) = TextView(requireContext()).apply {
        this.text = text
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(ContextCompat.getColor(context, R.color.aj_ink))
        setPadding(0, dp(context, 12), 0, dp(context, 4))
    }
}
