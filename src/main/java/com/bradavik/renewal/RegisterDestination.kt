/*
 * Connects the registration screen to navigation and session state. It gets an AuthViewModel from
 * the shared factory and passes the screen two callbacks: one asks the session view model to
 * refresh the license, and the other pops this entry off the back stack.
 */
package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.screens.RegisterScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.AuthViewModel
import com.bradavik.renewal.viewmodel.SessionViewModel

@Composable
fun AnimatedContentScope.RegisterDestination(
    entry: NavBackStackEntry,
    factory: AppViewModelFactory,
    sessionVm: SessionViewModel,
    nav: NavHostController
) {
    val vm: AuthViewModel = viewModel(factory = factory)
    // Keyed on sessionVm, so a different session view model instance gets a fresh lambda bound to
    // it.
    val onRefresh: () -> Unit = remember(sessionVm) { { sessionVm.refreshLicense(true) } }
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    RegisterScreen(vm, onRefresh, onBack)
}
