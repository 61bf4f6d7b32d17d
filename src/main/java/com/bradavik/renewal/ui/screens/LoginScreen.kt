/*
 * Renders the sign-in form over AuthViewModel state and reacts to a successful login only by
 * calling onRefreshLicense from an effect; the register and forgot password buttons just call
 * their callbacks.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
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
    // Collected with the lifecycle, so updates stop while the screen is stopped and the latest
    // value shows again on return.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on the flag so the refresh runs once per successful login.
    LaunchedEffect(state.success) {
        if (state.success) onRefreshLicense()
    }

    Scaffold(topBar = { AppTopBar(title = "Sign in") }) { padding ->
        FormColumn(padding) {
            FormField("Email or mobile", state.identifier, vm::setIdentifier)
            // hidden = true masks the password as it is typed.
            FormField("Password", state.password, vm::setPassword, hidden = true)
            Feedback(state.error, state.message)
            // Disabled while loading, so a second login cannot start before the first ends.
            PrimaryButton("Log in", vm::login, enabled = !state.loading)
            TextButton(onClick = onRegister, modifier = Modifier.fillMaxWidth()) {
                Text("Create account")
            }
            TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth()) {
                Text("Forgot password?")
            }
        }
    }
}
