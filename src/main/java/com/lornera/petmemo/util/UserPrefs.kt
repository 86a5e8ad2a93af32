package com.lornera.petmemo.util

/** 登录态：accessToken 为空表示未登录。 */
object UserPrefs {
    private const val KEY_ACCESS_TOKEN = "user_access_token"

    var accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN).ifEmpty { null }
        set(value) {
            if (value.isNullOrEmpty()) MMKVStore.remove(KEY_ACCESS_TOKEN) else MMKVStore.putString(KEY_ACCESS_TOKEN, value)
        }
}
