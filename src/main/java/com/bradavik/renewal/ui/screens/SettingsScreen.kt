/*
 * Renders the settings form over SettingsViewModel state in three parts: reminder days and switch,
 * cloud URL and sync switch, and a password change form, with log out at the end. Each field and
 * switch reports straight to a setter on the view model, and the buttons call save, syncNow and
 * changePassword. Results come back as state.message below the sync buttons and
 * state.passwordMessage below the password form.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.components.FormColumn
import com.bradavik.renewal.ui.components.FormField
import com.bradavik.renewal.ui.components.PrimaryButton
import com.bradavik.renewal.ui.components.SecondaryButton
import com.bradavik.renewal.ui.theme.UrgencyGreen
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.SettingsViewModel

/**
 * Reminder days, cloud sync and password settings for the signed-in agent. Form edits are kept
 * only after "Save settings", "Sync now" or "Change password".
 */
@Composable
fun SettingsScreen(vm: SettingsViewModel, onBack: () -> Unit, onLogout: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(topBar = { AppTopBar(title = "Settings", onBack = onBack) }) { padding ->
        FormColumn(padding) {
            // The name and email header is shown only while an agent is present in state.
            state.agent?.let { agent ->
                Text(agent.fullName, style = MaterialTheme.typography.titleLarge)
                Text(agent.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Text("Reminders", style = MaterialTheme.typography.titleLarge)
            // The days are edited as free text; the field shows daysText, not a parsed list.
            FormField("Reminder days (comma separated)", state.daysText, vm::setDaysText)
            // The switch reads state.schedule.enabled and writes through setRemindersEnabled; the
            // test tag lets UI tests find it.
            SwitchRow("Reminders enabled", state.schedule.enabled, vm::setRemindersEnabled, "remindersSwitch")

            Text("Cloud sync", style = MaterialTheme.typography.titleLarge)
            FormField("Cloud URL", state.cloudBaseUrl, vm::setCloudBaseUrl)
            SwitchRow("Cloud sync enabled", state.cloudSyncEnabled, vm::setCloudSyncEnabled, "syncSwitch")
            PrimaryButton("Save settings", vm::save)
            // While syncing the label changes and the button is disabled, so only one sync runs
            // from here at a time.
            SecondaryButton(if (state.syncing) "Syncing…" else "Sync now", vm::syncNow, enabled = !state.syncing)
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Change password", style = MaterialTheme.typography.titleLarge)
            FormField("Current password", state.currentPassword, vm::setCurrentPassword, hidden = true)
            FormField("New password", state.newPassword, vm::setNewPassword, hidden = true)
            FormField("Confirm new password", state.confirmPassword, vm::setConfirmPassword, hidden = true)
            PrimaryButton("Change password", vm::changePassword, enabled = !state.changingPassword)
            // Green when passwordChanged is true, red otherwise, so the same line carries both
            // success and failure text.
            state.passwordMessage?.let {
                Text(it, color = if (state.passwordChanged) UrgencyGreen else UrgencyRed)
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // onLogout goes to the view model, which chooses when to call it.
            SecondaryButton("Log out", { vm.logout(onLogout) }, contentColor = UrgencyRed)
        }
    }
}

/**
 * Label on the left, switch on the right; tag becomes the switch's test tag.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the switch to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}
