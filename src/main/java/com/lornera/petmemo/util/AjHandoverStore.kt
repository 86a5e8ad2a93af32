/*
 * Stores pet foster-handover orders as one JSON list in MMKV, shared by all pets, and turns them
 * into a printable handover text and archive entries. Each read parses the whole list again, and
 * blank or unreadable JSON counts as an empty list. buildPrefilledOrder drafts an order from the
 * pet, medication, medical-record and care-task stores. upsertOrder saves an order, and
 * formatPacketText renders it as text. submitAcceptanceAndArchive completes the order and writes a
 * handover, an optional weight record and a medical record to ArchiveStore.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.ExamItem
import com.lornera.petmemo.data.Handover
import com.lornera.petmemo.data.HandoverItem
import com.lornera.petmemo.data.MedicalRecord
import com.lornera.petmemo.data.WeightRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object AjHandoverStore {

    /**
     * Every pet's orders live under this one key, and filtering by petId happens only after
     * parsing.
     */
    private const val KEY_ORDERS = "aj_handover_orders_json"

    /**
     * Only submitAcceptanceAndArchive sets COMPLETED here, and activeOrder treats DRAFT and ACTIVE
     * alike.
     */
    enum class OrderStatus { DRAFT, ACTIVE, COMPLETED }

    data class HandoverSupplyItem(
        val id: String,
        val label: String,
        val category: String,
        val packed: Boolean = false,
        val required: Boolean = true
    )

    /**
     * The default updatedAt is discarded on save, because upsertOrder stamps the save time.
     */
    data class AjHandoverOrder(
        val id: String,
        val petId: String,
        val startDate: String,
        val endDate: String,
        val trusteeName: String,
        val emergencyContact: String,
        val feedingNote: String,
        val tabooNote: String,
        val activeMeds: String,
        val commonHospital: String,
        val supplies: List<HandoverSupplyItem>,
        val packetTraceNo: String = "",
        val packetText: String = "",
        val dailyBriefs: List<DailyFosterBrief> = emptyList(),
        val acceptance: FosterAcceptance? = null,
        val status: OrderStatus = OrderStatus.DRAFT,
        val updatedAt: Long = System.currentTimeMillis()
    )

    data class DailyFosterBrief(
        val id: String,
        val dateText: String,
        val appetite: String,
        val stool: String,
        val mood: String,
        val note: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    data class FosterAcceptance(
        val weightKg: String,
        val spiritStatus: String,
        val coatStatus: String,
        val leftoverFood: String,
        val note: String,
        val submittedAt: Long = System.currentTimeMillis()
    )

    /**
     * Gives this pet's orders newest first by updatedAt; a parse failure gives an empty list
     * instead of throwing.
     */
    fun orders(petId: String): List<AjHandoverOrder> {
        return MMKVStore.getString(KEY_ORDERS)
            .takeIf { it.isNotBlank() }
            ?.let { json ->
                val type = object : TypeToken<List<AjHandoverOrder>>() {}.type
                runCatching { AjJsonStore.gson.fromJson<List<AjHandoverOrder>>(json, type) }.getOrNull()
            }.orEmpty()
            .filter { it.petId == petId }
            .sortedByDescending { it.updatedAt }
    }

    fun activeOrder(petId: String): AjHandoverOrder? {
        // Since orders is sorted newest first, this returns the most recently saved order that is
        // not completed, whether it is a draft or active.
        return orders(petId).firstOrNull { it.status != OrderStatus.COMPLETED }
    }

    /**
     * Looks up by id across every pet's orders, with no petId check.
     */
    fun getOrder(orderId: String): AjHandoverOrder? {
        return MMKVStore.getString(KEY_ORDERS)
            .takeIf { it.isNotBlank() }
            ?.let { json ->
                val type = object : TypeToken<List<AjHandoverOrder>>() {}.type
                runCatching { AjJsonStore.gson.fromJson<List<AjHandoverOrder>>(json, type) }.getOrNull()
            }.orEmpty()
            .firstOrNull { it.id == orderId }
    }

    fun upsertOrder(order: AjHandoverOrder) {
        // If the stored JSON is blank or fails to parse, the list starts empty and the write below
        // leaves only this order.
        val list = MMKVStore.getString(KEY_ORDERS)
            .takeIf { it.isNotBlank() }
            ?.let { json ->
                val type = object : TypeToken<List<AjHandoverOrder>>() {}.type
                runCatching { AjJsonStore.gson.fromJson<List<AjHandoverOrder>>(json, type) }.getOrNull()
            }.orEmpty()
            .toMutableList()

        // A matching id is replaced in place and keeps its position, while a new id is put at the
        // front of the list.
        val index = list.indexOfFirst { it.id == order.id }
        // Any updatedAt the caller set is overwritten with the current time.
        val updated = order.copy(updatedAt = System.currentTimeMillis())
        if (index >= 0) {
            list[index] = updated
        } else {
            list.add(0, updated)
        }
        AjJsonStore.writeList(KEY_ORDERS, list)
    }

    fun buildPrefilledOrder(petId: String): AjHandoverOrder {
        val pet = AjPetStore.ensurePet()
        val meds = CareMedStore.medsForVetReference().joinToString("、")
        val hospital = ArchiveStore.medicalRecords(petId).firstOrNull()?.hospital.orEmpty()
        // The date format is fixed to yyyy-MM-dd with Locale.CHINA, so the digits do not depend on
        // the device locale.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val now = System.currentTimeMillis()
        val start = df.format(Date(now))
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, so the end date is three calendar days after
        // the start in the device time zone.
        val end = df.format(Date(now + 3L * 24L * 60L * 60L * 1000L))
        // At most three actionable task titles are joined with a full-width semicolon; with no
        // tasks, the reminder sentence is left out.
        val pendingTasksText = CareTaskStore.getActionableTasks().take(3).joinToString("；") { it.title }
        val baseFeeding = buildString {
            append("${pet.name}（${pet.species}，${pet.weightKg}kg）每日早晚定时喂食，保持饮水充足。")
            if (pendingTasksText.isNotBlank()) {
                append(" 近期护理提醒：$pendingTasksText。")
            }
        }
        val supplies = mutableListOf(
            HandoverSupplyItem(UUID.randomUUID().toString(), "日常主粮（按天分装）", "饮食"),
            HandoverSupplyItem(UUID.randomUUID().toString(), "常用水碗/食盆", "饮食"),
            HandoverSupplyItem(UUID.randomUUID().toString(), "牵引绳 / 航空箱", "出行")
        )
        if (meds.isNotBlank()) {
            // Inserting at index 1 places the medication item right after the main food, giving
            // the order food, medication, bowls, leash, papers, blanket.
            supplies.add(1, HandoverSupplyItem(UUID.randomUUID().toString(), "在服药物：$meds", "用药"))
        }
        supplies.add(HandoverSupplyItem(UUID.randomUUID().toString(), "免疫证明 / 病历本", "证件"))
        // The blanket is the only prefilled item with required set to false.
        supplies.add(HandoverSupplyItem(UUID.randomUUID().toString(), "熟悉气味小毯子", "安抚", false, false))

        // Trustee and contact start blank, so formatPacketText and the archive step fill in
        // placeholder text where they are still blank.
        return AjHandoverOrder(
            id = UUID.randomUUID().toString(),
            petId = petId,
            startDate = start,
            endDate = end,
            trusteeName = "",
            emergencyContact = "",
            feedingNote = baseFeeding,
            tabooNote = "禁食洋葱、葡萄、巧克力及高盐人类食物",
            activeMeds = if (meds.isBlank()) "暂无在服药物" else meds,
            commonHospital = hospital.ifBlank { "暂无绑定医院，请补充" },
            supplies = supplies,
            status = OrderStatus.DRAFT
        )
    }

    fun formatPacketText(order: AjHandoverOrder, traceNo: String): String {
        // Pet details come from AjPetStore.ensurePet(), not from order.petId.
        val pet = AjPetStore.ensurePet()
        val supplyLines = order.supplies.joinToString("\n") { s ->
            val st = if (s.packed) "[已打包]" else "[未打包]"
            "  - $st ${s.label}（${s.category}）"
        }
        return buildString {
            appendLine("【安迹爱宠·外出寄养交接书】")
            appendLine("交接单号：$traceNo")
            appendLine("宠物信息：${pet.name} · ${pet.species} · ${pet.weightKg}kg")
            appendLine("交接周期：${order.startDate} 至 ${order.endDate}")
            appendLine("受托人/机构：${order.trusteeName.ifBlank { "未填写" }}")
            appendLine("紧急联系人：${order.emergencyContact.ifBlank { "未填写" }}")
            appendLine("常用医院：${order.commonHospital}")
            appendLine("喂食要求：${order.feedingNote}")
            appendLine("忌口禁忌：${order.tabooNote}")
            appendLine("在服药物：${order.activeMeds}")
            appendLine("《出托物资清单》：")
            // append, not appendLine, so the text has no trailing newline; with no supplies it
            // ends at the list heading.
            append(supplyLines)
        }
    }

    /**
     * Returns the completed copy, which also goes to the order list and to three archive records.
     */
    fun submitAcceptanceAndArchive(order: AjHandoverOrder, acceptance: FosterAcceptance): AjHandoverOrder {
        val updated = order.copy(
            acceptance = acceptance,
            status = OrderStatus.COMPLETED,
            updatedAt = System.currentTimeMillis()
        )
        // The order is saved as completed before any archive write, so activeOrder stops returning
        // it even if a later write fails.
        upsertOrder(updated)

        // The handover shares the order's id, and its from-signature is the packet trace number,
        // which can be empty.
        ArchiveStore.upsertHandover(
            Handover(
                id = updated.id,
                petId = updated.petId,
                fromMember = "宠主",
                toMember = updated.trusteeName.ifBlank { "受托方" },
                checklist = updated.supplies.map { s -> HandoverItem(s.id, s.label, s.category, s.packed, s.required) },
                fromSign = updated.packetTraceNo,
                toSign = "验收：${acceptance.spiritStatus}/${acceptance.coatStatus}",
                note = "寄养 ${updated.startDate}~${updated.endDate} · 简报 ${updated.dailyBriefs.size} 条 · 验收：${acceptance.note}",
                createdAt = acceptance.submittedAt
            )
        )

        // A weight is recorded only if the text parses to a positive float: "4.5" gives 4.5f,
        // while "", "abc" or "0" skip the record.
        val weightParsed = acceptance.weightKg.toFloatOrNull()
        if (weightParsed != null && weightParsed > 0f) {
            ArchiveStore.upsertWeight(
                WeightRecord(
                    id = UUID.randomUUID().toString(),
                    petId = updated.petId,
                    kg = weightParsed,
                    date = acceptance.submittedAt,
                    note = "寄养接回验收体重（${updated.trusteeName.ifBlank { "代养" }}）"
                )
            )
        }

        val briefSummary = if (updated.dailyBriefs.isEmpty()) "无期间简报" else "期间共 ${updated.dailyBriefs.size} 天简报"
        ArchiveStore.upsertMedical(
            MedicalRecord(
                id = "ho_med_${updated.id}",
                petId = updated.petId,
                hospital = "寄养交接归档 · ${updated.trusteeName.ifBlank { "受托方" }}",
                date = acceptance.submittedAt,
                chiefComplaint = "外出寄养交接（${updated.startDate} 至 ${updated.endDate}）",
                diagnosis = "接回验收：精神${acceptance.spiritStatus}，皮毛${acceptance.coatStatus}，余粮${acceptance.leftoverFood}",
                advice = "$briefSummary；单号 ${updated.packetTraceNo.ifBlank { updated.id.take(8) }}；${acceptance.note}",
                0L,
                emptyList<ExamItem>()
            )
        )
        return updated
    }
}
