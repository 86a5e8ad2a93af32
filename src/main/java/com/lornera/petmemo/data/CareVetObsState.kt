package com.lornera.petmemo.data

/** 就诊前速览中逐项观察的状态 */
enum class CareVetObsState { UNSET, NORMAL, CHANGED, UNNOTICED }
