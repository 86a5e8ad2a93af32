/*
 * Gson type token for List<AdherenceLog>, the same type as the other adherence tokens.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.AdherenceLog

class SeedSampleTypeToken : TypeToken<List<AdherenceLog>>()
