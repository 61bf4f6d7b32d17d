/*
 * Renders the policy form destination for both new and existing policies. A usable policyId
 * argument goes into the factory's argument map; otherwise the map is empty. The form view model
 * comes from viewModel. The screen gets two callbacks, one that pops back and one that moves on to
 * a policy's detail page, each cached with remember keyed on the navigation controller.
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
        // An id of "42" gives mapOf("policyId" to "42"), while "new", "  " or no argument gives an
        // empty map. The factory is only used when this entry has no PolicyFormViewModel yet, so
        // later compositions keep the first view model.
        val vm: PolicyFormViewModel = viewModel(factory = AppViewModelFactory(auth, policies, licenses, policyId?.let { mapOf("policyId" to it) }.orEmpty()))
        PolicyFormScreen(
            vm = vm,
            onBack = rememberOnBack(nav),
            onNavigateToDetail = rememberOnNavigateToDetail(nav)
        )
    }

    @Composable
    private fun rememberOnBack(nav: NavHostController): () -> Unit {
        return remember(nav) { onBackAction(nav) }
    }

    @Composable
    private fun rememberOnNavigateToDetail(nav: NavHostController): (String) -> Unit {
        return remember(nav) { onNavigateToDetailAction(nav) }
    }

    private fun onBackAction(nav: NavHostController): () -> Unit {
        // The declared return type drops the Boolean that popBackStack returns.
        return { nav.popBackStack() }
    }

    private fun onNavigateToDetailAction(nav: NavHostController): (String) -> Unit {
        return { id: String ->
            nav.navigate(Route.PolicyDetail.create(id)) {
                // Without inclusive, the dashboard stays, and the entries above it, including this
                // form, are popped before the detail page is pushed. So back from the detail page
                // lands on the dashboard, not the form. When editing, the earlier detail page
                // above the dashboard is removed too.
                popUpTo(Route.Dashboard.path)
            }
        }
    }
}
