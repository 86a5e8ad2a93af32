/*
 * Shows one pet's vaccine and deworming passport: a compliance report from AjPassportStore drives
 * a status badge, a colored bar and per-requirement cards, followed by cards for the recorded
 * entries. renderAll is the single refresh path. It runs at creation, after a save and after an
 * endpoint audit receipt, and it caches the report in lastReport. The audit, sync and contrast
 * handlers read that cached report and do nothing while it is null. The add dialog can park its
 * field values as a Gson draft under a per-pet key through AjMockCareEndpoint and offer to restore
 * it the next time it opens.
 */
package com.lornera.petmemo.ui.archive

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.AjMockCareEndpoint
import com.lornera.petmemo.util.AjPassportStore
import com.lornera.petmemo.util.AjPetStore
import com.lornera.petmemo.util.CareCalculator
import com.lornera.petmemo.util.SystemBars
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

class ImmunityPassportActivity : AppCompatActivity() {

    private val gson   = Gson()
    /**
     * Resolved once in onCreate and then used for both the entry list and the "passport_$petId"
     * draft key, so saving, restoring and clearing a draft all act on the same pet.
     */
    private lateinit var petId: String
    /**
     * Set only by renderAll; runEndpointAudit, syncRisksToTasks and enterContrastMode return early
     * while it is still null.
     */
    private var lastReport: AjPassportStore.AuditReport? = null

    /**
     * These views are lateinit and assigned in onCreate before renderAll, so no render method may
     * run earlier.
     */
    private lateinit var normalContainer: View
    private lateinit var contrastScroll:  View
    private lateinit var vStatusBar:      View
    private lateinit var tvPetMeta:       TextView
    private lateinit var tvAuditBadge:    TextView
    private lateinit var btnAudit:        TextView
    private lateinit var llAuditList:     LinearLayout
    private lateinit var llEntries:       LinearLayout
    private lateinit var tvContrastBody:  TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_immunity_passport)
        SystemBars.applySystemBarInsets(findViewById(R.id.root), true, true, true)
        // ensurePet is called again inside renderAll for the displayed pet, while the entry list
        // keeps using this captured id.
        petId = AjPetStore.ensurePet().id
        normalContainer = findViewById(R.id.ll_passport_normal)
        contrastScroll  = findViewById(R.id.sv_passport_contrast)
        vStatusBar      = findViewById(R.id.v_passport_status_bar)
        tvPetMeta       = findViewById(R.id.tv_passport_pet_meta)
        tvAuditBadge    = findViewById(R.id.tv_passport_audit_badge)
        btnAudit        = findViewById(R.id.btn_passport_audit)
        llAuditList     = findViewById(R.id.ll_passport_audit_list)
        llEntries       = findViewById(R.id.ll_passport_entries)
        tvContrastBody  = findViewById(R.id.tv_contrast_body)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_passport_add).setOnClickListener { openAddDialogWithDraftCheck() }
        btnAudit.setOnClickListener { runEndpointAudit() }
        findViewById<View>(R.id.btn_passport_sync_due).setOnClickListener { syncRisksToTasks() }
        findViewById<View>(R.id.btn_passport_contrast).setOnClickListener { enterContrastMode() }
        findViewById<View>(R.id.btn_exit_contrast).setOnClickListener { exitContrastMode() }
        // Runs last so every lateinit view above is already bound.
        renderAll()
    }

    private fun renderAll() {
        val pet    = AjPetStore.ensurePet()
        // The report is cached as a side effect so the action buttons work on exactly what is
        // currently shown.
        val report = AjPassportStore.auditPassport(pet).also { lastReport = it }
        tvPetMeta.text = "${pet.name} · ${pet.species} · ${pet.weightKg}kg · 约 ${report.ageMonths} 月龄"
        val trace = AjPassportStore.lastAuditTrace()
        // A saved trace status code takes precedence over the counts. Without a trace,
        // overdueCount 0 and expiringCount 2 give "PASS-AMBER", and any overdue item gives
        // "PASS-RED" whatever the expiring count is.
        val statusCode = trace?.second ?: when {
            report.overdueCount > 0 -> "PASS-RED"
            report.expiringCount > 0 -> "PASS-AMBER"
            else -> "PASS-GREEN"
        }
        // The trace number is appended only when a trace exists; the three counts always come from
        // the fresh local report.
        tvAuditBadge.text = "审计状态：$statusCode · 生效 ${report.activeCount} · 临期 ${report.expiringCount} · 风险 ${report.overdueCount}${if (trace != null) " · 单号 ${trace.first}" else ""}"
        // The color follows the counts in the same overdue-then-expiring order as the fallback
        // code, even when the badge text shows a trace code.
        val colorRes = when {
            report.overdueCount > 0  -> R.color.aj_urgent
            report.expiringCount > 0 -> R.color.brand_primary
            else                     -> R.color.aj_status_done
        }
        vStatusBar.setBackgroundColor(ContextCompat.getColor(this, colorRes))
        tvAuditBadge.setTextColor(ContextCompat.getColor(this, colorRes))
        renderAuditList(report)
        renderEntries()
    }

    private fun renderAuditList(report: AjPassportStore.AuditReport) {
        // Cleared first because renderAll rebuilds this list on every refresh, and appending again
        // would duplicate the cards.
        llAuditList.removeAllViews()
        // Dp to px conversion: at density 2.0, pad is 24 px and cardMargin is 16 px.
        val dp = resources.displayMetrics.density; val pad = (12 * dp).toInt()
        val cardMargin = (8 * dp).toInt()
        report.items.forEach { item ->
            // state label color to top bar color
            val (stateColorRes, barColorRes) = when (item.state) {
                AjPassportStore.AuditState.ACTIVE               -> R.color.aj_status_done to R.color.aj_status_done
                AjPassportStore.AuditState.EXPIRING_SOON        -> R.color.brand_primary_dark to R.color.brand_primary
                AjPassportStore.AuditState.MISSING_OR_OVERDUE   -> R.color.aj_urgent to R.color.aj_urgent
            }
            // Each card stacks a 4 dp colored strip above the padded text row.
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.aj_bg_task_card); elevation = 2f
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = cardMargin }
                addView(View(this@ImmunityPassportActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (4 * dp).toInt())
                    setBackgroundColor(ContextCompat.getColor(this@ImmunityPassportActivity, barColorRes))
                })
            }
            val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
            val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val nameTv = TextView(this).apply {
                text = "${item.requirementName}（${item.category.label}）"; textSize = 15f
                setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, R.color.aj_ink)); setTypeface(typeface, Typeface.BOLD)
                // Zero width with weight 1 lets the name take the remaining width and pushes the
                // state label to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val stateTv = TextView(this).apply {
                text = item.state.label; textSize = 12f
                setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, stateColorRes))
                setTypeface(typeface, Typeface.BOLD)
            }
            top.addView(nameTv); top.addView(stateTv); row.addView(top)
            row.addView(TextView(this).apply {
                text = item.recommendation; textSize = 12f
                setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, R.color.aj_ink_soft))
                setPadding(0, (4 * dp).toInt(), 0, 0)
            })
            card.addView(row)
            llAuditList.addView(card)
        }
    }

    private fun renderEntries() {
        llEntries.removeAllViews()
        val list = AjPassportStore.entries(petId)
        // With no entries, a hint row is shown and the method returns before any card is built.
        if (list.isEmpty()) {
            llEntries.addView(TextView(this).apply {
                text = "暂无录入记录，点击上方「+ 录入疫苗 / 驱虫」添加"
                textSize = 13f; setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, R.color.aj_ink_soft))
            }); return
        }
        val dp = resources.displayMetrics.density; val pad = (12 * dp).toInt()
        val cardMargin = (8 * dp).toInt()
        list.forEach { entry ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.aj_bg_task_card); setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = cardMargin }
            }
            card.addView(TextView(this).apply {
                text = "[${entry.category.label}] ${entry.itemName} · ${entry.brand}"
                textSize = 14f; setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, R.color.aj_ink)); setTypeface(typeface, Typeface.BOLD)
            })
            card.addView(TextView(this).apply {
                // Blank batch and hospital values get display fallbacks here, and both dates are
                // formatted through CareCalculator.formatDate.
                text = "批号：${entry.batchNo.ifBlank { "-" }} · 医院：${entry.hospital.ifBlank { "自记" }}\n日期：${CareCalculator.formatDate(entry.date)} · 有效期至：${CareCalculator.formatDate(entry.validUntil)}"
                textSize = 12f; setTextColor(ContextCompat.getColor(this@ImmunityPassportActivity, R.color.aj_ink_soft))
                setPadding(0, (4 * dp).toInt(), 0, 0)
            })
            llEntries.addView(card)
        }
    }

    /**
     * Serialized with Gson as a draft payload. catIndex 0, 1 and 2 mean vaccine, internal
     * deworming and external deworming, and validDays stays the raw field text.
     */
    private data class PassportDraft(val catIndex: Int, val name: String, val brand: String, val batchNo: String, val hospital: String, val validDays: String)

    private fun openAddDialogWithDraftCheck() {
        val key = "passport_$petId"
        val draft = AjMockCareEndpoint.loadDraft(key)
        if (draft != null) {
            val label = AjMockCareEndpoint.formatSavedTime(draft.savedAt)
            // Choosing a new record clears the stored draft before opening an empty dialog.
            // Restoring parses the payload, and a parse failure yields null, which opens an empty
            // dialog and leaves the stored draft in place.
            AlertDialog.Builder(this).setTitle("发现未提交的护照录入草稿")
                .setMessage("上次暂存于 $label，是否恢复？")
                .setNegativeButton("新建录入") { _, _ -> AjMockCareEndpoint.clearDraft(key); showAddRecordDialog(null) }
                .setPositiveButton("恢复草稿") { _, _ ->
                    showAddRecordDialog(runCatching { gson.fromJson(draft.payloadJson, PassportDraft::class.java) }.getOrNull())
                }.show()
        } else showAddRecordDialog(null)
    }

    private fun showAddRecordDialog(draft: PassportDraft?) {
        val dp = resources.displayMetrics.density; val pad = (16 * dp).toInt()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        val rg = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val rbVaccine = RadioButton(this).apply { text = "疫苗"; id = View.generateViewId() }
        val rbDewormInternal = RadioButton(this).apply { text = "体内驱虫"; id = View.generateViewId() }
        val rbDewormExternal = RadioButton(this).apply { text = "体外驱虫"; id = View.generateViewId() }
        rg.addView(rbVaccine); rg.addView(rbDewormInternal); rg.addView(rbDewormExternal)
        // A null draft or any catIndex other than 1 or 2 selects the vaccine button.
        when (draft?.catIndex ?: 0) { 1 -> rbDewormInternal.isChecked = true; 2 -> rbDewormExternal.isChecked = true; else -> rbVaccine.isChecked = true }
        layout.addView(rg)

        val etName  = EditText(this).apply { hint = "项目名称（如：猫三联 / 狂犬疫苗 / 体内驱虫）"; text = android.text.Editable.Factory.getInstance().newEditable(draft?.name ?: ""); setBackgroundResource(R.drawable.bg_input_field); setPadding(pad/2,pad/2,pad/2,pad/2) }
        val etBrand = EditText(this).apply { hint = "品牌（如：妙三多 / 海乐妙 / 大宠爱）"; text = android.text.Editable.Factory.getInstance().newEditable(draft?.brand ?: ""); setBackgroundResource(R.drawable.bg_input_field); setPadding(pad/2,pad/2,pad/2,pad/2); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { m -> m.topMargin = pad/3 } }
        val etBatch = EditText(this).apply { hint = "批号（可选）"; text = android.text.Editable.Factory.getInstance().newEditable(draft?.batchNo ?: ""); setBackgroundResource(R.drawable.bg_input_field); setPadding(pad/2,pad/2,pad/2,pad/2); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { m -> m.topMargin = pad/3 } }
        val etHospital = EditText(this).apply { hint = "接种医院 / 渠道"; text = android.text.Editable.Factory.getInstance().newEditable(draft?.hospital ?: ""); setBackgroundResource(R.drawable.bg_input_field); setPadding(pad/2,pad/2,pad/2,pad/2); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { m -> m.topMargin = pad/3 } }
        // Without a draft the field starts at "365"; the number input type limits typing but still
        // allows an empty value.
        val etValidDays = EditText(this).apply { hint = "有效天数（疫苗通常 365，驱虫通常 30）"; inputType = InputType.TYPE_CLASS_NUMBER; text = android.text.Editable.Factory.getInstance().newEditable(draft?.validDays ?: "365"); setBackgroundResource(R.drawable.bg_input_field); setPadding(pad/2,pad/2,pad/2,pad/2); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { m -> m.topMargin = pad/3 } }

        layout.addView(etName); layout.addView(etBrand); layout.addView(etBatch); layout.addView(etHospital); layout.addView(etValidDays)

        // Cancel neither saves nor clears a draft, so an earlier draft remains until a new record
        // is started or a save succeeds.
        AlertDialog.Builder(this).setTitle("录入免疫 / 驱虫记录").setView(layout)
            .setNeutralButton("暂存草稿") { _, _ ->
                val categoryIndex = when (rg.checkedRadioButtonId) { rbDewormInternal.id -> 1; rbDewormExternal.id -> 2; else -> 0 }
                // categoryIndex uses the same 0/1/2 order that is read back when restoring. validDays is
                // kept as raw text, so blank or invalid input survives the round trip and is only
                // parsed on save.
                AjMockCareEndpoint.saveDraft("passport_$petId", gson.toJson(PassportDraft(categoryIndex, etName.text.toString(), etBrand.text.toString(), etBatch.text.toString(), etHospital.text.toString(), etValidDays.text.toString())))
                Toast.makeText(this, "草稿已暂存", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.care_save) { _, _ ->
                val category = when (rg.checkedRadioButtonId) { rbDewormInternal.id -> AjPassportStore.EntryCategory.DEWORM_INTERNAL; rbDewormExternal.id -> AjPassportStore.EntryCategory.DEWORM_EXTERNAL; else -> AjPassportStore.EntryCategory.VACCINE }
                val defaultName = when (category) { AjPassportStore.EntryCategory.VACCINE -> "核心疫苗"; AjPassportStore.EntryCategory.DEWORM_INTERNAL -> "体内驱虫"; AjPassportStore.EntryCategory.DEWORM_EXTERNAL -> "体外驱虫" }
                // Parsing examples: "30" gives 30, "5000" is clamped to 1095, "0" becomes 1, and
                // an empty or unparsable value falls back to 365.
                val validDays = etValidDays.text.toString().toIntOrNull()?.coerceIn(1, 1095) ?: 365
                val now = System.currentTimeMillis()
                // Every save gets a fresh random id, and the entry date is the save time. Blank
                // name, brand, batch and hospital fields are replaced with defaults, and the name
                // default depends on the chosen category. A vaccine id carries the "vac_" prefix,
                // so the copy in the vaccine book mirrors back onto this entry instead of a second one.
                AjPassportStore.addOrUpdateEntry(AjPassportStore.PassportEntry(id = (if (category == AjPassportStore.EntryCategory.VACCINE) "vac_" else "") + UUID.randomUUID().toString(), petId = petId, category = category, itemName = etName.text.toString().trim().ifBlank { defaultName }, brand = etBrand.text.toString().trim().ifBlank { "常规品牌" }, batchNo = etBatch.text.toString().trim().ifBlank { "-" }, date = now, hospital = etHospital.text.toString().trim().ifBlank { "合作医院" }, validUntil = now + validDays * 86_400_000L))
                // The draft is cleared only after a successful save. renderAll then recomputes the
                // report, so lastReport and the badge reflect the new entry.
                AjMockCareEndpoint.clearDraft("passport_$petId"); renderAll(); Toast.makeText(this, "已写入免疫护照台账", Toast.LENGTH_SHORT).show()
            }.show()
    }

    private fun runEndpointAudit() {
        // Needs the cached report, because the endpoint receives its three counts rather than the
        // raw entries.
        val report = lastReport ?: return
        // The button stays disabled until the callback fires, which blocks repeat submissions
        // while a request is pending.
        btnAudit.isEnabled = false; btnAudit.text = "审计签发中…"
        AjMockCareEndpoint.auditPassport(petId, report.activeCount, report.expiringCount, report.overdueCount) { receipt ->
            btnAudit.isEnabled = true; btnAudit.text = getString(R.string.aj_passport_audit_btn)
            // The receipt is persisted first so the following renderAll shows its status code and
            // trace number on the badge.
            AjPassportStore.saveLastAuditTrace(receipt.traceNo, receipt.statusCode)
            renderAll()
            Toast.makeText(this, "签发状态码 ${receipt.statusCode} (${receipt.traceNo})", Toast.LENGTH_LONG).show()
        }
    }

    private fun syncRisksToTasks() {
        val report = lastReport ?: return
        // The store reports how many tasks it added. Zero selects the message saying that every
        // item is already active or already in the task list.
        val added = AjPassportStore.syncRisksToDueTasks(report)
        val msg = if (added > 0) "已将 $added 项缺失/临期项写入「要做」待办计划" else "当前无新增待办（均已生效或在待办中）"
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun enterContrastMode() {
        // The summary reuses the cached report but reads the trace and entries fresh, so they
        // reflect any audit saved since the last render.
        val report = lastReport ?: return
        val pet = report.pet
        val trace = AjPassportStore.lastAuditTrace()
        val entries = AjPassportStore.entries(petId)
        // Dates use a fixed yyyy-MM-dd pattern with Locale.CHINA, independent of the device
        // locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val text = buildString {
            appendLine("【基础档案】")
            appendLine("姓名：${pet.name}")
            appendLine("物种：${pet.species}    体重：${pet.weightKg} kg")
            appendLine("月龄：约 ${report.ageMonths} 月龄")
            // With no saved trace the status shows "LOCAL" and the number falls back to an
            // unsigned label.
            appendLine("护照状态：${trace?.second ?: "LOCAL"}  (${trace?.first ?: "未签发"})")
            appendLine()
            appendLine("【合规审计摘要】")
            report.items.forEach { item ->
                val statusTxt = item.latestEntry?.let { "至 ${dateFormat.format(it.validUntil)}" } ?: "无记录"
                appendLine("• ${item.requirementName}：${item.state.label} ($statusTxt)")
            }
            appendLine()
            appendLine("【生效疫苗与驱虫明细】")
            // Only entries whose validUntil is at or after the current time are listed, while the
            // summary above still lists every requirement, including expired ones.
            val activeEntries = entries.filter { it.validUntil >= System.currentTimeMillis() }
            if (activeEntries.isEmpty()) {
                appendLine("暂无有效期内记录")
            } else {
                activeEntries.forEach { e ->
                    appendLine("• [${e.category.label}] ${e.itemName} (${e.brand})")
                    appendLine("  批号: ${e.batchNo} | 有效期至: ${dateFormat.format(e.validUntil)}")
                }
            }
        }
        // The text is rebuilt on every entry into contrast mode, so it never shows data older than
        // this call.
        tvContrastBody.text = text
        // Contrast mode only swaps which container is visible; the normal views keep their state
        // for exitContrastMode to show again.
        normalContainer.visibility = View.GONE
        contrastScroll.visibility = View.VISIBLE
    }

    private fun exitContrastMode() {
        // Restores the normal container without re-rendering, so it shows the same data as before
        // contrast mode.
        contrastScroll.visibility = View.GONE
        normalContainer.visibility = View.VISIBLE
    }
}
