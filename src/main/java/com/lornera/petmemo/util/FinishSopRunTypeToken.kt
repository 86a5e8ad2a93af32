/*
 * Gson type token for List<SopRun>, letting stored SOP run arrays deserialize with typed elements.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.SopRun

class FinishSopRunTypeToken : TypeToken<List<SopRun>>()
