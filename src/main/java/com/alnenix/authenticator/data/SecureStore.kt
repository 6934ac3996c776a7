/*
 * Keeps this device's pairing state in encrypted shared preferences: a device token plus an
 * optional display name, user key and user type. Preference keys are encrypted with AES-256-SIV
 * and values with AES-256-GCM, under a master key from the Android keystore. The properties each
 * read or write one entry. savePair writes all four entries in one edit, and clear wipes them all.
 * Writes use apply, so they reach disk asynchronously.
 */
package com.alnenix.authenticator.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class SecureStore(context: Context) {
    private companion object {
        const val KEY_TOKEN = "device_token"
        const val KEY_NAME = "display_name"
        const val KEY_USER = "user_key"
        const val KEY_TYPE = "user_type"
    }

    private val prefs = EncryptedSharedPreferences.create(
        "hk_authenticator_secure",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * An empty or whitespace-only token counts as unpaired, the same as no token.
     */
    val isPaired: Boolean get() = !deviceToken.isNullOrBlank()

    var deviceToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var displayName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(value) = prefs.edit().putString(KEY_NAME, value).apply()

    var userKey: String?
        get() = prefs.getString(KEY_USER, null)
        set(value) = prefs.edit().putString(KEY_USER, value).apply()

    var userType: String?
        get() = prefs.getString(KEY_TYPE, null)
        set(value) = prefs.edit().putString(KEY_TYPE, value).apply()

    fun savePair(token: String, name: String?, key: String?, type: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, name)
            .putString(KEY_USER, key)
            .putString(KEY_TYPE, type)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
