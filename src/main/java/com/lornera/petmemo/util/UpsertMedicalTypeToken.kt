/*
 * Gson type token for List<MedicalRecord>, the same type as the medical records token.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.MedicalRecord

class UpsertMedicalTypeToken : TypeToken<List<MedicalRecord>>()
