package com.lornera.petmemo.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 全局键值存储，落在 SharedPreferences 上。在 Application.onCreate 中先调用 init(context)。
 */
object MMKVStore {
    private const val FILE_NAME = "petmemo_kv"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    /** 不存在时返回空串。 */
    fun getString(key: String): String = prefs.getString(key, null) ?: ""

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
