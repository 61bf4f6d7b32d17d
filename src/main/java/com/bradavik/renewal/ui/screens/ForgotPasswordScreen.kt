/*
 * Shows the password reset form over AuthViewModel's state: the field writes each keystroke
 * through setIdentifier, Feedback shows the state's error and message, and the send button calls
 * requestPasswordReset.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.components.Feedback
import com.bradavik.renewal.ui.components.FormColumn
import com.bradavik.renewal.ui.components.FormField
import com.bradavik.renewal.ui.components.PrimaryButton
import com.bradavik.renewal.ui.components.SecondaryButton
import com.bradavik.renewal.viewmodel.AuthViewModel

/**
 * Sends a password reset request for an email or mobile; the outcome is shown as a message.
 */
@Composable
fun ForgotPasswordScreen(vm: AuthViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(topBar = { AppTopBar(title = "Forgot password", onBack = onBack) }) { padding ->
        FormColumn(padding) {
            Text(
                "Enter the email or mobile you registered with.",
                style = MaterialTheme.typography.bodyLarge
            )
            FormField("Email or mobile", state.identifier, vm::setIdentifier)
            Feedback(state.error, state.message)
            // Disabled while a request is loading, so the reset cannot be sent twice at once.
            PrimaryButton("Send reset request", vm::requestPasswordReset, enabled = !state.loading)
            // Does the same as the top bar's back arrow, calling onBack.
            SecondaryButton("Back to login", onBack)
        }
    }
}
