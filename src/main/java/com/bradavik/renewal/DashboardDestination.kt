/*
 * Renders the dashboard destination. invoke calls Dashboard, which gets a DashboardViewModel from
 * the shared factory and gives DashboardScreen four click callbacks. Each callback goes through
 * three layers: a composable wrapper, a remember call keyed on the navigation controller, and a
 * plain function that builds the lambda calling navigate. This way the screen gets the same lambda
 * instances across recompositions as long as nav stays the same.
 */
package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.DashboardScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.DashboardViewModel

/**
 * Content of the dashboard destination: builds the view model from the shared factory
 * and wires the screen's callbacks to navigation.
 */
internal class DashboardDestination(
    private val factory: AppViewModelFactory,
    private val nav: NavHostController
) {
    /**
     * The navigation host calls this each time it composes this destination, and it hands off
     * straight to Dashboard.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        Dashboard()
    }

    @Composable
    @NonRestartableComposable
    private fun Dashboard() {
        // viewModel keeps one instance per owner, which under navigation is the current back stack
        // entry. The factory only runs the first time this entry is composed, and later
        // compositions get the same view model back.
        val vm: DashboardViewModel = viewModel(factory = factory)
        DashboardScreen(
            vm = vm,
            onPolicyClick = policyClickCallback(nav),
            onFabClick = fabClickCallback(nav),
            onReportsClick = reportsClickCallback(nav),
            onSettingsClick = settingsClickCallback(nav)
        )
    }

    @Composable
    private fun policyClickCallback(nav: NavHostController): (String) -> Unit {
        return rememberPolicyClick(nav)
    }

    @Composable
    private fun rememberPolicyClick(nav: NavHostController): (String) -> Unit {
        // Because the key is nav, the lambda is rebuilt only if a different controller comes in.
        // Otherwise the cached instance is returned, so onPolicyClick stays equal between
        // recompositions.
        return remember(nav) { policyClickAction(nav) }
    }

    @Composable
    private fun fabClickCallback(nav: NavHostController): () -> Unit {
        return rememberFabClick(nav)
    }

    @Composable
    private fun rememberFabClick(nav: NavHostController): () -> Unit {
        return remember(nav) { fabClickAction(nav) }
    }

    @Composable
    private fun reportsClickCallback(nav: NavHostController): () -> Unit {
        return rememberReportsClick(nav)
    }

    @Composable
    private fun rememberReportsClick(nav: NavHostController): () -> Unit {
        return remember(nav) { reportsClickAction(nav) }
    }

    @Composable
    private fun settingsClickCallback(nav: NavHostController): () -> Unit {
        return rememberSettingsClick(nav)
    }

    @Composable
    private fun rememberSettingsClick(nav: NavHostController): () -> Unit {
        return remember(nav) { settingsClickAction(nav) }
    }

    private fun policyClickAction(nav: NavHostController): (String) -> Unit {
        // The clicked policy's id goes into the route that Route.PolicyDetail.create builds, and
        // the detail destination is pushed on top of the dashboard.
        return { id: String -> nav.navigate(Route.PolicyDetail.create(id)) }
    }

    private fun fabClickAction(nav: NavHostController): () -> Unit {
        // No id is passed to create here, unlike the edit callback in the detail destination.
        return { nav.navigate(Route.PolicyForm.create()) }
    }

    private fun reportsClickAction(nav: NavHostController): () -> Unit {
        // Reports and settings use a fixed path with no arguments and no popUpTo, so each tap
        // pushes a new entry above the dashboard.
        return { nav.navigate(Route.Reports.path) }
    }

    private fun settingsClickAction(nav: NavHostController): () -> Unit {
        return { nav.navigate(Route.Settings.path) }
    }
}
