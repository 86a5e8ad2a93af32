package com.lornera.petmemo.data

/** 护理任务打卡记录 */
data class AdherenceLog(
    val id: String,
    val taskId: String,
    val petId: String,
    val dueDate: Long,
    val doneAt: Long?,
    val skipped: Boolean,
    val skipReason: String?
)
