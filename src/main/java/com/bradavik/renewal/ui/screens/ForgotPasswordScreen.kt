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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.AuthViewModel

/**
 * Sends a password reset request for an email or mobile; the outcome is shown as a message.
 */
@Composable
fun ForgotPasswordScreen(vm: AuthViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(topBar = { AppTopBar(title = "Forgot password", onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Enter the email or mobile you registered with.",
                style = MaterialTheme.typography.bodyLarge
            )
            OutlinedTextField(
                value = state.identifier,
                onValueChange = vm::setIdentifier,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email or mobile") },
                singleLine = true
            )
            state.error?.let { Text(it, color = UrgencyRed) }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            Button(
                onClick = vm::requestPasswordReset,
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)
            ) { Text("Send reset request") }
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Back to login") }
        }
    }
}
