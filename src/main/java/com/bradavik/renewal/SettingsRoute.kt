package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.SettingsScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.SettingsViewModel

/**
 * Navigation wrapper for the settings screen.
 *
 * It pops the back stack on back, and on logout navigates to the login route
 * while clearing the whole back stack.
 */
internal class SettingsRoute(
    private val factory: AppViewModelFactory,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm: SettingsViewModel = viewModel(factory = factory)
        // popUpTo(0) with inclusive removes every entry, the start destination included, before
        // Login is pushed. Back from Login then exits rather than returning to settings or any
        // other screen.
        SettingsScreen(
            vm = vm,
            onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } },
            onLogout = remember(nav) { { nav.navigate(Route.Login.path) { popUpTo(0) { inclusive = true } } } }
        )
    }
}
