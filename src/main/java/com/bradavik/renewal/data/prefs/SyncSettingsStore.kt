/*
 * Keeps the cloud sync base URL and an on/off flag in a preferences DataStore, exposing each as a
 * Flow that falls back to a default when unset; save writes both keys in one edit.
 */
package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SyncSettingsStore(private val context: Context) {
    private val urlKey = stringPreferencesKey("cloud_base_url")
    private val enabledKey = booleanPreferencesKey("cloud_sync_enabled")

    val baseUrl: Flow<String> = context.syncDataStore.data.map { prefs ->
        prefs[urlKey] ?: "https://sync.example"
    }

    /**
     * Sync counts as on until a value has been saved.
     */
    val enabled: Flow<Boolean> = context.syncDataStore.data.map { prefs ->
        prefs[enabledKey] ?: true
    }

    suspend fun save(baseUrl: String, enabled: Boolean) {
        context.syncDataStore.edit { prefs ->
            prefs[urlKey] = baseUrl.trim().trimEnd('/')
            prefs[enabledKey] = enabled
        }
    }
}
