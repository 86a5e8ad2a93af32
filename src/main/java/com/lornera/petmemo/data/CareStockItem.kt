package com.lornera.petmemo.data

/** 物资清单中的一项 */
data class CareStockItem(val id: String, val label: String)
