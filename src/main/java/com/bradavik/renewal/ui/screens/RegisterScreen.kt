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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.bradavik.renewal.data.util.TrialPeriod
import com.bradavik.renewal.ui.components.AppTopBar
import com.bradavik.renewal.ui.theme.Navy
import com.bradavik.renewal.ui.theme.TealBright
import com.bradavik.renewal.ui.theme.UrgencyRed
import com.bradavik.renewal.viewmodel.AuthViewModel

/**
 * New agent form. Registering signs the agent in, so success only refreshes the license and
 * leaves navigation to RenewalNav.
 */
@Composable
fun RegisterScreen(vm: AuthViewModel, onRefresh: () -> Unit, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()

    LaunchedEffect(state.success) {
        if (state.success) onRefresh()
    }

    Scaffold(topBar = { AppTopBar(title = "Register", onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Your ${TrialPeriod.DAYS}-day free trial starts when you register.",
                style = MaterialTheme.typography.bodyLarge
            )
            OutlinedTextField(
                value = state.fullName,
                onValueChange = vm::setFullName,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Full name") },
                singleLine = true
            )
            OutlinedTextField(
                value = state.email,
                onValueChange = vm::setEmail,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true
            )
            OutlinedTextField(
                value = state.mobile,
                onValueChange = vm::setMobile,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mobile") },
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
                onClick = vm::register,
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Navy, contentColor = TealBright)
            ) { Text("Register") }
        }
    }
}
