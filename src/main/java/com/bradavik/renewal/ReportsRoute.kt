package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.ReportsScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.ReportsViewModel

/**
 * Navigation wrapper for the reports screen.
 *
 * It resolves [ReportsViewModel], pops the back stack on back, and opens the
 * policy detail route for a policy picked in the reports.
 */
internal class ReportsRoute(
    private val factory: AppViewModelFactory,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm: ReportsViewModel = viewModel(factory = factory)
        // Both callbacks are remembered on nav so their identity stays stable. Each picked
        // policyId becomes a new PolicyDetail entry pushed on top of the reports screen, so back
        // returns here.
        ReportsScreen(
            vm = vm,
            onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } },
            onPolicyClick = remember<(String) -> Unit>(nav) { { policyId -> nav.navigate(Route.PolicyDetail.create(policyId)) } }
        )
    }
}
