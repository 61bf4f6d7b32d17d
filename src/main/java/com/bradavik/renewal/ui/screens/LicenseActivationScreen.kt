package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.LicenseViewModel

/**
 * Lock screen shown when the trial or license has lapsed. A valid key, or a recheck that finds
 * an active license or trial, calls onActivated.
 */
@Composable
fun LicenseActivationScreen(vm: LicenseViewModel, onActivated: () -> Unit, onLogin: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    LaunchedEffect(state.success) {
        if (state.success) onActivated()
    }

    Scaffold(topBar = { AppTopBar(title = state.lockTitle) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(state.lockTitle, style = MaterialTheme.typography.headlineSmall)
            Text(state.lockMessage, style = MaterialTheme.typography.bodyLarge)
            state.expiresLabel?.let { Text("Expires: $it", style = MaterialTheme.typography.bodyMedium) }
            OutlinedTextField(
                value = state.licenseKey,
                onValueChange = vm::setLicenseKey,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("License key") },
                singleLine = true
            )
            state.error?.let { Text(it, color = UrgencyRed) }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            Button(
                onClick = vm::activate,
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)
            ) { Text("Activate") }
            OutlinedButton(
                onClick = vm::recheck,
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Recheck") }
            TextButton(onClick = { vm.logout(onLogin) }, modifier = Modifier.fillMaxWidth()) {
                Text("Log out")
            }
        }
    }
}
