/*
 * Immutable weight entry tied to a pet id, with equality compared field by field.
 */
package com.lornera.petmemo.data

data class WeightRecord(val id: String, val petId: String, val kg: Float, val date: Long, val note: String)
