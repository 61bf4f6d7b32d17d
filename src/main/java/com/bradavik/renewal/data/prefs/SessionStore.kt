/*
 * Keeps the signed-in agent id in the session preferences store; it is read as a flow and written
 * or wiped by suspend edits.
 */
package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the id of the signed-in agent.
 */
class SessionStore(private val context: Context) {

    private val agentIdKey = stringPreferencesKey("agent_id")

    /**
     * Emits null whenever no id is stored.
     */
    val agentId: Flow<String?> = context.sessionDataStore.data.map { it[agentIdKey] }

    suspend fun setAgentId(id: String) {
        context.sessionDataStore.edit { prefs -> prefs[agentIdKey] = id }
    }

    suspend fun clear() {
        // Removes every key in this store, not only the agent id.
        context.sessionDataStore.edit { it.clear() }
    }
}
