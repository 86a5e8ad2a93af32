package com.lornera.petmemo.data

/** 用药疗程：药名、医嘱备注、每日次数、总天数、起始时间及完成进度 */
data class CareMedCourse(
    val id: String,
    val drugName: String,
    val vetNote: String,
    val perDay: Int,
    val totalDays: Int,
    val startAt: Long,
    val completedDays: Int = 0,
    val doseDayAt: Long,
    val doseChecks: List<Boolean> = emptyList(),
    val finishedAt: Long? = null
)
