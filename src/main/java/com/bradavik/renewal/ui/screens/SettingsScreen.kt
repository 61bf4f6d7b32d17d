package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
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
    val buttonModifier = Modifier.fillMaxWidth().height(48.dp)
    val buttonShape = RoundedCornerShape(12.dp)
    val primaryColors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)

    Scaffold(topBar = { AppTopBar(title = "Settings", onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            state.agent?.let { agent ->
                Text(agent.fullName, style = MaterialTheme.typography.titleLarge)
                Text(agent.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Text("Reminders", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = state.daysText,
                onValueChange = vm::setDaysText,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Reminder days (comma separated)") },
                singleLine = true
            )
            SwitchRow("Reminders enabled", state.schedule.enabled, vm::setRemindersEnabled, "remindersSwitch")

            Text("Cloud sync", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                value = state.cloudBaseUrl,
                onValueChange = vm::setCloudBaseUrl,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cloud URL") },
                singleLine = true
            )
            SwitchRow("Cloud sync enabled", state.cloudSyncEnabled, vm::setCloudSyncEnabled, "syncSwitch")
            Button(onClick = vm::save, modifier = buttonModifier, shape = buttonShape, colors = primaryColors) {
                Text("Save settings")
            }
            OutlinedButton(onClick = vm::syncNow, enabled = !state.syncing, modifier = buttonModifier, shape = buttonShape) {
                Text(if (state.syncing) "Syncing…" else "Sync now")
            }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Change password", style = MaterialTheme.typography.titleLarge)
            PasswordField("Current password", state.currentPassword, vm::setCurrentPassword)
            PasswordField("New password", state.newPassword, vm::setNewPassword)
            PasswordField("Confirm new password", state.confirmPassword, vm::setConfirmPassword)
            Button(
                onClick = vm::changePassword,
                enabled = !state.changingPassword,
                modifier = buttonModifier,
                shape = buttonShape,
                colors = primaryColors
            ) { Text("Change password") }
            state.passwordMessage?.let {
                Text(it, color = if (state.passwordChanged) UrgencyGreen else UrgencyRed)
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            OutlinedButton(
                onClick = { vm.logout(onLogout) },
                modifier = buttonModifier,
                shape = buttonShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = UrgencyRed)
            ) { Text("Log out") }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the switch to the end of the row.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}

@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
}
