/*
 * Gson type token describing List<WeightRecord>, so Gson can deserialize weight record arrays.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.WeightRecord

class DeleteWeightTypeToken : TypeToken<List<WeightRecord>>()
