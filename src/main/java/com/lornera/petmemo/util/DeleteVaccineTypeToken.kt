/*
 * Gson type token describing List<VaccineRecord>, so Gson can deserialize vaccine record arrays.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.VaccineRecord

class DeleteVaccineTypeToken : TypeToken<List<VaccineRecord>>()
