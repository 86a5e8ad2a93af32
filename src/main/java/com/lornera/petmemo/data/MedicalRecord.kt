/*
 * One clinic visit for a pet, covering complaint, diagnosis, advice, exam items and when the next
 * review is due.
 */
package com.lornera.petmemo.data

data class MedicalRecord(
    val id: String,
    val petId: String,
    val hospital: String,
    val date: Long,
    val chiefComplaint: String,
    val diagnosis: String,
    val advice: String,
    val nextReviewAt: Long,
    val examItems: List<ExamItem>,
)
