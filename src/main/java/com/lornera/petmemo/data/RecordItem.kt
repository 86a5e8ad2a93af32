package com.lornera.petmemo.data

/** 一条随手记 */
data class RecordItem(val id: String, val content: String, val createdAt: Long)
