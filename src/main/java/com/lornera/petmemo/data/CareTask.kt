/*
 * Describes one care task; omitted fields default to CareRepeat.NONE, empty strings, or the
 * current time.
 */
package com.lornera.petmemo.data

data class CareTask(
    val id: String,
    val title: String,
    val dueAt: Long,
    val repeat: CareRepeat = CareRepeat.NONE,
    val note: String = "",
    /** 生成该任务的模板 id；空表示没有模板 */
    val templateId: String = "",
    val rhythmId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
