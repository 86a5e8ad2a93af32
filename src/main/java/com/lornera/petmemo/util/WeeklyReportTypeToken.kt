/*
 * Gson type token for List<WeeklyReport>, the same type as the build report token.
 */
package com.lornera.petmemo.util

import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.WeeklyReport

class WeeklyReportTypeToken : TypeToken<List<WeeklyReport>>()
