/*
 * Repeat choices ordered by increasing interval length, from one-off to quarterly.
 */
package com.lornera.petmemo.data

/** 循环间隔（NONE=单次） */
enum class CareRepeat {
    NONE,
    WEEK,
    MONTH,
    QUARTER
}
