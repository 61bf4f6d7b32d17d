/*
 * Maps stored preferences to a ReminderSchedule with defaults through schedule, and writes one
 * back through save as a flag plus a comma-joined day list.
 */
package com.bradavik.renewal.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.bradavik.renewal.data.model.ReminderSchedule
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persists the reminder schedule (which days-before-expiry alerts to send, and whether the master switch is on). */
class ReminderSettingsStore(private val context: Context) {
    private val enabledKey = booleanPreferencesKey("reminders_enabled")
    private val daysKey = stringPreferencesKey("reminder_days")

    /**
     * Parsing drops non-numeric, zero, negative and duplicate days, then sorts them descending.
     * For example, " 7,x,30,7,0" gives [30, 7], while a missing or fully invalid value gives [30,
     * 15, 7, 1].
     */
    val schedule: Flow<ReminderSchedule> = context.reminderDataStore.data.map { prefs ->
        val days = prefs[daysKey]
            ?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.filter { it > 0 }?.distinct()?.sortedDescending()
            ?.ifEmpty { listOf(30, 15, 7, 1) }
            ?: listOf(30, 15, 7, 1)
        // A missing flag means reminders are on.
        val enabled = prefs[enabledKey] ?: true
        ReminderSchedule(days, enabled)
    }

    suspend fun save(schedule: ReminderSchedule) {
        context.reminderDataStore.edit { prefs ->
            prefs[enabledKey] = schedule.enabled
            // Days are not filtered here; bad entries are only dropped when read back.
            prefs[daysKey] = schedule.daysBefore.sortedDescending().joinToString(",")
        }
    }
}
