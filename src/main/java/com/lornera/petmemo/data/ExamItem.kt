/*
 * Holds one exam result's name, text value, unit and abnormal flag.
 */
package com.lornera.petmemo.data

data class ExamItem(
    val id: String,
    val name: String,
    val value: String,
    val unit: String,
    val abnormal: Boolean,
)
