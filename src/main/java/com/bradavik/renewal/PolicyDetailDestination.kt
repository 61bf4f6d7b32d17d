package com.bradavik.renewal

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseRepository
import com.bradavik.renewal.data.repository.PolicyRepository
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.ui.screens.PolicyDetailScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.PolicyDetailViewModel

/**
 * Content of the policy detail destination.
 */
internal class PolicyDetailDestination(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
    private val licenses: LicenseRepository,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        PolicyDetail(entry)
    }

    @Composable
    @NonRestartableComposable
    private fun PolicyDetail(entry: NavBackStackEntry) {
        // A missing argument becomes an empty string here, while the form destination passes null.
        val policyId = entry.arguments?.getString("policyId").orEmpty()
        // The factory applies only when this back-stack entry has no PolicyDetailViewModel yet.
        val vm: PolicyDetailViewModel = viewModel(factory = AppViewModelFactory(auth, policies, licenses, mapOf("policyId" to policyId)))
        val onBack = EventOnBack(nav)
        val onEditClick = EventOnEditClick(nav)
        val onDeleted = EventOnDeleted(nav)
        PolicyDetailScreen(
            viewModel = vm,
            onBack = onBack,
            onEdit = onEditClick,
            onDeleted = onDeleted
        )
    }

    @Composable
    private fun EventOnBack(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventOnBack_1(nav) }
        return composables
    }

    @Composable
    private fun EventOnEditClick(nav: NavHostController): (String) -> Unit {
        val composables = remember(nav) { EventOnEditClick_1(nav) }
        return composables
    }

    @Composable
    private fun EventOnDeleted(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventOnDeleted_1(nav) }
        return composables
    }

    private fun EventOnBack_1(nav: NavHostController): () -> Unit {
        // The declared type drops the Boolean that popBackStack returns.
        val e: () -> Unit = { nav.popBackStack() }
        return e
    }

    private fun EventOnEditClick_1(nav: NavHostController): (String) -> Unit {
        // Pushes the form above this detail. Saving there pops back to the dashboard, so this
        // detail entry does not stay under the new one.
        val e = { id: String -> nav.navigate(Route.PolicyForm.create(id)) }
        return e
    }

    private fun EventOnDeleted_1(nav: NavHostController): () -> Unit {
        // Replaces the existing dashboard entry with a fresh one.
        val e = {
            nav.navigate(Route.Dashboard.path) {
                // With inclusive set, the old dashboard is popped too. From Dashboard, Detail(A)
                // the stack ends as a single new Dashboard entry, and no entry for the deleted
                // policy is left behind.
                popUpTo(Route.Dashboard.path) { inclusive = true }
            }
            Unit
        }
        return e
    }
}
