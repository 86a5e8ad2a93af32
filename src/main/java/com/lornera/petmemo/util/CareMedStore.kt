/*
 * Stores home medication courses as a single JSON list under one MMKV key, serialized with Gson.
 * Every change loads the whole list, replaces one entry with a modified copy, and writes the whole
 * list back. Courses are kept newest first. A course is marked finished once the number of checked
 * dose keys reaches its planned dose count, and it is re-evaluated each time a dose is toggled.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 兽医在家用药疗程。
 * 数据存 MMKV 单 key。
 */
object CareMedStore {
    private const val KEY = "care_med_courses"
    private val gson = Gson()

    /**
     * Each entry in `doneDoseKeys` combines the course id, day index and dose index, so checked
     * doses stay unique within the set.
     */
    data class MedCourse(
        val id: String,
        val name: String,
        val timesPerDay: Int,
        val totalDays: Int,
        val vetNote: String,
        /** 疗程开始当天 00:00 毫秒 */
        val startDay: Long,
        /** 已勾选服药格，形如 "courseId|dayIdx|doseIdx" */
        val doneDoseKeys: Set<String> = emptySet(),
        val finished: Boolean = false,
        /** 疗程天日记：key 为 dayIndex 的字符串形式 */
        val dayNotes: Map<String, String> = emptyMap(),
    )

    fun getCourses(): List<MedCourse> =
        load().filter { !it.finished }

    fun getAllCourses(): List<MedCourse> = load()

    fun getCourseById(courseId: String): MedCourse? =
        load().firstOrNull { it.id == courseId }

    fun setDayNote(courseId: String, dayIndex: Long, note: String) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.id == courseId }
        // An unknown course id leaves the stored data unchanged.
        if (idx < 0) return
        val c = list[idx]
        // Gson 反序列化旧数据时 dayNotes 可能为 null
        val notes = (c.dayNotes ?: emptyMap()).toMutableMap()
        val key = dayIndex.toString()
        val trimmed = note.trim()
        // A note that is blank after trimming removes that day's entry instead of storing an empty
        // string.
        if (trimmed.isEmpty()) notes.remove(key) else notes[key] = trimmed
        list[idx] = c.copy(dayNotes = notes)
        persist(list)
    }

    /**
     * A day without a note yields an empty string.
     */
    fun getDayNote(course: MedCourse, dayIndex: Long): String =
        (course.dayNotes ?: emptyMap())[dayIndex.toString()].orEmpty()

    fun addCourse(
        name: String,
        timesPerDay: Int,
        totalDays: Int,
        vetNote: String,
    ): MedCourse? {
        // Invalid input returns null and saves nothing. Valid `timesPerDay` values above 3 are
        // stored as 3.
        if (name.isBlank() || timesPerDay < 1 || totalDays < 1) return null
        val course = MedCourse(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            timesPerDay = timesPerDay.coerceIn(1, 3),
            totalDays = totalDays,
            vetNote = vetNote.trim(),
            startDay = CareTaskStore.startOfDay(System.currentTimeMillis()),
        )
        val list = load().toMutableList()
        // Inserting at index 0 keeps the list newest first, which `recentMedNames` relies on.
        list.add(0, course)
        persist(list)
        return course
    }

    fun toggleDose(courseId: String, dayIndex: Long, doseIndex: Int) {
        val key = "$courseId|$dayIndex|$doseIndex"
        val list = load().toMutableList()
        val cIdx = list.indexOfFirst { it.id == courseId }
        if (cIdx < 0) return
        val c = list[cIdx]
        val keys = c.doneDoseKeys.toMutableSet()
        // Toggling a dose that is already checked unchecks it.
        if (key in keys) keys.remove(key) else keys.add(key)
        // The finished flag is recomputed on every toggle, so unchecking a dose can reopen a
        // finished course.
        val finished = isCourseFinished(c.copy(doneDoseKeys = keys))
        list[cIdx] = c.copy(doneDoseKeys = keys, finished = finished)
        persist(list)
    }

    private fun isCourseFinished(c: MedCourse): Boolean {
        val total = c.totalDays * c.timesPerDay
        // For example, 2 doses a day over 3 days needs 6 checked keys.
        return c.doneDoseKeys.size >= total
    }

    fun recentMedNames(): List<String> =
        // Stored order is newest first.
        load().take(5).map { it.name }.distinct()

    fun medsForVetReference(): List<String> =
        load().filter { !it.finished }.map { it.name }.distinct()

    fun clearAll() {
        MMKVStore.remove(KEY)
    }

    private fun load(): List<MedCourse> {
        val raw = MMKVStore.getString(KEY)
        // A missing or blank stored value reads as no courses.
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<MedCourse>>() {}.type
        // Malformed JSON also yields an empty list, and the next persist overwrites the stored
        // value.
        return runCatching { gson.fromJson<List<MedCourse>>(raw, type) }.getOrNull() ?: emptyList()
    }

    private fun persist(items: List<MedCourse>) {
        // The entire list is rewritten on each save.
        MMKVStore.putString(KEY, gson.toJson(items))
    }
}
