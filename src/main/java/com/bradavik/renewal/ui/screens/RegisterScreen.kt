/*
 * Renders the agent registration form over AuthViewModel state, each field writing through its own
 * setter, and calls onRefresh from an effect once the state reports success.
 */
package com.bradavik.renewal.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.util.TrialPeriod
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.components.Feedback
import com.bradavik.renewal.ui.components.FormColumn
import com.bradavik.renewal.ui.components.FormField
import com.bradavik.renewal.ui.components.PrimaryButton
import com.bradavik.renewal.viewmodel.AuthViewModel

/**
 * New agent form. Registering signs the agent in, so success only refreshes the license and
 * leaves navigation to RenewalNav.
 */
@Composable
fun RegisterScreen(vm: AuthViewModel, onRefresh: () -> Unit, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on success, so onRefresh runs when the flag turns true and not on every recomposition.
    LaunchedEffect(state.success) {
        if (state.success) onRefresh()
    }

    Scaffold(topBar = { AppTopBar(title = "Register", onBack = onBack) }) { padding ->
        FormColumn(padding) {
            // The day count comes from TrialPeriod.DAYS, so this text follows that constant.
            Text(
                "Your ${TrialPeriod.DAYS}-day free trial starts when you register.",
                style = MaterialTheme.typography.bodyLarge
            )
            FormField("Full name", state.fullName, vm::setFullName)
            FormField("Email", state.email, vm::setEmail)
            FormField("Mobile", state.mobile, vm::setMobile)
            // hidden = true masks the password as it is typed.
            FormField("Password", state.password, vm::setPassword, hidden = true)
            Feedback(state.error, state.message)
            // Disabled while loading, so registration cannot be submitted twice at once.
            PrimaryButton("Register", vm::register, enabled = !state.loading)
        }
    }
}
