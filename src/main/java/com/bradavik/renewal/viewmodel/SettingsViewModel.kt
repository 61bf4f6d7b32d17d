/*
 * Backs a settings screen by holding the reminder schedule, cloud sync settings and
 * password-change form in a single SettingsUiState flow. The init block loads the agent and stored
 * values once. The setters change only this in-memory state and clear the saved flag, and some
 * also clear a message. The save, changePassword, syncNow and logout methods each launch a
 * coroutine in viewModelScope that calls AuthRepository or PolicyRepository and writes the outcome
 * back into the state.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.AuthResult
import com.bradavik.renewal.data.repository.PolicyRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
) : ViewModel() {
    /**
     * All writes go through update, which applies each change to the latest value, so coroutines
     * that finish in any order don't lose each other's fields.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val agent = auth.currentAgent()
            val schedule = policies.reminderSchedule.first()
            val syncUrl = policies.syncBaseUrl.first()
            val syncEnabled = policies.syncEnabled.first()
            // Replaces the whole state once all four reads finish, so a field edited before then
            // is reset. A stored daysBefore of [30, 15, 7] appears as "30,15,7".
            _state.value = SettingsUiState(
                agent = agent,
                schedule = schedule,
                daysText = schedule.daysBefore.joinToString(","),
                cloudBaseUrl = syncUrl,
                cloudSyncEnabled = syncEnabled,
            )
        }
    }

    fun setDaysText(v: String) {
        _state.update { it.copy(daysText = v, saved = false) }
    }

    fun setRemindersEnabled(enabled: Boolean) {
        _state.update { it.copy(schedule = it.schedule.copy(enabled = enabled), saved = false) }
    }

    fun setCloudBaseUrl(v: String) {
        _state.update { it.copy(cloudBaseUrl = v, saved = false, message = null) }
    }

    fun setCloudSyncEnabled(enabled: Boolean) {
        _state.update { it.copy(cloudSyncEnabled = enabled, saved = false, message = null) }
    }

    fun save() {
        viewModelScope.launch {
            val current = _state.value
            // Positive, unique day counts, largest first; unparsable entries are skipped
            val days = current.daysText.split(",")
                .mapNotNull { it.trim().toIntOrNull() }
                .filter { it > 0 }
                .distinct()
                .sortedDescending()
            // For example, " 7, 30,abc,-1,7,15" becomes [30, 15, 7]. Input holding only text,
            // zeros or negatives gives an empty list, and nothing is stored.
            if (days.isEmpty()) {
                _state.update { it.copy(message = "Enter at least one reminder day (e.g. 30,15,7,1)") }
                return@launch
            }
            val schedule = current.schedule.copy(daysBefore = days)
            // The schedule is stored before the sync settings, so if this call throws, neither is
            // saved and saved stays false.
            policies.saveReminderSchedule(schedule)
            policies.saveSyncSettings(current.cloudBaseUrl, current.cloudSyncEnabled)
            // The field is rewritten in normalized form so it shows exactly what was stored.
            _state.update {
                it.copy(
                    schedule = schedule,
                    daysText = days.joinToString(","),
                    saved = true,
                    message = "Settings saved",
                )
            }
        }
    }

    fun setCurrentPassword(v: String) {
        _state.update { it.copy(currentPassword = v, passwordMessage = null) }
    }

    fun setNewPassword(v: String) {
        _state.update { it.copy(newPassword = v, passwordMessage = null) }
    }

    fun setConfirmPassword(v: String) {
        _state.update { it.copy(confirmPassword = v, passwordMessage = null) }
    }

    fun changePassword() {
        viewModelScope.launch {
            val current = _state.value
            // The snapshot is taken before this update, so the repository receives the fields as
            // they were when the button was pressed.
            _state.update { it.copy(changingPassword = true, passwordMessage = null) }
            when (
                val result = auth.changePassword(
                    currentPassword = current.currentPassword,
                    newPassword = current.newPassword,
                    confirmPassword = current.confirmPassword,
                )
            ) {
                is AuthResult.Error -> _state.update {
                    // On error the typed passwords are kept so the user can correct them.
                    it.copy(changingPassword = false, passwordChanged = false, passwordMessage = result.message)
                }
                is AuthResult.Success -> {
                    // Reads the stored sync flag, not the on-screen toggle, so an unsaved toggle
                    // doesn't change the message.
                    val cloudOn = policies.syncEnabled.first()
                    val suffix = if (cloudOn) " and synced to cloud" else ""
                    _state.update {
                        it.copy(
                            changingPassword = false,
                            passwordChanged = true,
                            currentPassword = "",
                            newPassword = "",
                            confirmPassword = "",
                            passwordMessage = "Password updated$suffix",
                        )
                    }
                }
                is AuthResult.Ok -> _state.update {
                    // Ok clears the form like Success but shows the repository's own message.
                    it.copy(
                        changingPassword = false,
                        passwordChanged = true,
                        currentPassword = "",
                        newPassword = "",
                        confirmPassword = "",
                        passwordMessage = result.message,
                    )
                }
            }
        }
    }

    fun syncNow() {
        viewModelScope.launch {
            // With no current agent it returns before the syncing flag is set, so no message
            // appears.
            val agent = auth.currentAgent() ?: return@launch
            _state.update { it.copy(syncing = true, message = null) }
            val current = _state.value
            // Stores the on-screen URL and toggle first, so a sync uses them even if save was
            // never pressed.
            policies.saveSyncSettings(current.cloudBaseUrl, current.cloudSyncEnabled)
            val result = policies.syncNow(agent)
            if (!result.agentEnabled) {
                // A remote report that the agent is disabled is applied locally before the result
                // message is shown.
                auth.applyRemoteEnabled(agent.id, false)
            }
            _state.update { it.copy(syncing = false, message = result.message) }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            auth.logout()
            // Called only after logout returns. If logout throws, or the scope is cancelled first,
            // onDone does not run.
            onDone()
        }
    }
}
