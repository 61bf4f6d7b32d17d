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
import com.bradavik.renewal.ui.screens.PolicyFormScreen
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.PolicyFormViewModel

/**
 * Content of the policy form destination, used both for creating and for editing a policy.
 */
internal class PolicyFormDestination(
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
        PolicyForm(entry)
    }

    @Composable
    @NonRestartableComposable
    private fun PolicyForm(entry: NavBackStackEntry) {
        // A missing, blank or "new" id opens an empty form.
        val policyId =
            entry.arguments
                ?.getString("policyId")
                ?.takeIf { id -> id != "new" && id.isNotBlank() }
        // A new factory is built on each composition but is used only when this entry has no view
        // model yet, so the id is read once and may be null.
        val vm: PolicyFormViewModel = viewModel(factory = AppViewModelFactory(auth, policies, licenses, policyId?.let { mapOf("policyId" to it) }.orEmpty()))
        val onBack = EventOnBack(nav)
        val onNavigateToDetail = EventOnNavigateToDetail(nav)
        PolicyFormScreen(
            vm = vm,
            onBack = onBack,
            onNavigateToDetail = onNavigateToDetail
        )
    }

    @Composable
    private fun EventOnBack(nav: NavHostController): () -> Unit {
        val composables = remember(nav) { EventOnBack_1(nav) }
        return composables
    }

    @Composable
    private fun EventOnNavigateToDetail(nav: NavHostController): (String) -> Unit {
        val composables = remember(nav) { EventOnNavigateToDetail_1(nav) }
        return composables
    }

    private fun EventOnBack_1(nav: NavHostController): () -> Unit {
        // The declared type drops the Boolean that popBackStack returns.
        val e: () -> Unit = { nav.popBackStack() }
        return e
    }

    private fun EventOnNavigateToDetail_1(nav: NavHostController): (String) -> Unit {
        val e = {
            id: String ->
            nav.navigate(Route.PolicyDetail.create(id)) {
                // Pops everything above the dashboard, this form included, before pushing the
                // detail. From Dashboard, Detail(A), Form(A) the stack becomes Dashboard,
                // Detail(A), so Back skips the form.
                popUpTo(Route.Dashboard.path)
            }
            Unit
        }
        return e
    }
}
