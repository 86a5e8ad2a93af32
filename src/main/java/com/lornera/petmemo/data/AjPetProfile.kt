package com.lornera.petmemo.data

/** 宠物档案 */
data class AjPetProfile(
    val id: String,
    val name: String,
    val species: String,
    val breed: String,
    val birthday: Long,
    val gender: String,
    val weightKg: Float
)
