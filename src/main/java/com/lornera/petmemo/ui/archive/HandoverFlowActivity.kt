/*
 * Drives a pet's outside-care handover through four sections on one screen: the handover form, a
 * packing checklist with a shareable handover packet, dated daily briefs and a return acceptance
 * that archives the order. Every section reads and replaces one immutable currentOrder through
 * copy(), so each edit swaps the whole object rather than mutating it. Changes are written to
 * AjHandoverStore with upsertOrder and, as a JSON snapshot, to a per-pet draft slot in
 * AjMockCareEndpoint. On start the screen can restore that draft, and a submitted acceptance
 * clears it. Views must be bound before any render call, because they are lateinit.
 */
package com.lornera.petmemo.ui.archive

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.util.AjHandoverStore
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.util.SystemBars
import java.util.UUID

/**
 * 外寄托管与验收中枢 (HandoverFlow)
 * 生成外出交接单、记录每日托管简报、提交结束验收单并归档至护理时间线
 */
class HandoverFlowActivity : AppCompatActivity() {

    /**
     * One Gson instance serializes currentOrder for draft snapshots and parses it back when a
     * draft is restored, so both directions use the same mapping.
     */
    private val gson = Gson()
    /**
     * Set in onCreate before bindViews, which reads it to build the draft key; touching it earlier
     * throws.
     */
    private lateinit var petId: String

    // 核心状态
    private lateinit var currentOrder: AjHandoverStore.AjHandoverOrder

    // ① 交接申请
    private lateinit var etStart: EditText
    private lateinit var etEnd: EditText
    private lateinit var etTrustee: EditText
    private lateinit var etEmergency: EditText
    private lateinit var etHospital: EditText
    private lateinit var etFeeding: EditText
    private lateinit var etTaboo: EditText
    private lateinit var etMeds: EditText
    
    // ② 预告与托管物资
    private lateinit var tvPackProgress: TextView
    private lateinit var llSupplies: LinearLayout
    private lateinit var btnGenerate: TextView
    private lateinit var tvPacketPreview: TextView
    /**
     * The copy and share buttons' container, shown only while the order carries packet text.
     */
    private lateinit var llPacketActions: View
    
    // ③ 托管简报
    private lateinit var llBriefs: LinearLayout
    
    // ④ 返回验收
    private lateinit var etAcceptWeight: EditText
    private lateinit var etAcceptSpirit: EditText
    private lateinit var etAcceptCoat: EditText
    private lateinit var etAcceptFood: EditText
    private lateinit var etAcceptNote: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_handover_flow)
        SystemBars.applySystemBarInsets(findViewById<View>(R.id.root), true, true, true)

        // ensurePet supplies the pet whose order and draft this screen edits.
        petId = AjPetStore.ensurePet().id

        // Must run before populateFields or any dialog callback, since those write into the
        // lateinit views.
        bindViews()

        // An order already in progress for this pet is resumed; otherwise a prefilled one is
        // started.
        currentOrder = AjHandoverStore.activeOrder(petId) ?: AjHandoverStore.buildPrefilledOrder(petId)
        
        val draftKey = draftKeyFor(petId)
        // A draft found here means an earlier session saved or ticked something without submitting
        // an acceptance.
        val draft = AjMockCareEndpoint.loadDraft(draftKey)
        if (draft != null) {
            val savedTimeStr = AjMockCareEndpoint.formatSavedTime(draft.savedAt)
            AlertDialog.Builder(this)
                .setTitle("发现未提交的交接草稿")
                .setMessage("上次暂存于 $savedTimeStr，是否恢复草稿内容？")
                .setNegativeButton("使用预填") { _, _ ->
                    AjMockCareEndpoint.clearDraft(draftKey)
                    // The draft is cleared, so currentOrder stays the active or prefilled order
                    // and the prompt will not reappear.
                    populateFields()
                }
                .setPositiveButton("恢复草稿") { _, _ ->
                    val loaded = runCatching {
                        // Parsing is wrapped so that a snapshot Gson cannot read gives null
                        // instead of crashing the screen.
                        gson.fromJson(draft.payloadJson, AjHandoverStore.AjHandoverOrder::class.java)
                    }.getOrNull()
                    // On a failed parse the current order is kept and no toast is shown, but the
                    // form is still filled.
                    if (loaded != null) {
                        currentOrder = loaded
                        Toast.makeText(this, R.string.aj_handover_draft_restored, Toast.LENGTH_SHORT).show()
                    }
                    populateFields()
                }
                // Closing the prompt keeps the draft for next time and fills the form as it stands.
                .setOnCancelListener { populateFields() }
                .show()
        } else {
            // No draft means the form is filled at once from the active or prefilled order.
            populateFields()
        }
    }

    private fun bindViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        
        // Computed once here, because petId is already fixed by the time bindViews runs.
        val draftKey = draftKeyFor(petId)
        findViewById<View>(R.id.btn_save_draft).setOnClickListener {
            // Form text is copied into currentOrder first, or the snapshot would lack unsaved
            // edits.
            collectFormIntoOrder()
            AjMockCareEndpoint.saveDraft(draftKey, gson.toJson(currentOrder))
            // Besides the draft, the order itself goes to the store, so activeOrder can return it
            // on the next visit.
            AjHandoverStore.upsertOrder(currentOrder)
            Toast.makeText(this, "草稿已暂存到本地", Toast.LENGTH_SHORT).show()
        }

        etStart = findViewById(R.id.et_ho_start)
        etEnd = findViewById(R.id.et_ho_end)
        etTrustee = findViewById(R.id.et_ho_trustee)
        etEmergency = findViewById(R.id.et_ho_emergency)
        etHospital = findViewById(R.id.et_ho_hospital)
        etFeeding = findViewById(R.id.et_ho_feeding)
        etTaboo = findViewById(R.id.et_ho_taboo)
        etMeds = findViewById(R.id.et_ho_meds)

        tvPackProgress = findViewById(R.id.tv_ho_pack_progress)
        llSupplies = findViewById(R.id.ll_ho_supplies)
        btnGenerate = findViewById(R.id.btn_ho_generate)
        tvPacketPreview = findViewById(R.id.tv_ho_packet_preview)
        llPacketActions = findViewById(R.id.ll_ho_packet_actions)

        llBriefs = findViewById(R.id.ll_ho_briefs)

        etAcceptWeight = findViewById(R.id.et_ho_accept_weight)
        etAcceptSpirit = findViewById(R.id.et_ho_accept_spirit)
        etAcceptCoat = findViewById(R.id.et_ho_accept_coat)
        etAcceptFood = findViewById(R.id.et_ho_accept_food)
        etAcceptNote = findViewById(R.id.et_ho_accept_note)

        // ② 点击事件绑定
        findViewById<View>(R.id.btn_ho_add_supply).setOnClickListener { showAddSupplyDialog() }
        btnGenerate.setOnClickListener { generatePacket() }
        findViewById<View>(R.id.btn_ho_copy).setOnClickListener { copyPacket() }
        findViewById<View>(R.id.btn_ho_share).setOnClickListener { sharePacket() }

        // ③ 托管简报
        findViewById<View>(R.id.btn_ho_add_brief).setOnClickListener { showAddBriefDialog() }

        // ④ 提交返回验收
        findViewById<View>(R.id.btn_ho_submit_accept).setOnClickListener { submitAcceptance() }
    }

    /**
     * Pushes currentOrder into the eight form fields and redraws the checklist, packet preview and
     * briefs, which keeps the screen matching whichever order was chosen in onCreate.
     */
    private fun populateFields() {
        etStart.setText(currentOrder.startDate)
        etEnd.setText(currentOrder.endDate)
        etTrustee.setText(currentOrder.trusteeName)
        etEmergency.setText(currentOrder.emergencyContact)
        etHospital.setText(currentOrder.commonHospital)
        etFeeding.setText(currentOrder.feedingNote)
        etTaboo.setText(currentOrder.tabooNote)
        etMeds.setText(currentOrder.activeMeds)

        renderSupplies()
        renderPacketPreview()
        renderBriefs()
    }

    /**
     * Only the eight form strings are replaced, each trimmed; supplies, briefs, packet text and
     * status carry over unchanged through copy.
     */
    private fun collectFormIntoOrder() {
        val start = etStart.text.toString().trim()
        val end = etEnd.text.toString().trim()
        val trustee = etTrustee.text.toString().trim()
        val emergency = etEmergency.text.toString().trim()
        val hospital = etHospital.text.toString().trim()
        val feeding = etFeeding.text.toString().trim()
        val taboo = etTaboo.text.toString().trim()
        val meds = etMeds.text.toString().trim()

        currentOrder = currentOrder.copy(
            startDate = start,
            endDate = end,
            trusteeName = trustee,
            emergencyContact = emergency,
            commonHospital = hospital,
            feedingNote = feeding,
            tabooNote = taboo,
            activeMeds = meds
        )
    }

    // ───────────────────────────────── ② 外出托管清单 ─────────────────────────────────

    private fun renderSupplies() {
        // Cleared first, so each call rebuilds the list from currentOrder instead of stacking
        // duplicate checkboxes.
        llSupplies.removeAllViews()
        val packed = currentOrder.supplies.count { it.packed }
        // For example, three supplies with one packed gives "已打包 1/3 项".
        tvPackProgress.text = "已打包 $packed/${currentOrder.supplies.size} 项"

        currentOrder.supplies.forEachIndexed { index, supply ->
            val cb = CheckBox(this).apply {
                text = "${supply.label}（${supply.category}）"
                // Set before the listener is attached, so restoring the saved state does not fire
                // the listener and write a draft.
                isChecked = supply.packed
                textSize = 14f
                setTextColor(ContextCompat.getColor(this@HandoverFlowActivity, R.color.aj_ink))
                // The listener captures the row's index and its supply as they were at render
                // time. Because adding a supply re-renders the list, index still points at the
                // same row.
                setOnCheckedChangeListener { _, checked ->
                    val updatedList = currentOrder.supplies.toMutableList()
                    // Replaces only this row. Ticking row 1 of three, with one already packed,
                    // makes the label "已打包 2/3 项".
                    updatedList[index] = supply.copy(packed = checked)
                    currentOrder = currentOrder.copy(supplies = updatedList)
                    
                    val count = updatedList.count { it.packed }
                    tvPackProgress.text = "已打包 $count/${updatedList.size} 项"
                    
                    val key = draftKeyFor(petId)
                    // Each tick saves a draft snapshot only; the store copy is updated by later
                    // saves, packet generation, briefs or acceptance.
                    AjMockCareEndpoint.saveDraft(key, gson.toJson(currentOrder))
                }
            }
            llSupplies.addView(cb)
        }
    }

    private fun showAddSupplyDialog() {
        // Converts 16dp to pixels; at density 2.0, pad is 32 and the inner padding pad/2 is 16.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val input = EditText(this).apply {
            hint = "物资名称（如：益生菌 5 袋）"
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
        }
        val container = LinearLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle("添加出托物资")
            .setView(container)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                val label = input.text.toString().trim()
                // A blank name is dropped and the dialog simply closes.
                if (label.isNotEmpty()) {
                    val newItem = AjHandoverStore.HandoverSupplyItem(
                        id = UUID.randomUUID().toString(),
                        label = label,
                        category = "自定义",
                        packed = false
                    )
                    // The new item is appended to the end and kept in memory only; a draft save,
                    // tick, packet or acceptance later writes it out.
                    currentOrder = currentOrder.copy(supplies = currentOrder.supplies + newItem)
                    renderSupplies()
                }
            }
            .show()
    }

    private fun generatePacket() {
        // Gathers the latest form text so the packet reflects what is on screen.
        collectFormIntoOrder()
        // Disabling the button blocks repeat taps while the packet request is pending; the
        // callback re-enables it.
        btnGenerate.isEnabled = false
        btnGenerate.text = "正在生成交接单…"
        // A blank trustee name falls back to a generic caption sent with the request.
        val trusteeCaption = currentOrder.trusteeName.ifBlank { "寄养交接" }

        AjMockCareEndpoint.createHandoverPacket(petId, trusteeCaption) { receipt ->
            btnGenerate.isEnabled = true
            btnGenerate.text = getString(R.string.aj_handover_generate_packet)
            
            // 生成交接单文本并持久化
            val generatedText = AjHandoverStore.formatPacketText(currentOrder, receipt.traceNo)
            currentOrder = currentOrder.copy(
                packetTraceNo = receipt.traceNo,
                packetText = generatedText,
                status = AjHandoverStore.OrderStatus.ACTIVE
            )
            
            // Written to both the store and the draft slot, so the packet survives whether or not
            // the draft is later restored.
            AjHandoverStore.upsertOrder(currentOrder)
            val key = draftKeyFor(petId)
            AjMockCareEndpoint.saveDraft(key, gson.toJson(currentOrder))
            
            renderPacketPreview()
            Toast.makeText(this, "已生成交接单 ${receipt.traceNo}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderPacketPreview() {
        val txt = currentOrder.packetText
        // Blank text hides both the preview and its action buttons, so copy and share cannot be
        // reached before a packet exists.
        if (!txt.isBlank()) {
            tvPacketPreview.visibility = View.VISIBLE
            llPacketActions.visibility = View.VISIBLE
            tvPacketPreview.text = txt
        } else {
            tvPacketPreview.visibility = View.GONE
            llPacketActions.visibility = View.GONE
        }
    }

    private fun copyPacket() {
        val txt = currentOrder.packetText
        // Guards against being called while no packet has been generated.
        if (txt.isBlank()) return
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is the clip's label; the packet text is the copied content.
        clipboard.setPrimaryClip(ClipData.newPlainText("handover_packet", txt))
        Toast.makeText(this, "交接书已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun sharePacket() {
        val txt = currentOrder.packetText
        // Same guard as copyPacket: with no packet, nothing is shared.
        if (txt.isBlank()) return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "安迹爱宠寄养交接书")
            putExtra(Intent.EXTRA_TEXT, txt)
        }
        // A chooser is used so the user picks the target app each time instead of a default.
        startActivity(Intent.createChooser(intent, getString(R.string.aj_handover_share_packet)))
    }

    // ───────────────────────────────── ③ 托管期间简报 ─────────────────────────────────

    private fun showAddBriefDialog() {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val etAppetite = EditText(this).apply {
            hint = "进食情况（如：早晚光盘）"
            // Prefilled with a typical answer so a routine day needs only a tap on save.
            setText("正常")
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
        }
        val etStool = EditText(this).apply {
            hint = "排便情况（如：成形正常）"
            setText("成形")
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            // Only the second and third fields get a top margin, which spaces them below the field
            // above.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad / 2 }
        }
        val etNote = EditText(this).apply {
            hint = "今日互动/代养补充"
            setBackgroundResource(R.drawable.bg_input_field)
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad / 2 }
        }
        container.addView(etAppetite)
        container.addView(etStool)
        container.addView(etNote)

        AlertDialog.Builder(this)
            .setTitle("录入今日代养简报")
            .setView(container)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.care_save) { _, _ ->
                val dateTxt = CareCalculator.formatDate(System.currentTimeMillis())
                // Cleared fields fall back to "正常"; stool also uses "正常" when cleared, not its
                // prefilled "成形".
                val appetite = etAppetite.text.toString().trim().ifBlank { "正常" }
                val stool = etStool.text.toString().trim().ifBlank { "正常" }
                val note = etNote.text.toString().trim()
                
                // mood is always "稳定" here; the third field's text goes into note.
                val brief = AjHandoverStore.DailyFosterBrief(
                    id = UUID.randomUUID().toString(),
                    dateText = dateTxt,
                    appetite = appetite,
                    stool = stool,
                    mood = "稳定",
                    note = note
                )
                
                // 更新并顶部追加
                currentOrder = currentOrder.copy(
                    dailyBriefs = listOf(brief) + currentOrder.dailyBriefs
                )
                
                // 持久并重绘
                AjHandoverStore.upsertOrder(currentOrder)
                // Briefs are saved to the store only, not to the draft slot.
                renderBriefs()
            }
            .show()
    }

    private fun renderBriefs() {
        llBriefs.removeAllViews()
        // An empty list shows a hint line instead of an empty container, then returns before any
        // spacing is computed.
        if (currentOrder.dailyBriefs.isEmpty()) {
            val tv = TextView(this).apply {
                text = "暂无代养简报，寄养期间可按天录入进食、排便与状态"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@HandoverFlowActivity, R.color.aj_ink_soft))
            }
            llBriefs.addView(tv)
            return
        }

        // 10dp padding and 6dp gaps, converted to pixels; at density 3.0 these are 30 and 18.
        val pad = (10 * resources.displayMetrics.density).toInt()
        val margin = (6 * resources.displayMetrics.density).toInt()

        currentOrder.dailyBriefs.forEach { brief ->
            val tv = TextView(this).apply {
                // A brief reading 正常 and 成形 with no note renders as "date · 食欲:正常 · 排便:成形"; a
                // non-blank note adds a second line.
                text = "${brief.dateText} · 食欲:${brief.appetite} · 排便:${brief.stool}" + 
                       if (!brief.note.isNullOrBlank()) "\n${brief.note}" else ""
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@HandoverFlowActivity, R.color.aj_ink))
                setBackgroundColor(ContextCompat.getColor(this@HandoverFlowActivity, R.color.aj_surface_sunken))
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = margin }
            }
            llBriefs.addView(tv)
        }
    }

    // ───────────────────────────────── ④ 返回验收与入册 ─────────────────────────────────

    private fun submitAcceptance() {
        // The latest form edits are folded in so the archived order matches the screen.
        collectFormIntoOrder()
        
        // Weight has no fallback and may be archived as an empty string; each of the other four
        // fields gets a default when left blank.
        val weight = etAcceptWeight.text.toString().trim()
        val spirit = etAcceptSpirit.text.toString().trim().ifBlank { "正常" }
        val coat = etAcceptCoat.text.toString().trim().ifBlank { "良好" }
        val food = etAcceptFood.text.toString().trim().ifBlank { "已核对" }
        val note = etAcceptNote.text.toString().trim().ifBlank { "顺利接回" }

        val acceptance = AjHandoverStore.FosterAcceptance(weight, spirit, coat, food, note)
        
        // Archives the order together with the acceptance record.
        AjHandoverStore.submitAcceptanceAndArchive(currentOrder, acceptance)
        
        // 清空草稿，标记归档完成
        val draftKey = draftKeyFor(petId)
        // The draft is cleared after archiving, so the next visit does not offer to restore a
        // finished handover.
        AjMockCareEndpoint.clearDraft(draftKey)

        Toast.makeText(this, "验收单已提交并归档至医疗时间线", Toast.LENGTH_LONG).show()
        // Closes the screen once the acceptance is submitted.
        finish()
    }

    /**
     * One key per pet, for example "handover_p1" for pet id "p1". Saving, restoring and clearing
     * all build it here, so they always address the same slot.
     */
    private fun draftKeyFor(petId: String): String = "handover_$petId"
}
