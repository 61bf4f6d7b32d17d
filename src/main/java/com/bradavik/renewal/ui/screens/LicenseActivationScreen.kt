/*
 * Shows the license lock screen from LicenseViewModel state, with a title and message supplied by
 * the state, a key field, and activate, recheck and log out actions. Success is observed through
 * state.success rather than returned by a call, and the activation callback fires from an effect
 * once that flag turns true.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.components.Feedback
import com.bradavik.renewal.ui.components.FormColumn
import com.bradavik.renewal.ui.components.FormField
import com.bradavik.renewal.ui.components.PrimaryButton
import com.bradavik.renewal.ui.components.SecondaryButton
import com.bradavik.renewal.viewmodel.LicenseViewModel

/**
 * Lock screen shown when the trial or license has lapsed. A valid key, or a recheck that finds
 * an active license or trial, calls onActivated.
 */
@Composable
fun LicenseActivationScreen(vm: LicenseViewModel, onActivated: () -> Unit, onLogin: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on the flag, so the effect reruns only when success changes and onActivated is not
    // called again on ordinary recompositions.
    LaunchedEffect(state.success) {
        if (state.success) onActivated()
    }

    Scaffold(topBar = { AppTopBar(title = state.lockTitle) }) { padding ->
        FormColumn(padding) {
            Text(state.lockTitle, style = MaterialTheme.typography.headlineSmall)
            Text(state.lockMessage, style = MaterialTheme.typography.bodyLarge)
            // A null label hides the expiry line.
            state.expiresLabel?.let { Text("Expires: $it", style = MaterialTheme.typography.bodyMedium) }
            FormField("License key", state.licenseKey, vm::setLicenseKey)
            Feedback(state.error, state.message)
            // Activate and Recheck share the loading guard, so neither can start while the other
            // is running.
            PrimaryButton("Activate", vm::activate, enabled = !state.loading)
            SecondaryButton("Recheck", vm::recheck, enabled = !state.loading)
            // onLogin is handed to the view model, which decides when to call it.
            TextButton(onClick = { vm.logout(onLogin) }, modifier = Modifier.fillMaxWidth()) {
                Text("Log out")
            }
        }
    }
}
