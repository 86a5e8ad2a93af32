package com.lornera.petmemo.ui.common

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeFormat {

    /** 今天/明天/昨天 + 时刻，同年省略年份，例如 "今天 09:00"、"3月5日 09:00"、"2025年3月5日 09:00"。 */
    fun relativeDateTime(millis: Long): String {
        val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
        val target = Calendar.getInstance().apply { timeInMillis = millis }
        val today = Calendar.getInstance()
        val dayDiff = dayNumber(target) - dayNumber(today)
        val day = when {
            dayDiff == 0L -> "今天"
            dayDiff == 1L -> "明天"
            dayDiff == -1L -> "昨天"
            target.get(Calendar.YEAR) == today.get(Calendar.YEAR) ->
                SimpleDateFormat("M月d日", Locale.getDefault()).format(Date(millis))
            else -> SimpleDateFormat("yyyy年M月d日", Locale.getDefault()).format(Date(millis))
        }
        return "$day $time"
    }

    private fun dayNumber(cal: Calendar): Long {
        val offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)
        return Math.floorDiv(cal.timeInMillis + offset, 86_400_000L)
    }
}
