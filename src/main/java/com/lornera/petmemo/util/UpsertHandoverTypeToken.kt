/*
 * Gson type token for List<Handover>, the same type as the handovers token.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.Handover

class UpsertHandoverTypeToken : TypeToken<List<Handover>>()
