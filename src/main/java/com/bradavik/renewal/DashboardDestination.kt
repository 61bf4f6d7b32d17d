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
     * The animation scope and back-stack entry go unused because the dashboard reads no route
     * arguments.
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
        // The factory is used only when the current view model store owner has no
        // DashboardViewModel yet, so recomposition keeps the same instance.
        val vm: DashboardViewModel = viewModel(factory = factory)
        val onPolicyClick = PolicyDetailView(nav)
        val onFabClick = PolicyFormView(nav)
        val onReportsClick = ReportsView(nav)
        val onSettingsClick = SettingsView(nav)
        DashboardScreen(
            vm = vm,
            onPolicyClick = onPolicyClick,
            onFabClick = onFabClick,
            onReportsClick = onReportsClick,
            onSettingsClick = onSettingsClick
        )
    }

    @Composable
    private fun PolicyDetailView(nav: NavHostController): (String) -> Unit {
        val value = EventPolicyClick(nav)
        return value
    }

    @Composable
    private fun EventPolicyClick(nav: NavHostController): (String) -> Unit {
        // Keyed on nav, so every recomposition returns the same lambda, and it is rebuilt only
        // when a different controller is passed.
        val composables = remember(nav) { EventPolicyClick_1(nav) }
        return composables
    }

    @Composable
    private fun PolicyFormView(nav: NavHostController): () -> Unit {
        val value = EventFabClick(nav)
        return value
    }

    @Composable
    private fun EventFabClick(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventFabClick_1(nav) }
        return composables
    }

    @Composable
    private fun ReportsView(nav: NavHostController): () -> Unit {
        val value = EventReportsClick(nav)
        return value
    }

    @Composable
    private fun EventReportsClick(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventReportsClick_1(nav) }
        return composables
    }

    @Composable
    private fun SettingsView(nav: NavHostController): () -> Unit {
        val value = EventSettingsClick(nav)
        return value
    }

    @Composable
    private fun EventSettingsClick(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventSettingsClick_1(nav) }
        return composables
    }

    private fun EventPolicyClick_1(nav: NavHostController): (String) -> Unit {
        // The trailing Unit fixes the lambda's type as (String) -> Unit.
        val e = {
            id: String ->
            nav.navigate(Route.PolicyDetail.create(id))
            Unit
        }
        return e
    }

    private fun EventFabClick_1(nav: NavHostController): () -> Unit {
        // No id is passed here, unlike the detail screen's edit callback.
        val e = { nav.navigate(Route.PolicyForm.create()) }
        return e
    }

    private fun EventReportsClick_1(nav: NavHostController): () -> Unit {
        // Reports and Settings take no arguments, so the fixed route path is used directly.
        val e = { nav.navigate(Route.Reports.path) }
        return e
    }

    private fun EventSettingsClick_1(nav: NavHostController): () -> Unit {
        val e = { nav.navigate(Route.Settings.path) }
        return e
    }
}
