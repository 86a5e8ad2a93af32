/*
 * Immutable record of a pet handed from one member to another, with its checklist and both
 * signatures.
 */
package com.lornera.petmemo.data

data class Handover(
    val id: String,
    val petId: String,
    val fromMember: String,
    val toMember: String,
    val checklist: List<HandoverItem>,
    val fromSign: String,
    val toSign: String,
    val note: String,
    val createdAt: Long,
)
