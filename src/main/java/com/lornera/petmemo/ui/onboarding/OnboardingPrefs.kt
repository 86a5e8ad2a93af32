package com.lornera.petmemo.ui.onboarding

import com.lornera.petmemo.util.MMKVStore

/** 首启引导是否已完成。 */
object OnboardingPrefs {
    private const val KEY_COMPLETED = "onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getInt(KEY_COMPLETED, 0) == 1

    fun markCompleted() {
        MMKVStore.putInt(KEY_COMPLETED, 1)
    }
}
