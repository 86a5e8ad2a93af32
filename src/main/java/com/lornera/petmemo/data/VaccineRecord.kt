/*
 * Immutable vaccination entry tied to a pet id, with Long date fields and an integer dose index.
 */
package com.lornera.petmemo.data

data class VaccineRecord(val id: String, val petId: String, val vaccineName: String, val manufacturer: String, val batchNo: String, val date: Long, val nextDate: Long, val hospital: String, val doseIndex: Int)
