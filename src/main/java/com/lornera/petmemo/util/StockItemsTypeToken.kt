/*
 * Gson type token for List<StockItem>, letting stored stock arrays deserialize into typed items.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.StockItem

class StockItemsTypeToken : TypeToken<List<StockItem>>()
