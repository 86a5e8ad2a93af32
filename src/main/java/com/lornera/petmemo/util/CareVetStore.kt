/*
 * Keeps vet summaries as one JSON array under a single MMKVStore key. save reads the whole list
 * through load, puts the new entry first, trims the list to 20 and writes it back.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/** 保存的问兽医摘要，最多保留 20 条，最新的在前 */
object CareVetStore {

    private const val KEY = "care_vet_summaries"
    private val gson = Gson()

    data class SavedSummary(
        val id: String,
        val text: String,
        val savedAt: Long,
    )

    fun save(text: String) {
        // Blank text returns before anything is read or written.
        if (text.isBlank()) return
        val list = load().toMutableList()
        list.add(
            0,
            SavedSummary(
                id = UUID.randomUUID().toString(),
                text = text,
                savedAt = System.currentTimeMillis(),
            ),
        )
        persist(list.take(20))
    }

    fun load(): List<SavedSummary> {
        val raw = MMKVStore.getString(KEY)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<SavedSummary>>() {}.type
        // Unparsable or null JSON becomes an empty list, so the next save overwrites it.
        return runCatching {
            gson.fromJson<List<SavedSummary>>(raw, type)
        }.getOrNull() ?: emptyList()
    }

    private fun persist(items: List<SavedSummary>) {
        MMKVStore.putString(KEY, gson.toJson(items))
    }
}
