/*
 * One run of an SOP for a pet: start and finish times, the steps marked done, and the pet's
 * reaction.
 */
package com.lornera.petmemo.data

data class SopRun(
    val id: String,
    val sopId: String,
    val petId: String,
    val startedAt: Long,
    val finishedAt: Long,
    val stepDone: List<String>,
    val petReaction: String,
)
