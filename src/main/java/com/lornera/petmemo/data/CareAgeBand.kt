/*
 * Three pet age bands, declared in order from youngest to adult.
 */
package com.lornera.petmemo.data

/** 宠物年龄段 */
enum class CareAgeBand {
    UNDER_2_MONTHS,
    UNDER_6_MONTHS,
    ADULT
}
