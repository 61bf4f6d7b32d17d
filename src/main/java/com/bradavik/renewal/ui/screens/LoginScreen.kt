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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.AuthViewModel

/**
 * Sign-in form. A successful login only refreshes the license; RenewalNav moves on to the
 * dashboard once the session changes.
 */
@Composable
fun LoginScreen(
    vm: AuthViewModel,
    onRefreshLicense: () -> Unit,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit
) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on the flag so the refresh runs once per successful login.
    LaunchedEffect(state.success) {
        if (state.success) onRefreshLicense()
    }

    Scaffold(topBar = { AppTopBar(title = "Sign in") }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = state.identifier,
                onValueChange = vm::setIdentifier,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email or mobile") },
                singleLine = true
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = vm::setPassword,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            state.error?.let { Text(it, color = UrgencyRed) }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
            Button(
                onClick = vm::login,
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)
            ) { Text("Log in") }
            TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                Text("Create account")
            }
            TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth()) {
                Text("Forgot password?")
            }
        }
    }
}
