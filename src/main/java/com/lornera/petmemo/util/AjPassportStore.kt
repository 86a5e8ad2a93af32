/*
 * Keeps a per-pet health passport of vaccine, internal deworming and external deworming entries,
 * stored for all pets as one JSON list under an MMKV key, and audits it. Vaccine entries stay in
 * step with ArchiveStore both ways: entries() mirrors archive vaccines in under a "vac_" id
 * prefix, and saving or deleting here writes through to the archive. auditPassport reads
 * entries(), matches them against a species-dependent list of four requirements, and rates each
 * requirement by the days left. syncRisksToDueTasks then takes that report and adds a care task
 * for each requirement that is not active and not already queued.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.AjPetProfile
import com.lornera.petmemo.data.CareRepeat
import com.lornera.petmemo.data.VaccineRecord
import java.util.concurrent.TimeUnit

/**
 * 毛孩子数字健康护照：疫苗、内驱(驱虫)、外驱(驱虫)
 */
object AjPassportStore {

    /**
     * Holds the entries of every pet in one list, so readers filter by petId and writers read,
     * change and rewrite the whole list.
     */
    private const val KEY_ENTRIES = "aj_passport_entries_json"
    /**
     * Holds "traceNo|statusCode" as a single string; lastAuditTrace splits it back.
     */
    private const val KEY_LAST_TRACE = "aj_passport_last_trace"

    enum class EntryCategory(val label: String) {
        VACCINE("疫苗"),
        DEWORM_INTERNAL("体内驱虫"),
        DEWORM_EXTERNAL("体外驱虫")
    }

    /**
     * validUntil is the epoch-millisecond time when cover ends; the audit ranks and dates entries
     * by it, while lists sort by date.
     */
    data class PassportEntry(
        val id: String,
        val petId: String,
        val category: EntryCategory,
        val itemName: String,
        val brand: String,
        val batchNo: String,
        val date: Long,
        val hospital: String,
        val validUntil: Long,
        val note: String = ""
    )

    enum class AuditState(val label: String) {
        ACTIVE("生效中"),
        EXPIRING_SOON("30天内临期"),
        MISSING_OR_OVERDUE("缺失或超期风险")
    }

    /**
     * daysRemaining and latestEntry are null only when no entry matched the requirement.
     */
    data class AuditItem(
        val requirementName: String,
        val category: EntryCategory,
        val state: AuditState,
        val daysRemaining: Int?,
        val latestEntry: PassportEntry?,
        val recommendation: String
    )

    /**
     * The three counts add up to items.size, because every item has exactly one state.
     */
    data class AuditReport(
        val pet: AjPetProfile,
        val ageMonths: Int,
        val items: List<AuditItem>,
        val activeCount: Int,
        val expiringCount: Int,
        val overdueCount: Int
    )

    /**
     * Returns this pet's stored entries plus archive vaccines not stored here, newest date first.
     * A blank or unreadable JSON value gives no stored entries rather than an error.
     */
    fun entries(petId: String): List<PassportEntry> {
        val json = MMKVStore.getString(KEY_ENTRIES)
        val all: List<PassportEntry> = if (json.isBlank()) emptyList() else {
            val type = object : TypeToken<List<PassportEntry>>() {}.type
            runCatching { AjJsonStore.gson.fromJson<List<PassportEntry>>(json, type) }.getOrNull() ?: emptyList()
        }
        val stored = all.filter { it.petId == petId }
        // Vaccine records from the archive are mirrored as passport entries unless already stored
        val synced = ArchiveStore.vaccines(petId).map { record ->
            PassportEntry(
                id = "vac_${record.id}",
                petId = record.petId,
                category = EntryCategory.VACCINE,
                itemName = record.vaccineName,
                brand = record.manufacturer.ifBlank { "常规疫苗" },
                batchNo = record.batchNo.ifBlank { "-" },
                date = record.date,
                hospital = record.hospital,
                validUntil = record.nextDate,
                note = "第${record.doseIndex}针（同步自疫苗本）"
            )
        }
        /**
         * Stored entries win over mirrored ones with the same id, with or without its "vac_"
         * prefix, so a vaccine saved here and copied to the archive is not listed twice.
         */
        val merged = stored + synced.filter { s -> stored.none { "vac_" + it.id.removePrefix("vac_") == s.id } }
        return merged.sortedByDescending { it.date }
    }

    fun addOrUpdateEntry(entry: PassportEntry) {
        val json = MMKVStore.getString(KEY_ENTRIES)
        val list: MutableList<PassportEntry> = if (json.isBlank()) mutableListOf() else {
            val type = object : TypeToken<MutableList<PassportEntry>>() {}.type
            runCatching { AjJsonStore.gson.fromJson<MutableList<PassportEntry>>(json, type) }.getOrNull() ?: mutableListOf()
        }
        val idx = list.indexOfFirst { it.id == entry.id }
        // A new id goes to the front of the list, while a known id is replaced where it stands.
        if (idx >= 0) list[idx] = entry else list.add(0, entry)
        AjJsonStore.writeList(KEY_ENTRIES, list)
        if (entry.category == EntryCategory.VACCINE) {
            // The archive id drops the "vac_" prefix. An entry saved as "vac_7" lands in the
            // archive as "7", and entries() mirrors it back as "vac_7", which the merge drops in
            // favour of the stored one. The dose index is always written as 1 here.
            ArchiveStore.upsertVaccine(
                VaccineRecord(
                    id = entry.id.removePrefix("vac_"),
                    petId = entry.petId,
                    vaccineName = entry.itemName,
                    manufacturer = entry.brand,
                    batchNo = entry.batchNo,
                    date = entry.date,
                    nextDate = entry.validUntil,
                    hospital = entry.hospital.ifBlank { "自记" },
                    doseIndex = 1
                )
            )
        }
    }

    fun deleteEntry(id: String) {
        val json = MMKVStore.getString(KEY_ENTRIES)
        val list: MutableList<PassportEntry> = if (json.isBlank()) mutableListOf() else {
            val type = object : TypeToken<MutableList<PassportEntry>>() {}.type
            runCatching { AjJsonStore.gson.fromJson<MutableList<PassportEntry>>(json, type) }.getOrNull() ?: mutableListOf()
        }
        // The archive copy of a vaccine goes too, or entries() would mirror it back.
        AjJsonStore.writeList(KEY_ENTRIES, list.filter { it.id != id })
        // The prefix is stripped to reach the same archive id that addOrUpdateEntry wrote.
        ArchiveStore.deleteVaccine(id.removePrefix("vac_"))
    }

    fun saveLastAuditTrace(traceNo: String, statusCode: String) {
        MMKVStore.putString(KEY_LAST_TRACE, "$traceNo|$statusCode")
    }

    /**
     * Returns null when nothing was saved or the separator is absent, and splits at the first "|"
     * only.
     */
    fun lastAuditTrace(): Pair<String, String>? {
        val raw = MMKVStore.getString(KEY_LAST_TRACE)
        if (raw.isBlank() || !raw.contains("|")) return null
        val parts = raw.split("|", limit = 2)
        return parts[0] to parts[1]
    }

    fun auditPassport(pet: AjPetProfile): AuditReport {
        val now = System.currentTimeMillis()
        // Age counts whole 30-day blocks and is rounded down, and a birthday in the future gives
        // 0. For example, 100 days old gives 3 months.
        val ageMonths = ((now - pet.birthday).coerceAtLeast(0L) / TimeUnit.DAYS.toMillis(30)).toInt()
        // Any species that contains neither character gets the cat requirement list.
        val isDog = pet.species.contains("犬") || pet.species.contains("狗")
        val requirements = if (isDog) {
            listOf(
                Triple("犬多联（核心疫苗）", EntryCategory.VACCINE, listOf("犬", "联", "卫佳", "英特威")),
                Triple("狂犬疫苗", EntryCategory.VACCINE, listOf("狂犬")),
                Triple("体内驱虫", EntryCategory.DEWORM_INTERNAL, listOf("体内", "拜宠清", "海乐妙", "犬心保")),
                Triple("体外驱虫", EntryCategory.DEWORM_EXTERNAL, listOf("体外", "福来恩", "大宠爱", "尼可信"))
            )
        } else {
            listOf(
                Triple("猫三联（核心疫苗）", EntryCategory.VACCINE, listOf("三联", "妙三多", "核心")),
                Triple("狂犬疫苗", EntryCategory.VACCINE, listOf("狂犬")),
                Triple("体内驱虫", EntryCategory.DEWORM_INTERNAL, listOf("体内", "海乐妙", "拜宠清")),
                Triple("体外驱虫", EntryCategory.DEWORM_EXTERNAL, listOf("体外", "大宠爱", "爱沃克", "博来恩"))
            )
        }
        val entries = entries(pet.id)
        // An entry matches when its category agrees and its item name contains the first two
        // characters of the requirement name, or any keyword appears in its name or brand,
        // ignoring case.
        val items = requirements.map { (name, category, keywords) ->
            val candidates = entries.filter { e ->
                e.category == category && (e.itemName.contains(name.take(2)) ||
                        keywords.any { k -> e.itemName.contains(k, ignoreCase = true) || e.brand.contains(k, ignoreCase = true) }) &&
                        // A rabies entry meets only the rabies requirement, though its name holds "犬".
                        (name == "狂犬疫苗" || !e.itemName.contains("狂犬"))
            }
            // When several entries match, the one that lasts longest counts, not the most recent
            // by date.
            val latest = candidates.maxByOrNull { it.validUntil }
            if (latest == null) {
                // The young-pet advice applies only to missing vaccines for pets under 3 months.
                val baby = ageMonths < 3 && category == EntryCategory.VACCINE
                AuditItem(
                    requirementName = name,
                    category = category,
                    state = AuditState.MISSING_OR_OVERDUE,
                    daysRemaining = null,
                    latestEntry = null,
                    recommendation = if (baby) "幼宠（约${ageMonths}月龄）建议满8周龄后按首免程序接种"
                    else "暂无有效记录，建议尽快补录或预约接种/驱虫"
                )
            } else {
                val days = CareTaskStore.daysUntilDue(latest.validUntil)
                // With these bounds, 30 or 0 days is expiring soon, 31 days is active and -1 day
                // is overdue.
                val state = when {
                    days < 0 -> AuditState.MISSING_OR_OVERDUE
                    days <= 30 -> AuditState.EXPIRING_SOON
                    else -> AuditState.ACTIVE
                }
                val rec = when (state) {
                    // Negating days prints the overdue count as a positive number, so -5 shows as
                    // 5.
                    AuditState.MISSING_OR_OVERDUE -> "已超期 ${-days} 天，存在免疫/驱虫空窗风险"
                    AuditState.EXPIRING_SOON -> "将于 $days 天后到期，建议提前安排续期"
                    AuditState.ACTIVE -> "有效期剩余 $days 天（${CareCalculator.formatDate(latest.validUntil)} 到期）"
                }
                AuditItem(name, category, state, days, latest, rec)
            }
        }
        return AuditReport(
            pet = pet,
            ageMonths = ageMonths,
            items = items,
            activeCount = items.count { it.state == AuditState.ACTIVE },
            expiringCount = items.count { it.state == AuditState.EXPIRING_SOON },
            overdueCount = items.count { it.state == AuditState.MISSING_OR_OVERDUE }
        )
    }

    fun syncRisksToDueTasks(report: AuditReport): Int {
        // Deduplication is by title alone, and titles carry the requirement name but no pet id.
        val existing = CareTaskStore.getTasks().map { it.title }.toSet()
        val now = System.currentTimeMillis()
        var added = 0
        report.items.filter { it.state != AuditState.ACTIVE }.forEach { item ->
            val title = "${item.requirementName}（护照合规）"
            if (title in existing) return@forEach
            // An expiring item is due on its expiry date, while a missing or overdue one is due
            // now.
            val due = if (item.state == AuditState.EXPIRING_SOON && item.latestEntry != null) {
                item.latestEntry.validUntil
            } else now
            // Deworming tasks repeat monthly, while vaccine tasks do not repeat.
            val repeat = when (item.category) {
                EntryCategory.VACCINE -> CareRepeat.NONE
                EntryCategory.DEWORM_INTERNAL, EntryCategory.DEWORM_EXTERNAL -> CareRepeat.MONTH
            }
            CareTaskStore.addTask(
                title,
                due,
                repeat,
                item.recommendation,
                "passport_${item.category.name.lowercase()}"
            )
            added++
        }
        // Returns 0 when every item is active or already has a task with the same title.
        return added
    }
}
