/*
 * Declares two further preferences stores, for reminder and sync settings, each kept in its own
 * file.
 */
@file:JvmName("SettingsStoresKt")

package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.reminderDataStore: DataStore<Preferences> by preferencesDataStore(name = "reminder_settings")

/**
 * Each store name must stay distinct, because DataStore rejects two active stores on the same
 * file.
 */
internal val Context.syncDataStore: DataStore<Preferences> by preferencesDataStore(name = "sync_settings")
