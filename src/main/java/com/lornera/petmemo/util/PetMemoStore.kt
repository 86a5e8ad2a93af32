/*
 * Stores the pet name, the record list and a reminder count in MMKVStore, with records kept as a
 * Gson JSON array. Each record change reads the full list, edits it and writes the whole list
 * back. getContinuousDays counts a day streak from record times, using local-time day numbers.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.RecordItem
import java.util.TimeZone
import java.util.UUID

object PetMemoStore {

    private const val KEY_PET_NAME = "petmemo_pet_name"
    private const val KEY_RECORDS = "petmemo_records"
    private const val KEY_REMINDERS = "petmemo_reminders"
    const val DEFAULT_PET_NAME = "栗子"

    private val gson = Gson()

    fun getPetName(): String =
        MMKVStore.getString(KEY_PET_NAME).ifBlank { DEFAULT_PET_NAME }

    fun savePetName(name: String): Boolean {
        val trimmed = name.trim()
        // A name that is empty after trimming returns false and writes nothing.
        if (trimmed.isEmpty()) return false
        MMKVStore.putString(KEY_PET_NAME, trimmed)
        return true
    }

    fun getRecords(): List<RecordItem> {
        val raw = MMKVStore.getString(KEY_RECORDS)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<RecordItem>>() {}.type
        return (runCatching {
            gson.fromJson<List<RecordItem>>(raw, type)
        }.getOrNull() ?: emptyList()).sortedByDescending { it.createdAt }
    }

    fun addRecord(content: String, createdAt: Long = System.currentTimeMillis()): RecordItem {
        val item = RecordItem(
            id = UUID.randomUUID().toString(),
            content = content.trim(),
            createdAt = createdAt,
        )
        val list = getRecords().toMutableList()
        list.add(0, item)
        persist(list)
        return item
    }

    fun deleteRecord(id: String) {
        persist(getRecords().filter { it.id != id })
    }

    private fun persist(records: List<RecordItem>) {
        MMKVStore.putString(KEY_RECORDS, gson.toJson(records))
    }

    fun getPendingReminderCount(): Int =
        MMKVStore.getInt(KEY_REMINDERS, 0).coerceAtLeast(0)

    fun getContinuousDays(): Int {
        val records = getRecords()
        if (records.isEmpty()) return 0
        // Several records on the same day collapse to one day number.
        val days = records.map { dayIndex(it.createdAt) }.toSortedSet().toList()
        val descDays = days.sortedDescending()
        var count = 0
        var cursor = dayIndex(System.currentTimeMillis())
        // The streak may end yesterday. If today is day 101 and records exist on days 100 and 99,
        // the cursor moves to 100 and the count is 2. If there is no record today or yesterday,
        // the result is 0.
        if (cursor !in descDays) {
            cursor -= 1
            if (cursor !in descDays) return 0
        }
        while (cursor in descDays) {
            count++
            cursor -= 1
        }
        return count
    }

    // 本地时区下自 1970-01-01 起的天数，相邻日期恰好相差 1（跨年也成立）
    private fun dayIndex(timeMillis: Long): Long {
        val tz = TimeZone.getDefault()
        // floorDiv rounds negative values down, so times before 1970 still get the correct day
        // number.
        return Math.floorDiv(timeMillis + tz.getOffset(timeMillis), 86_400_000L)
    }
}
