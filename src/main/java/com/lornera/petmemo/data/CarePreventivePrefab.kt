package com.lornera.petmemo.data

/** 预防护理任务模板 */
data class CarePreventivePrefab(
    val templateId: String,
    val title: String,
    val hospitalHint: String,
    val dueOffsetDays: Int,
    val repeat: CareRepeat = CareRepeat.NONE
)
