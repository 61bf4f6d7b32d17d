/*
 * Connects the license activation screen to navigation and session state. A LicenseViewModel comes
 * from the shared factory. The screen gets two callbacks, one for a successful activation and one
 * for switching to login, and both clear the whole back stack before navigating.
 */
package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.LicenseActivationScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.LicenseViewModel
import com.bradavik.renewal.viewmodel.SessionViewModel

@Composable
fun AnimatedContentScope.LicenseActivationDestination(
    entry: NavBackStackEntry,
    factory: AppViewModelFactory,
    sessionVm: SessionViewModel,
    nav: NavHostController
) {
    val vm: LicenseViewModel = viewModel(factory = factory)
    val onActivated: () -> Unit = remember(sessionVm, nav) {
        {
            // Runs before navigate, so the session is already marked licensed when the dashboard
            // route is entered.
            sessionVm.markLicensed()
            // popUpTo(0) with inclusive removes every entry, so Back from the dashboard cannot
            // return to activation.
            nav.navigate(Route.Dashboard.path) { popUpTo(0) { inclusive = true } }
        }
    }
    val onLogin: () -> Unit = remember(nav) {
        { nav.navigate(Route.Login.path) { popUpTo(0) { inclusive = true } } }
    }
    LicenseActivationScreen(vm, onActivated, onLogin)
}
