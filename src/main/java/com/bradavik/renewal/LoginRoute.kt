/*
 * Shows the login destination: the view model comes from the shared factory, and the screen gets
 * remembered callbacks that keep the same identity across recompositions until the session model
 * or controller changes.
 */
package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.LoginScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.AuthViewModel
import com.bradavik.renewal.viewmodel.SessionViewModel

/**
 * Navigation wrapper for the login screen.
 *
 * It resolves [AuthViewModel] from the app factory and wires license refresh,
 * registration and password recovery into the login screen.
 */
internal class LoginRoute(
    private val factory: AppViewModelFactory,
    private val sessionVm: SessionViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model is looked up in the current composition's ViewModelStoreOwner, so
        // recomposition reuses the same instance instead of building a new one.
        val vm: AuthViewModel = viewModel(factory = factory)
        // Keyed on sessionVm, so a new lambda is made only when a different session model is
        // passed in.
        val refreshLicense = remember<() -> Unit>(sessionVm) {
            { sessionVm.refreshLicense(true) }
        }
        // Register and forgot-password push their routes on top of login, so going back returns
        // here.
        LoginScreen(
            vm = vm,
            onRefreshLicense = refreshLicense,
            onRegister = remember(nav) { { nav.navigate(Route.Register.path) } },
            onForgotPassword = remember(nav) { { nav.navigate(Route.ForgotPassword.path) } }
        )
    }
}
