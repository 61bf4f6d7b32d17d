/*
 * Gives each Context access to one shared preferences store, backed by the agent_session file,
 * which SessionStore reads and edits.
 */
@file:JvmName("SessionStoreKt")

package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "agent_session")
