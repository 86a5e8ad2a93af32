/*
 * One checklist entry in a handover, carrying separate checked and urgent flags.
 */
package com.lornera.petmemo.data

data class HandoverItem(
    val id: String,
    val label: String,
    val detail: String,
    val checked: Boolean,
    val urgent: Boolean,
)
