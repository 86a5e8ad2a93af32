/*
 * Groups CareStockItem entries under one id and title, keeping list order.
 */
package com.lornera.petmemo.data

data class CareStockGroup(
    val id: String,
    val title: String,
    val items: List<CareStockItem>,
)
