/*
 * Stores lists and single objects in MMKVStore as Gson JSON strings under caller-given keys. Reads
 * return an empty list or null when the stored text is blank or cannot be parsed.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AjJsonStore {
    @JvmField
    val gson = Gson()

    inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        // The anonymous subclass keeps the reified element type at each call site, so Gson builds
        // real T elements instead of generic maps.
        val type = object : TypeToken<List<T>>() {}.type
        return runCatching { gson.fromJson<List<T>>(raw, type) }.getOrNull().orEmpty()
    }

    fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }

    inline fun <reified T : Any> readObject(key: String): T? {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return null
        return runCatching { gson.fromJson(raw, T::class.java) }.getOrNull()
    }

    fun <T> writeObject(key: String, value: T) {
        MMKVStore.putString(key, gson.toJson(value))
    }
}
