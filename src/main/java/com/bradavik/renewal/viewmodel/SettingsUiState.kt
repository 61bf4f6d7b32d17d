/*
 * Holds one snapshot of a settings screen: the agent, reminder schedule and its days as editable
 * text, cloud sync options, and password-change inputs with their progress and result flags.
 */
package com.bradavik.renewal.viewmodel

import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.ReminderSchedule

/**
 * Defaults give the state before anything loads; as a data class, updates come from copy()
 * changing single fields.
 */
data class SettingsUiState(
    val agent: Agent? = null,
    val schedule: ReminderSchedule = ReminderSchedule(),
    val daysText: String = "30,15,7,1",
    val cloudBaseUrl: String = "",
    val cloudSyncEnabled: Boolean = true,
    val syncing: Boolean = false,
    val saved: Boolean = false,
    val message: String? = null,
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val passwordMessage: String? = null,
    val passwordChanged: Boolean = false,
    val changingPassword: Boolean = false
)
