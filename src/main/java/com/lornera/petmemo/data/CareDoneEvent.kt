package com.lornera.petmemo.data

/** 某条护理任务完成的事件 */
data class CareDoneEvent(val taskId: String, val title: String, val doneAt: Long = System.currentTimeMillis())
