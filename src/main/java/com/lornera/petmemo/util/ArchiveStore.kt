/*
 * Keeps per-pet care archives (vaccines, medical records with exam items, adherence logs, SOP
 * templates and runs, handovers, weekly reports, stock and weight) as JSON arrays, one MMKV key
 * per record type. Each read fetches the whole array with MMKVStore.getString and decodes it with
 * Gson through readListType. The list is then filtered by petId where the type has one and sorted
 * with a private comparator. Each write decodes the full array, changes it in memory and stores it
 * back whole through AjJsonStore.writeList. Trends, the heatmap, skip-reason counts, weekly
 * reports and the text and CSV exports are built from these lists plus CareMedStore, CareTaskStore
 * and CareCalculator. seedSample uses the same writers to fill every archive for one pet.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.AdherenceLog
import com.lornera.petmemo.data.CareSop
import com.lornera.petmemo.data.ExamItem
import com.lornera.petmemo.data.Handover
import com.lornera.petmemo.data.HandoverItem
import com.lornera.petmemo.data.MedicalRecord
import com.lornera.petmemo.data.ParseResult
import com.lornera.petmemo.data.SopRun
import com.lornera.petmemo.data.SopStep
import com.lornera.petmemo.data.StockItem
import com.lornera.petmemo.data.VaccineRecord
import com.lornera.petmemo.data.WeeklyReport
import com.lornera.petmemo.data.WeightRecord
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * ArchiveStore — JSON archives for vaccine book, medical records, adherence, SOP,
 * handover, weekly reports, stock and weight tracking.
 */
object ArchiveStore {

    /**
     * Each key holds one array that mixes records of all pets, so the pet filter is applied after
     * decoding, not through the key.
     */
    private const val KEY_VACCINE = "aj_vaccine_book"
    private const val KEY_MEDICAL = "aj_medical_records"
    private const val KEY_ADHERENCE = "aj_adherence_log"
    private const val KEY_SOP = "aj_sop_templates"
    private const val KEY_SOP_RUN = "aj_sop_runs"
    private const val KEY_HANDOVER = "aj_handovers"
    private const val KEY_WEEKLY = "aj_weekly_report"
    private const val KEY_STOCK = "aj_stock_items"
    private const val KEY_WEIGHT = "aj_weight_records"
    private const val KEY_EXAM = "aj_exam_items"

    // ── Vaccine book ─────────────────────────────────
    fun vaccines(petId: String): List<VaccineRecord> {
        // A blank stored value means nothing has been saved yet. A Gson failure is caught by
        // runCatching and also becomes an empty list, so readers never throw on stored data that
        // cannot be decoded.
        val raw = MMKVStore.getString(KEY_VACCINE)
        val all: List<VaccineRecord> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<VaccineRecord>>(raw, readListType<VaccineRecord>()) }
            .getOrNull() ?: emptyList()
        // Records are filtered to one pet and sorted by date, oldest first.
        return all.filter { it.petId == petId }.sortedWith(vaccineOrder())
    }

    fun upsertVaccine(record: VaccineRecord) {
        val raw = MMKVStore.getString(KEY_VACCINE)
        // If decoding fails here, the list starts empty, so the write below stores only this
        // record under the key.
        val list = if (raw.isBlank()) emptyList<VaccineRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<VaccineRecord>>(raw, readListType<VaccineRecord>()) }
            .getOrNull() ?: emptyList()
        val mut = list.toMutableList()
        // Records match by id alone: an existing id is replaced at its current position, and a new
        // id is appended at the end.
        val idx = mut.indexOfFirst { it.id == record.id }
        if (idx >= 0) mut[idx] = record else mut.add(record)
        // The full unfiltered list is written back, so records of other pets stored under this key
        // are kept.
        AjJsonStore.writeList(KEY_VACCINE, mut)
    }

    fun deleteVaccine(id: String) {
        val raw = MMKVStore.getString(KEY_VACCINE)
        val list = if (raw.isBlank()) emptyList<VaccineRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<VaccineRecord>>(raw, readListType<VaccineRecord>()) }
            .getOrNull() ?: emptyList()
        // Deleting an id that is not stored still rewrites the list, unchanged.
        AjJsonStore.writeList(KEY_VACCINE, list.filter { it.id != id })
    }

    /**
     * Returns the earliest reminder still in the future. A nextDate of 0 never passes the filter,
     * so records without a follow-up are ignored, and the result is null when nothing is due
     * ahead.
     */
    fun nextVaccine(petId: String): VaccineRecord? {
        val now = System.currentTimeMillis()
        return vaccines(petId)
            .filter { it.nextDate > now }
            .minByOrNull { it.nextDate }
    }

    /** 解析导入文本 */
    fun parseVaccineText(text: String): ParseResult =
        CareCalculator.parseVaccineText(text)

    fun exportVaccineBook(petId: String): String {
        // Dates are printed as year-month-day, for example 2024-03-05, in the default time zone of
        // the device.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        return vaccines(petId).joinToString("\n") { v ->
            buildString {
                append("${v.vaccineName} | ${v.manufacturer}")
                // The batch segment is omitted for a blank batch number, and the follow-up arrow
                // is added only for a nextDate above zero.
                if (v.batchNo.isNotBlank()) append(" | 批号:${v.batchNo}")
                append(" | ${sdf.format(v.date)}") // date formatted via SimpleDateFormat
                if (v.nextDate > 0) append(" → 下次:${sdf.format(v.nextDate)}")
            }
        }
    }

    // ── Medical records & exams ──────────────────────
    fun medicalRecords(petId: String): List<MedicalRecord> {
        val raw = MMKVStore.getString(KEY_MEDICAL)
        val all: List<MedicalRecord> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<MedicalRecord>>(raw, readListType<MedicalRecord>()) }
            .getOrNull() ?: emptyList()
        // Records are returned newest visit first, the reverse of the vaccine list.
        return all.filter { it.petId == petId }.sortedWith(medicalRecordOrder())
    }

    fun upsertMedical(record: MedicalRecord) {
        val raw = MMKVStore.getString(KEY_MEDICAL)
        val list = if (raw.isBlank()) emptyList<MedicalRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<MedicalRecord>>(raw, readListType<MedicalRecord>()) }
            .getOrNull() ?: emptyList()
        val mut = list.toMutableList()
        val idx = mut.indexOfFirst { it.id == record.id }
        if (idx >= 0) mut[idx] = record else mut.add(record)
        AjJsonStore.writeList(KEY_MEDICAL, mut)
    }

    fun deleteMedical(id: String) {
        val raw = MMKVStore.getString(KEY_MEDICAL)
        val list = if (raw.isBlank()) emptyList<MedicalRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<MedicalRecord>>(raw, readListType<MedicalRecord>()) }
            .getOrNull() ?: emptyList()
        AjJsonStore.writeList(KEY_MEDICAL, list.filter { it.id != id })
    }

    /** 按指标名取趋势 */
    fun examTrend(petId: String, examName: String): List<Pair<Long, String>> {
        // Each exam item named examName becomes a pair of (visit date, value string). The pairs
        // are sorted again, oldest first, because medicalRecords returns newest first; a visit
        // with two items of the same name gives two pairs with the same date.
        return medicalRecords(petId)
            .flatMap { r ->
                r.examItems.filter { it.name == examName }.map { r.date to it.value }
            }
            .sortedWith(examTrendOrder())
    }

    /**
     * Joins hospital, diagnosis and chief complaint with full-width punctuation, and performs no
     * checks for blank fields.
     */
    fun buildVisitSummary(record: MedicalRecord): String =
        "${record.hospital}：${record.diagnosis}（${record.chiefComplaint}）"

    // ── Adherence ────────────────────────────────────
    fun adherenceLogs(petId: String, since: Long): List<AdherenceLog> {
        val raw = MMKVStore.getString(KEY_ADHERENCE)
        val all: List<AdherenceLog> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<AdherenceLog>>(raw, readListType<AdherenceLog>()) }
            .getOrNull() ?: emptyList()
        // Only a lower bound on dueDate is applied, so logs due after `since` up to any future
        // date are included, in stored order.
        return all.filter { it.petId == petId && it.dueDate >= since }
    }

    fun adherenceRate(petId: String, since: Long): Float {
        val logs = adherenceLogs(petId, since)
        // A log counts as done only when it has a doneAt time and is not marked skipped.
        val done = logs.count { it.doneAt != null && !it.skipped }
        return CareCalculator.completionRate(done, logs.size)
    }

    fun adherenceSeries(petId: String, days: Int): List<Pair<Long, Float>> {
        val raw = MMKVStore.getString(KEY_ADHERENCE)
        val all: List<AdherenceLog> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<AdherenceLog>>(raw, readListType<AdherenceLog>()) }
            .getOrNull() ?: emptyList()
        // The whole history of the pet is handed over, and CareCalculator.adherenceSeries applies
        // the day window.
        return CareCalculator.adherenceSeries(all.filter { it.petId == petId }, days)
    }

    fun logAdherence(taskId: String, done: Boolean, skipReason: String?) {
        // The pet is taken from AjPetStore.currentPetId(), not passed in. dueDate is the start of
        // today, and done=false always records the log as skipped, with a null doneAt.
        val log = AdherenceLog(
            id = UUID.randomUUID().toString(),
            taskId = taskId,
            petId = AjPetStore.currentPetId(),
            dueDate = CareCalculator.dayStart(System.currentTimeMillis()),
            doneAt = if (done) System.currentTimeMillis() else null,
            skipped = !done,
            skipReason = skipReason
        )
        val raw = MMKVStore.getString(KEY_ADHERENCE)
        val list = if (raw.isBlank()) emptyList<AdherenceLog>()
            else runCatching { AjJsonStore.gson.fromJson<List<AdherenceLog>>(raw, readListType<AdherenceLog>()) }
            .getOrNull() ?: emptyList()
        // Logs are only appended, never matched by id, so two calls on the same day give two
        // entries.
        val mut = list.toMutableList(); mut.add(log)
        AjJsonStore.writeList(KEY_ADHERENCE, mut)
    }

    // ── SOP ──────────────────────────────────────────
    fun sops(): List<CareSop> {
        val raw = MMKVStore.getString(KEY_SOP)
        return if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<CareSop>>(raw, readListType<CareSop>()) }
            .getOrNull() ?: emptyList()
    }

    fun upsertSop(sop: CareSop) {
        // SOP templates are not kept per pet; this list is shared by all pets.
        val mut = sops().toMutableList()
        val idx = mut.indexOfFirst { it.id == sop.id }
        if (idx >= 0) mut[idx] = sop else mut.add(sop)
        AjJsonStore.writeList(KEY_SOP, mut)
    }

    fun deleteSop(id: String) {
        AjJsonStore.writeList(KEY_SOP, sops().filter { it.id != id })
    }

    /**
     * The run exists only in memory until finishSopRun stores it. finishedAt stays 0 until then,
     * and stepDone starts empty.
     */
    fun startSopRun(sopId: String, petId: String): SopRun = SopRun(
        id = UUID.randomUUID().toString(),
        sopId = sopId,
        petId = petId,
        startedAt = System.currentTimeMillis(),
        finishedAt = 0L,
        stepDone = emptyList(),
        petReaction = "NORMAL"
    )

    fun finishSopRun(run: SopRun) {
        // Persist the finished run so weekly reports can count it.
        val raw = MMKVStore.getString(KEY_SOP_RUN)
        val list = if (raw.isBlank()) emptyList<SopRun>()
            else runCatching { AjJsonStore.gson.fromJson<List<SopRun>>(raw, readListType<SopRun>()) }
            .getOrNull() ?: emptyList()
        val mut = list.toMutableList()
        // finishedAt is stamped at save time, replacing any value on the passed run. Runs are
        // appended with no id check, so finishing the same run twice stores it twice.
        mut.add(run.copy(finishedAt = System.currentTimeMillis()))
        AjJsonStore.writeList(KEY_SOP_RUN, mut)
    }

    // ── Handover ─────────────────────────────────────
    fun handovers(petId: String): List<Handover> {
        val raw = MMKVStore.getString(KEY_HANDOVER)
        val all: List<Handover> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<Handover>>(raw, readListType<Handover>()) }
            .getOrNull() ?: emptyList()
        // Handovers are returned newest createdAt first.
        return all.filter { it.petId == petId }.sortedWith(handoverOrder())
    }

    fun upsertHandover(h: Handover) {
        val raw = MMKVStore.getString(KEY_HANDOVER)
        val list = if (raw.isBlank()) emptyList<Handover>()
            else runCatching { AjJsonStore.gson.fromJson<List<Handover>>(raw, readListType<Handover>()) }
            .getOrNull() ?: emptyList()
        val mut = list.toMutableList()
        val idx = mut.indexOfFirst { it.id == h.id }
        if (idx >= 0) mut[idx] = h else mut.add(h)
        AjJsonStore.writeList(KEY_HANDOVER, mut)
    }

    /** 自动生成交接清单：基于用药疗程与待办任务 */
    fun autoChecklist(petId: String): List<HandoverItem> {
        // Courses and tasks are read from CareMedStore and CareTaskStore without the petId. The id
        // prefixes med_ and task_ keep checklist ids from the two sources apart.
        val items = mutableListOf<HandoverItem>()
        // 药物步骤
        for (c in CareMedStore.getCourses()) {
            items += HandoverItem(
                id = "med_${c.id}",
                label = "按时喂药：${c.name}",
                detail = "每日 ${c.timesPerDay} 次 · 共 ${c.totalDays} 天" +
                    if (c.vetNote.isNotBlank()) " · ${c.vetNote}" else "",
                checked = false,
                urgent = true
            )
        }
        // 近期任务
        for (t in CareTaskStore.getActionableTasks().take(6)) {
            // A task counts as urgent only when daysUntilDue is negative, meaning its due time has
            // already passed.
            items += HandoverItem(
                id = "task_${t.id}",
                label = t.title,
                detail = t.note.ifBlank { "周期护理任务 · 需按时打卡" },
                checked = false,
                urgent = CareTaskStore.daysUntilDue(t.dueAt) < 0
            )
        }
        // 无疗程与任务时，取近 48 小时的执行记录
        if (items.isEmpty()) {
            // The fallback looks back 48 hours and takes the first five logs in stored order, not
            // the newest five. A skipped log is marked urgent, and a log with doneAt set is
            // pre-checked.
            val from = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(48)
            val recentLogs = adherenceLogs(petId, from).take(5)
            for (log in recentLogs) {
                items += HandoverItem(
                    id = log.id,
                    label = if (log.doneAt != null) "已完成例行护理" else "待跟进例行护理",
                    detail = CareCalculator.formatDate(log.dueDate) + (log.skipReason?.let { " · 备注：$it" } ?: ""),
                    checked = log.doneAt != null,
                    urgent = log.skipped
                )
            }
        }
        // When there are no courses, no tasks and no recent logs, two fixed items are returned, so
        // the result is never empty.
        if (items.isEmpty()) {
            items += HandoverItem("empty_1", "每日按时添粮换水", "确认饮水充足、餐量正常", false, false)
            items += HandoverItem("empty_2", "观察排泄与精神状态", "异常时第一时间联系紧急联系人", false, true)
        }
        return items
    }

    fun deleteHandover(id: String) {
        val raw = MMKVStore.getString(KEY_HANDOVER)
        val list = if (raw.isBlank()) emptyList<Handover>()
            else runCatching { AjJsonStore.gson.fromJson<List<Handover>>(raw, readListType<Handover>()) }
            .getOrNull() ?: emptyList()
        AjJsonStore.writeList(KEY_HANDOVER, list.filter { it.id != id })
    }

    /**
     * The final trim removes the newline left by the last appendLine.
     */
    fun exportHandoverText(h: Handover): String = buildString {
        appendLine("【安迹 · 交接清单】")
        appendLine("交出人：${h.fromMember}  ->  接收人：${h.toMember}")
        appendLine("时间：${CareCalculator.formatDate(h.createdAt)}")
        if (h.note.isNotBlank()) appendLine("特别嘱咐：${h.note}")
        // The header shows checked/total, for example 2/5 when two of five items are checked.
        appendLine("核对项（${h.checklist.count { it.checked }}/${h.checklist.size}）：")
        for (item in h.checklist) {
            val mark = if (item.checked) "[✓]" else "[ ]"
            appendLine("  $mark ${item.label}${if (item.urgent) " [重要]" else ""}（${item.detail}）")
        }
    }.trim()

    // ── Weekly report ────────────────────────────────
    fun weeklyReport(weekStart: Long): WeeklyReport? {
        val raw = MMKVStore.getString(KEY_WEEKLY)
        val all: List<WeeklyReport> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<WeeklyReport>>(raw, readListType<WeeklyReport>()) }
            .getOrNull() ?: emptyList()
        // Reports are unique per weekStart, since buildWeeklyReport replaces the one already
        // stored for the same week, so the first match is the only one.
        return all.firstOrNull { it.weekStart == weekStart }
    }

    /**
     * 生成周趋势报告：
     *  · 日常护理 / 按时用药完成率
     *  · 漏做次数
     *  · SOP 执行情况
     */
    fun buildWeeklyReport(petId: String, weekStart: Long): WeeklyReport {
        // The week runs from weekStart up to but not including weekEnd, which is exactly seven
        // days of milliseconds later.
        val weekEnd = weekStart + TimeUnit.DAYS.toMillis(7)
        val logs = adherenceLogs(petId, weekStart).filter { it.dueDate < weekEnd }
        val done = logs.count { it.doneAt != null && !it.skipped }
        // With logs this week, the rate is done logs over all logs in the range. Skipped logs and
        // logs with a null doneAt both count against it.
        val completionRate = if (logs.isNotEmpty()) {
            CareCalculator.completionRate(done, logs.size)
        } else {
            // Without logs, the rate falls back to task events. For example, 4 actionable tasks
            // and 2 done events give completionRate(2, 6); with no tasks and no events it is 0.
            val tasks = CareTaskStore.getActionableTasks()
            val doneEvents = CareTaskStore.doneEventsThisWeek()
            val totalTasks = tasks.size + doneEvents
            if (totalTasks > 0) CareCalculator.completionRate(doneEvents, totalTasks)
            else 0f
        }

        // 用药完成率：按疗程累计剂量
        val courses = CareMedStore.getCourses()
        // Without any course, the medication rate reuses the care rate.
        val medRate = if (courses.isEmpty()) completionRate else {
            // coerceAtLeast(1) keeps a course with 0 days or 0 doses per day from adding zero. For
            // example, courses of 7 days × 2 and 0 days × 3 give 14 + 1 = 15 doses; 5 done keys
            // give about 0.33.
            val totalDoses = courses.sumOf { (it.totalDays * it.timesPerDay).coerceAtLeast(1) }
            val doneDoses = courses.sumOf { it.doneDoseKeys.size }
            (doneDoses.toFloat() / totalDoses).coerceIn(0f, 1f)
        }

        // SOP 执行：本周 run 数
        val sopRunCount = sopRuns(petId).filter { it.finishedAt in weekStart until weekEnd }.size
        // Two runs this week give 2/3 ≈ 0.67, and three or more are capped at 1.
        val sopRate = (sopRunCount / 3f).coerceIn(0f, 1f) // 每周 3 次计满分

        val skippedCount = logs.count { it.skipped }
        // The branches are checked in order. When there are no logs but there are SOP runs, the
        // fallback completionRate from tasks picks the message.
        val highlight = when {
            logs.isEmpty() && sopRunCount == 0 -> "本周暂无打卡记录，建议在「要做」或「护理 SOP」完成一次护理"
            completionRate >= 0.95f -> "本周护理依从性极佳，继续保持规律节奏"
            completionRate >= 0.80f -> "本周按时完成了主要护理任务，偶有波动可设为提醒"
            else -> "本周有 $skippedCount 次漏做，建议将关键项顺延至下周优先处理"
        }

        // Each build gets a fresh random id and generatedAt, even when it rebuilds a week that
        // already has a report.
        val report = WeeklyReport(
            id = UUID.randomUUID().toString(),
            weekStart = weekStart,
            weekEnd = weekEnd,
            completionRate = completionRate,
            byType = linkedMapOf(
                "日常护理" to completionRate,
                "按时用药" to medRate,
                "SOP 执行" to sopRate
            ),
            overdueCount = skippedCount,
            highlight = highlight,
            generatedAt = System.currentTimeMillis()
        )

        val raw = MMKVStore.getString(KEY_WEEKLY)
        val list = if (raw.isBlank()) emptyList<WeeklyReport>()
            else runCatching { AjJsonStore.gson.fromJson<List<WeeklyReport>>(raw, readListType<WeeklyReport>()) }
            .getOrNull() ?: emptyList()
        // Removing every report with the same weekStart before appending keeps at most one report
        // per week.
        val mut = list.toMutableList(); mut.removeAll { it.weekStart == weekStart }; mut.add(report)
        AjJsonStore.writeList(KEY_WEEKLY, mut)
        return report
    }

    fun exportWeeklyReport(report: WeeklyReport): String = buildString {
        // weekEnd - 1 makes the printed range end on the last day inside the week instead of on
        // the next week's start.
        appendLine("【安迹 · 护理周报】${CareCalculator.formatDate(report.weekStart)} ~ ${CareCalculator.formatDate(report.weekEnd - 1)}")
        // toInt truncates percentages, so a rate of 0.996 prints as 99%.
        appendLine("综合完成率：${(report.completionRate * 100).toInt()}%（漏做 ${report.overdueCount} 次）")
        for ((k, v) in report.byType) appendLine("• $k：${(v * 100).toInt()}%")
        appendLine("周报总结：${report.highlight}")
    }.trim()

    // ── Stock / batch inventory ──────────────────────
    fun stockItems(): List<StockItem> {
        val raw = MMKVStore.getString(KEY_STOCK)
        return if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<StockItem>>(raw, readListType<StockItem>()) }
            .getOrNull() ?: emptyList()
    }

    fun upsertStock(item: StockItem) {
        // Stock is not filtered by pet; all items are returned and edited together.
        val mut = stockItems().toMutableList()
        val idx = mut.indexOfFirst { it.id == item.id }
        if (idx >= 0) mut[idx] = item else mut.add(item)
        AjJsonStore.writeList(KEY_STOCK, mut)
    }

    fun deleteStock(id: String) {
        AjJsonStore.writeList(KEY_STOCK, stockItems().filter { it.id != id })
    }

    /**
     * An unknown id returns before any write.
     */
    fun useStock(id: String, qty: Int) {
        val mut = stockItems().toMutableList()
        val idx = mut.indexOfFirst { it.id == id }
        if (idx < 0) return
        val item = mut[idx]
        // Quantity never goes below zero. For example, 3 on hand minus 5 used stores 0.
        mut[idx] = item.copy(qty = (item.qty - qty).coerceAtLeast(0))
        AjJsonStore.writeList(KEY_STOCK, mut)
    }

    /**
     * Delegates to CareCalculator.expiryDays; this object adds no logic of its own.
     */
    fun expiryDays(item: StockItem): Int = CareCalculator.expiryDays(item)

    // ── Weight tracking ──────────────────────────────
    fun weightRecords(petId: String): List<WeightRecord> {
        val raw = MMKVStore.getString(KEY_WEIGHT)
        val all: List<WeightRecord> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<WeightRecord>>(raw, readListType<WeightRecord>()) }
            .getOrNull() ?: emptyList()
        // Weights are returned oldest date first, the order the CSV export rows follow.
        return all.filter { it.petId == petId }.sortedWith(weightOrder())
    }

    fun upsertWeight(record: WeightRecord) {
        val raw = MMKVStore.getString(KEY_WEIGHT)
        val list = if (raw.isBlank()) emptyList<WeightRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<WeightRecord>>(raw, readListType<WeightRecord>()) }
            .getOrNull() ?: emptyList()
        val mut = list.toMutableList()
        val idx = mut.indexOfFirst { it.id == record.id }
        if (idx >= 0) mut[idx] = record else mut.add(record)
        AjJsonStore.writeList(KEY_WEIGHT, mut)
    }

    fun deleteWeight(id: String) {
        val raw = MMKVStore.getString(KEY_WEIGHT)
        val list = if (raw.isBlank()) emptyList<WeightRecord>()
            else runCatching { AjJsonStore.gson.fromJson<List<WeightRecord>>(raw, readListType<WeightRecord>()) }
            .getOrNull() ?: emptyList()
        AjJsonStore.writeList(KEY_WEIGHT, list.filter { it.id != id })
    }

    // ── Reporting helpers ────────────────────────────

    /** SOP 执行历史 - 按 petId 过滤 */
    fun sopRuns(petId: String): List<SopRun> {
        val raw = MMKVStore.getString(KEY_SOP_RUN)
        val all: List<SopRun> = if (raw.isBlank()) emptyList()
        else runCatching { AjJsonStore.gson.fromJson<List<SopRun>>(raw, readListType<SopRun>()) }
            .getOrNull() ?: emptyList()
        // Runs are returned newest finishedAt first. buildWeeklyReport counts them by finish time,
        // not by order.
        return all.filter { it.petId == petId }.sortedWith(sopRunOrder())
    }

    /** 近期 N 天每日完成数 - 用于热力图 */
    fun adherenceHeatmap(petId: String, days: Int = 28): Map<String, Int> {
        // Every day key is the start of a day as given by CareCalculator.dayStart.
        val today = CareCalculator.dayStart(System.currentTimeMillis())
        // For days = 28, `from` is 27 days before today's start, so the map covers today and the
        // 27 days before it. For days = 0, no keys are produced.
        val from = today - (days - 1) * TimeUnit.DAYS.toMillis(1)
        val logs = adherenceLogs(petId, from)
        val map = linkedMapOf<String, Int>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        var cursor = from
        repeat(days) {
            val key = sdf.format(cursor) // date formatted via SimpleDateFormat
            // A log is counted on a day only when its dueDate falls in that day and it is done and
            // not skipped. The map keeps insertion order, oldest day first, and days with no logs
            // get 0.
            val count = logs.count { CareCalculator.dayStart(it.dueDate) == cursor && it.doneAt != null && !it.skipped }
            map[key] = count
            cursor += TimeUnit.DAYS.toMillis(1)
        }
        return map
    }

    fun skipReasonStats(petId: String, days: Int = 30): List<Pair<String, Int>> {
        // `from` is the start of today minus `days` days, so the default 30 covers the 30 previous
        // days plus today.
        val from = CareCalculator.dayStart(System.currentTimeMillis()) - TimeUnit.DAYS.toMillis(days.toLong())
        // Null and blank reasons share one bucket. The sort is by count, largest first, and
        // because sortedWith is stable, ties keep the order in which groupBy first met each
        // reason.
        return adherenceLogs(petId, from)
            .filter { it.skipped }
            .groupBy { it.skipReason?.takeIf { r -> r.isNotBlank() } ?: "未填写原因" }
            .map { it.key to it.value.size }
            .sortedWith(skipReasonOrder())
    }

    // ── Export helpers ───────────────────────────────

    fun exportMedicalSummary(petId: String): String {
        // The title uses the pet from ensurePet, while the records come from the petId argument.
        val pet = AjPetStore.ensurePet()
        val records = medicalRecords(petId)
        return buildString {
            appendLine("【${pet.name} · 病历卷宗摘要】")
            // return@buildString ends only the builder lambda; the trim below still runs.
            if (records.isEmpty()) { appendLine("暂无病历记录"); return@buildString }
            for (r in records) {
                appendLine("• ${CareCalculator.formatDate(r.date)} | ${r.hospital}")
                appendLine("  主诉：${r.chiefComplaint.ifBlank { "-" }} | 诊断：${r.diagnosis.ifBlank { "-" }}")
                if (r.advice.isNotBlank()) appendLine("  医嘱：${r.advice}")
                if (r.examItems.isNotEmpty()) {
                    val abnormal = r.examItems.filter { it.abnormal }
                    val flag = if (abnormal.isNotEmpty()) "（异常 ${abnormal.size} 项）" else "（均正常）"
                    appendLine("  检验项 ${r.examItems.size} 项$flag")
                }
            }
        }.trim()
    }

    fun exportWeightCsv(petId: String): String = buildString {
        appendLine("日期,体重(kg),备注")
        for (w in weightRecords(petId)) {
            // Commas in the note become spaces, so every row keeps exactly three columns.
            appendLine("${CareCalculator.formatDate(w.date)},${w.kg},${w.note.replace(",", " ")}")
        }
    }.trim()

    fun exportLabSummary(petId: String): String = buildString {
        appendLine("【检验单指标汇总】")
        // Records without exam items are skipped; the rest keep medicalRecords' order, newest
        // visit first.
        val withExams = medicalRecords(petId).filter { it.examItems.isNotEmpty() }
        for (r in withExams) {
            appendLine("${CareCalculator.formatDate(r.date)} · ${r.hospital}")
            for (e in r.examItems) {
                val flag = if (e.abnormal) " [异常]" else ""
                appendLine("  - ${e.name}: ${e.value} ${e.unit}$flag")
            }
        }
    }.trim()

    fun exportMedHistory(): String {
        // Reads getAllCourses, whereas buildWeeklyReport and autoChecklist read getCourses.
        val courses = CareMedStore.getAllCourses()
        return buildString {
            appendLine("【用药史汇总】")
            if (courses.isEmpty()) { appendLine("暂无用药疗程记录"); return@buildString }
            for (c in courses) {
                val status = if (c.finished) "已完结" else "进行中"
                // No minimum of 1 is applied here, so a course with 0 days prints its dose count
                // as done/0.
                val totalDoses = c.totalDays * c.timesPerDay
                val done = c.doneDoseKeys.size
                appendLine("• ${c.name} [$status] 每日${c.timesPerDay}次 × ${c.totalDays}天（已服 $done/$totalDoses 剂）")
                if (c.vetNote.isNotBlank()) appendLine("  医嘱：${c.vetNote}")
            }
        }.trim()
    }

    // ── Built-in SOP library ─────────────────────────
    fun builtinSops(): List<CareSop> = listOf(
        sop("洗澡", "洗护", listOf("梳毛开结", "温水冲洗", "吹干复核")),
        sop("剪指甲", "洗护", listOf("固定安抚", "单侧修剪", "磨圆检查")),
        sop("清耳朵", "护理", listOf("外耳检查", "滴入洗耳液", "按摩甩液")),
        sop("刷牙", "护理", listOf("适应牙膏", "轻柔刷牙", "奖励安抚")),
        sop("喂药", "用药", listOf("核对药名", "固定姿势", "确认吞咽")),
        sop("胰岛素", "用药", listOf("摇匀药液", "注射部位轮换", "记录时间")),
        sop("伤口护理", "医疗", listOf("洗手消毒", "清理伤口", "敷料固定")),
        sop("离外出笼", "出行", listOf("熟悉航空箱", "铺尿垫", "路上观察"))
    )

    /**
     * nameUUIDFromBytes derives the id from the name, so the same name always gives the same SOP
     * id. Re-seeding therefore updates the template instead of adding a second one, and
     * builtinSops()[0].id is the same on every call. Step ids are random on each call.
     */
    private fun sop(name: String, category: String, steps: List<String>): CareSop = CareSop(
        id = UUID.nameUUIDFromBytes(name.toByteArray()).toString(),
        name = name,
        category = category,
        steps = steps.mapIndexed { i, s ->
            SopStep(UUID.randomUUID().toString(), s, "按步骤完成", "常备工具", i + 5)
        },
        builtin = true
    )

    /**
     * Returns a fixed count of 75 on every call: 6 vaccines + 4 records + 30 logs + 8 templates +
     * 3 for the two runs and the handover + 4 reports + 6 stock items + 14 weights.
     */
    fun seedSample(petId: String): Int {
        var count = 0
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)

        // 疫苗接种
        for (i in 1..6) {
            // Vaccine i is dated (60 + 30·i) days ago, from 90 days for i=1 to 240 days for i=6.
            // Only i=6 gets a nextDate, 12 days ahead, so nextVaccine returns vac_6.
            upsertVaccine(VaccineRecord(
                "vac_$i", petId,
                if (i % 2 == 0) "狂犬疫苗" else "猫三联",
                "示例厂家", "B2026$i",
                now - (60 + i * 30) * day,
                if (i == 6) now + 12 * day else 0L,
                "示例宠物医院", i
            ))
            count++
        }
        // 病历检验
        val exams = listOf(
            ExamItem("e1", "白细胞", "12.1", "10^9/L", true),
            ExamItem("e2", "红细胞", "7.0", "10^12/L", false),
            ExamItem("e3", "ALT", "98", "U/L", true),
            ExamItem("e4", "CREA", "1.1", "mg/dl", false),
            ExamItem("e5", "BUN", "22", "mg/dl", false),
            ExamItem("e6", "血糖", "6.2", "mmol/L", true),
            ExamItem("e7", "体重", "4.3", "kg", false),
            ExamItem("e8", "体温", "38.6", "℃", false)
        )
        for (i in 1..4) {
            // Visit i is dated 20·i days ago and takes exam items from index 2·(i−1). So i=1 gets
            // e1 and e2, and i=4 gets e7 and e8.
            upsertMedical(MedicalRecord(
                "med_$i", petId,
                "第${i}次就诊", now - i * 20 * day,
                "食欲略差", "恢复良好", "继续观察",
                now + 14 * day,
                exams.drop((i - 1) * 2).take(2)
            ))
            count++
        }
        // 执行记录
        for (i in 0 until 30) {
            // Logs for i = 0, 10 and 20 are skipped with a reason; the other 27 count as done one
            // hour after their due time.
            val skipped = i % 10 == 0
            val raw = MMKVStore.getString(KEY_ADHERENCE)
            val list = if (raw.isBlank()) emptyList<AdherenceLog>()
                else runCatching { AjJsonStore.gson.fromJson<List<AdherenceLog>>(raw, readListType<AdherenceLog>()) }
                .getOrNull() ?: emptyList()
            val mut = list.toMutableList()
            val dueDate = now - i * day
            mut.add(AdherenceLog(
                "adh_$i", "task_$i", petId, dueDate,
                if (skipped) null else dueDate + 3600000,
                skipped,
                if (skipped) "外出" else null
            ))
            AjJsonStore.writeList(KEY_ADHERENCE, mut)
            count++
        }
        // SOP 模板
        for (builtinSop in builtinSops()) {
            upsertSop(builtinSop); count++
        }
        // 运行记录 - 为周报提供数据
        finishSopRun(startSopRun(builtinSops()[0].id, petId))
        // Both runs are finished now, so the current week's report counts 2 runs, giving a sopRate
        // of 2/3.
        finishSopRun(startSopRun(builtinSops()[1].id, petId))

        // 交接清单 - 自动生成
        val checklist = autoChecklist(petId)
        // The checklist is built after the logs are seeded, so when no course and no task exists
        // it draws on the last 48 hours of these sample logs.
        upsertHandover(Handover("h1", petId, "主人A", "代养B", checklist, "sign_placeholder", "sign_placeholder", "按时喂药", now - day))
        // Adds 3 for the two SOP runs above and this handover.
        count += 3
        // 周报
        for (i in 0 until 4) {
            // Builds reports for the current week and the three before it. Each call replaces any
            // report already stored for that weekStart.
            buildWeeklyReport(petId, CareCalculator.weekStart(now - 7 * day * i))
            count++
        }
        // 宠物药库
        val drugs = listOf(
            Triple("复合型维生素", 45, false),
            Triple("内外驱虫药", 7, true),
            Triple("皮肤喷雾", -3, true),
            Triple("益生菌", 120, false),
            Triple("眼药水", 15, true),
            Triple("速诺片", 200, false)
        )
        for ((idx, d) in drugs.withIndex()) {
            val (name, expiryDays, opened) = d
            // Expiry is now plus the listed days, so the entry with −3 is already 3 days past
            // expiry. Opened items are stamped 10 days ago, and quantities run from 3 to 8 by
            // index.
            upsertStock(StockItem("st_$idx", petId, name, "ST$idx", now + expiryDays * day, if (opened) now - 10 * day else null, idx + 3, "1粒", now - 90 * day))
            count++
        }
        // 体重
        for (i in 1..14) {
            // Weight rises 0.05 kg per record, from about 4.05 kg 13 days ago to about 4.7 kg
            // today.
            upsertWeight(WeightRecord("w$i", petId, 4.0f + i * 0.05f, now - (14 - i) * day, ""))
            count++
        }
        return count
    }

    // ── Internals ────────────────────────────────────
    private inline fun <reified T> readListType(): Type =
        object : TypeToken<List<T>>() {}.type

    /**
     * Each comparator compares one timestamp or count. Those written as b against a sort
     * descending (medical records, handovers, SOP runs, skip reasons), and the rest sort
     * ascending.
     */
    private fun vaccineOrder() = Comparator<VaccineRecord> { a, b -> a.date.compareTo(b.date) }
    private fun medicalRecordOrder() = Comparator<MedicalRecord> { a, b -> b.date.compareTo(a.date) }
    private fun examTrendOrder() = Comparator<Pair<Long, String>> { a, b -> a.first.compareTo(b.first) }
    private fun handoverOrder() = Comparator<Handover> { a, b -> b.createdAt.compareTo(a.createdAt) }
    private fun weightOrder() = Comparator<WeightRecord> { a, b -> a.date.compareTo(b.date) }
    private fun sopRunOrder() = Comparator<SopRun> { a, b -> b.finishedAt.compareTo(a.finishedAt) }
    private fun skipReasonOrder() = Comparator<Pair<String, Int>> { a, b -> b.second.compareTo(a.second) }
}
