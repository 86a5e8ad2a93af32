/*
 * Provides stateless helpers for pet care: days left before food stock expires, a per-day
 * medication completion rate over a recent window, parsing of pasted vaccine lines, and date
 * arithmetic. Day boundaries come from `Calendar.getInstance()`, so they follow the device's
 * default time zone. `adherenceSeries` puts each log into a day bucket with `dayStart` and turns
 * each bucket into a rate with `completionRate`.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.AdherenceLog
import com.lornera.petmemo.data.ParseResult
import com.lornera.petmemo.data.ParsedVaccine
import com.lornera.petmemo.data.StockItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 照护相关纯函数、无状态。
 *
 * 口粮效期计算：
 * - 若存在 openedAt（开封日）：使用「开封日 + shelfLifeAfterOpenDays」作为有效过期日，取代用户手填的包装 expiryAt。
 * - 若无 openedAt：使用用户手填的 expiryAt。
 */
object CareCalculator {

    // ===== 口粮效期 =====

    /**
     * 计算距口粮有效过期日的剩余天数。
     * @param item 库存项
     * @param shelfLifeAfterOpenDays 开封保质天数（默认 30 天）
     */
    fun expiryDays(item: StockItem, shelfLifeAfterOpenDays: Int = 30): Int {
        // A null `openedAt` becomes 0, so only a positive open time replaces the printed
        // `expiryAt`.
        val opened = item.openedAt ?: 0L
        val effectiveExpiry = if (opened > 0) {
            opened + shelfLifeAfterOpenDays * 86_400_000L
        } else {
            item.expiryAt
        }
        val nowMs = System.currentTimeMillis()
        // Long division truncates toward zero, so 1.9 days left gives 1, and an item that expired
        // half a day ago still reports 0.
        val daysLeft = (effectiveExpiry - nowMs) / 86_400_000L
        return daysLeft.toInt()
    }

    // ===== 服药依从率 =====

    /**
     * 把服药记录按自然日聚合，返回最近 [days] 天的完成率序列。
     * 每项 Pair<dayStartMs, rate[0..1]>。
     * 若某天无计划，rate=0f。
     */
    fun adherenceSeries(logs: List<AdherenceLog>, days: Int): List<Pair<Long, Float>> {
        val msPerDay = TimeUnit.DAYS.toMillis(1)
        val today = dayStart(System.currentTimeMillis())
        // With days = 7, the window starts six days before today and includes today. With days ≤
        // 0, no buckets are made and the result is empty.
        val start = today - (days - 1) * msPerDay

        // 按天分组
        val buckets = mutableMapOf<Long, MutableList<AdherenceLog>>()
        // Buckets are created up front so that days with no logs still appear with rate 0. The
        // insertion-ordered map returns them oldest first.
        for (i in 0 until days) {
            buckets[start + i * msPerDay] = mutableListOf()
        }
        for (log in logs) {
            val dayKey = dayStart(log.dueDate)
            // Logs whose day falls outside the window have no bucket and are dropped.
            buckets[dayKey]?.add(log)
        }

        return buckets.map { (dayMs, dayLogs) ->
            val total = dayLogs.size
            // Skipped logs count toward the total but not as done. For example, 3 logs with 2 done
            // and 1 skipped give 2/3.
            val doneCount = dayLogs.count { it.doneAt != null && !it.skipped }
            val rate = completionRate(doneCount, total)
            Pair(dayMs, rate)
        }
    }

    // ===== 疫苗文本解析 =====

    private val vaccineLine = Regex(
        """^(\d{4}[-/]\d{1,2}[-/]\d{1,2})\s+(.+?)(?:\s+(第\d+针))?$"""
    )

    /**
     * 把以换行分隔的文本解析为 ParseResult。
     * 格式：`yyyy-MM-dd 疫苗名 [第N针]`
     */
    fun parseVaccineText(text: String): ParseResult {
        val parsed = mutableListOf<ParsedVaccine>()
        val unmatched = mutableListOf<String>()

        // Blank lines are ignored, and each remaining line is trimmed before matching.
        for (line in text.lines().filter { it.isNotBlank() }) {
            // The lazy name group leaves a trailing dose tag for the optional last group to
            // capture, instead of absorbing it into the name.
            val m = vaccineLine.find(line.trim())
            if (m != null) {
                // When no dose tag is present, `groupValues[3]` is an empty string.
                parsed += ParsedVaccine(
                    dateText = m.groupValues[1],
                    name = m.groupValues[2],
                    doseTag = m.groupValues[3]
                )
            } else {
                unmatched += line.trim()
            }
        }
        return ParseResult(parsed, unmatched)
    }

    // ===== 工具：时间戳 → 日期（当天零点）=====

    fun dayStart(timeMs: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = timeMs }
        return cal.apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0);     set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /** 周一对齐：返回该时间戳所在周周一零点时间戳。 */
    fun weekStart(timeMs: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = timeMs }
        val dow = cal.get(Calendar.DAY_OF_WEEK) // SUNDAY=1 … SATURDAY=7
        // Monday (2) gives offset 0 and Wednesday (4) gives 2. Sunday gives 6, so it belongs to
        // the week that began the previous Monday.
        val offset = if (dow == Calendar.SUNDAY) 6 else dow - 2 // 周一=0
        cal.add(Calendar.DAY_OF_MONTH, -offset)
        // Going back whole days keeps the clock time, so `dayStart` then clears it to midnight.
        return dayStart(cal.timeInMillis)
    }

    /** 仅格式化日期样式 "yyyy-MM-dd"。 */
    fun formatDate(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(ms)

    /**
     * A total of zero or less returns 0 instead of dividing.
     */
    fun completionRate(done: Int, total: Int): Float =
        if (total <= 0) 0f else done.toFloat() / total
}
