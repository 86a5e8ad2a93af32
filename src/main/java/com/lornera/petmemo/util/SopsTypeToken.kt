/*
 * Gson type token for List<CareSop>, letting stored SOP definitions deserialize into typed
 * objects.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.CareSop

class SopsTypeToken : TypeToken<List<CareSop>>()
