/*
 * Holds a preset care rhythm's display text together with the title, day offset and CareRepeat of
 * a task.
 */
package com.lornera.petmemo.data

data class CareRhythmPrefab(
    val id: String,
    val groupId: String,
    val title: String,
    val intervalHint: String,
    val why: String,
    val taskTitle: String,
    val dueOffsetDays: Int,
    val repeat: CareRepeat,
)
