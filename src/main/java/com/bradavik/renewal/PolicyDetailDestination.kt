/*
 * Renders the policy detail destination. The policyId argument is read from the back stack entry
 * and put into the argument map of a new AppViewModelFactory, which viewModel uses to build a
 * PolicyDetailViewModel. The screen gets three callbacks: back, edit and after deletion. Each is
 * built by a plain function and cached with remember keyed on the controller.
 */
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
        // A missing argument bundle or key gives an empty string, not null, so the factory always
        // gets a policyId entry. For example, no argument yields mapOf("policyId" to "").
        val policyId = entry.arguments?.getString("policyId").orEmpty()
        // A new factory object is made on every composition. viewModel only uses it when this back
        // stack entry has no PolicyDetailViewModel yet, so the view model keeps the id seen at
        // first composition.
        val vm: PolicyDetailViewModel = viewModel(factory = AppViewModelFactory(auth, policies, licenses, mapOf("policyId" to policyId)))
        PolicyDetailScreen(
            viewModel = vm,
            onBack = rememberOnBack(nav),
            onEdit = rememberOnEditClick(nav),
            onDeleted = rememberOnDeleted(nav)
        )
    }

    @Composable
    private fun rememberOnBack(nav: NavHostController): () -> Unit {
        return remember(nav) { onBackAction(nav) }
    }

    @Composable
    private fun rememberOnEditClick(nav: NavHostController): (String) -> Unit {
        return remember(nav) { onEditClickAction(nav) }
    }

    @Composable
    private fun rememberOnDeleted(nav: NavHostController): () -> Unit {
        return remember(nav) { onDeletedAction(nav) }
    }

    private fun onBackAction(nav: NavHostController): () -> Unit {
        // The declared return type drops the Boolean that popBackStack returns.
        return { nav.popBackStack() }
    }

    private fun onEditClickAction(nav: NavHostController): (String) -> Unit {
        // Editing pushes the form above this detail page, so leaving the form with back returns
        // here.
        return { id: String -> nav.navigate(Route.PolicyForm.create(id)) }
    }

    private fun onDeletedAction(nav: NavHostController): () -> Unit {
        // Replaces the existing dashboard entry with a fresh one.
        return {
            // With inclusive set, the old dashboard and every entry above it, this detail page
            // included, are popped before the new dashboard is pushed. So back from the dashboard
            // cannot return to the deleted policy.
            nav.navigate(Route.Dashboard.path) {
                popUpTo(Route.Dashboard.path) { inclusive = true }
            }
        }
    }
}
