/*
 * Keeps observation states keyed by string, a note, summary text and save time.
 */
package com.lornera.petmemo.data

data class CareVetSummary(
    val id: String,
    val observations: Map<String, CareVetObsState>,
    val selfNote: String,
    val summaryText: String,
    val savedAt: Long = System.currentTimeMillis(),
)
