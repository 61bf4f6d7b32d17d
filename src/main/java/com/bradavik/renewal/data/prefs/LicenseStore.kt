/*
 * Persists one license record in a Preferences DataStore and exposes it as a flow. Reads map each
 * stored snapshot to a LocalLicense, and writes replace every field in one edit.
 */
package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate so the app holds a single DataStore for this file name, as DataStore
 * requires.
 */
private val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "agent_license")

class LicenseStore(private val context: Context) {
    private val keyKey = stringPreferencesKey("license_key")
    private val statusKey = stringPreferencesKey("license_status")
    private val expiresKey = longPreferencesKey("expires_at")
    private val activatedKey = longPreferencesKey("activated_at")
    private val validatedKey = longPreferencesKey("last_validated_at")
    private val messageKey = stringPreferencesKey("license_message")

    // Emits again after every edit, and any missing key becomes null.
    val license: Flow<LocalLicense> = context.licenseDataStore.data.map { p ->
        LocalLicense(
            licenseKey = p[keyKey],
            status = p[statusKey],
            expiresAt = p[expiresKey],
            activatedAt = p[activatedKey],
            lastValidatedAt = p[validatedKey],
            message = p[messageKey],
        )
    }

    // Acts as a full replacement, not a merge. Omitting activatedAt or message deletes values
    // stored earlier, because both default to null.
    suspend fun save(licenseKey: String?, status: String?, expiresAt: Long?, activatedAt: Long? = null, message: String? = null) {
        context.licenseDataStore.edit { p ->
            if (licenseKey != null) p[keyKey] = licenseKey else p.remove(keyKey)
            if (status != null) p[statusKey] = status else p.remove(statusKey)
            if (expiresAt != null) p[expiresKey] = expiresAt else p.remove(expiresKey)
            if (activatedAt != null) p[activatedKey] = activatedAt else p.remove(activatedKey)
            // Set to the current time on every save, even when all other arguments are null.
            p[validatedKey] = System.currentTimeMillis()
            if (message != null) p[messageKey] = message else p.remove(messageKey)
        }
    }

    // Removes every key, including the validation time, so the license flow then emits an all-null
    // LocalLicense.
    suspend fun clear() { context.licenseDataStore.edit { it.clear() } }
}
