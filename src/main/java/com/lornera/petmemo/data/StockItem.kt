/*
 * Immutable stock entry tied to a pet id, where openedAt alone may be null.
 */
package com.lornera.petmemo.data

data class StockItem(val id: String, val petId: String, val name: String, val batchNo: String, val expiryAt: Long, val openedAt: Long?, val qty: Int, val dosePerUse: String, val buyDate: Long)
