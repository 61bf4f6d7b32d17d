/*
 * Shows the forgot-password screen inside navigation. It gets an AuthViewModel from the shared
 * factory and passes the screen a back action that pops the current entry off the nav stack.
 */
package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.screens.ForgotPasswordScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.AuthViewModel

@Composable
fun AnimatedContentScope.ForgotPasswordDestination(
    entry: NavBackStackEntry,
    factory: AppViewModelFactory,
    nav: NavHostController
) {
    val vm: AuthViewModel = viewModel(factory = factory)
    // Keyed on the controller, so recompositions reuse one lambda instead of handing the screen a
    // new instance each time.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    ForgotPasswordScreen(vm, onBack)
}
