package com.lornera.petmemo.data

/** 宠物种类 */
enum class CarePetSpecies { CAT, DOG }
