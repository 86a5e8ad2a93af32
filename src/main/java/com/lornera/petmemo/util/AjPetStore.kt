/*
 * Keeps one pet profile as JSON under a draft key and the current pet id under its own key in
 * MMKVStore. saveProfile writes both keys, and ensurePet creates and saves a default profile when
 * none can be read.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.AjPetProfile
import java.util.UUID

object AjPetStore {
    private const val KEY_CURRENT = "aj_current_pet_id"
    private const val KEY_DRAFT = "aj_onboarding_draft"

    /**
     * If no current id is saved, this falls back to the stored profile's id, then to the default
     * id.
     */
    fun currentPetId(): String {
        val saved = MMKVStore.getString(KEY_CURRENT)
        if (saved.isNotBlank()) return saved
        return profile()?.id ?: DEFAULT_ID
    }

    fun profile(): AjPetProfile? {
        val raw = MMKVStore.getString(KEY_DRAFT)
        if (raw.isBlank()) return null
        return runCatching { AjJsonStore.gson.fromJson(raw, AjPetProfile::class.java) }.getOrNull()
    }

    fun saveProfile(profile: AjPetProfile) {
        AjJsonStore.writeObject(KEY_DRAFT, profile)
        MMKVStore.putString(KEY_CURRENT, profile.id)
    }

    fun ensurePet(): AjPetProfile {
        // A missing or unreadable profile is replaced here, so both keys are overwritten with the
        // default pet.
        return profile() ?: AjPetProfile(
            id = DEFAULT_ID,
            name = "爱宠",
            species = "猫",
            breed = "",
            birthday = System.currentTimeMillis(),
            gender = "未知",
            weightKg = 4.2f,
        ).also { saveProfile(it) }
    }

    fun newId(): String = UUID.randomUUID().toString()

    private const val DEFAULT_ID = "pet_default"
}
