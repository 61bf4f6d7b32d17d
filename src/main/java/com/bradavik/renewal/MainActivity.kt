/*
 * Shows a Compose navigation graph whose start screen and later redirects depend on the login and
 * license state of one shared SessionViewModel. RenewalNav builds a single view model factory from
 * the application's three repositories and passes it, the session view model and the nav
 * controller to each destination. A LaunchedEffect watches the agent id and license flag and moves
 * the user to Login, License or Dashboard, wiping the back stack each time.
 */
package com.bradavik.renewal

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.bradavik.renewal.ui.navigation.Route
import com.bradavik.renewal.viewmodel.AppViewModelFactory
import com.bradavik.renewal.viewmodel.SessionViewModel

/** The app's only activity: hosts the navigation graph. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs the manifest's application class to be RenewalApplication, or it throws
        // ClassCastException at launch.
        setContent { MaterialTheme { RenewalNav(application as RenewalApplication) } }
    }
}

@Composable
private fun RenewalNav(app: RenewalApplication) {
    val nav = rememberNavController()
    val auth = app.authRepository
    val policies = app.policyRepository
    val licenses = app.licenseRepository
    val factory = AppViewModelFactory(auth, policies, licenses)
    // This is called outside the NavHost, so the view model belongs to the activity and every
    // destination shares the same session state.
    val sessionVm: SessionViewModel = viewModel(factory = factory)
    val agentId by sessionVm.agentId.collectAsStateWithLifecycle()
    val licenseOk by sessionVm.licenseOk.collectAsStateWithLifecycle()

    // For example, agent id "a1" with license flag null gives License; a blank or null id always
    // gives Login, whatever the flag.
    val startDestination = when {
        agentId.isNullOrBlank() -> Route.Login.path
        licenseOk == true -> Route.Dashboard.path
        else -> Route.License.path
    }

    // Runs again whenever either value changes, such as after login, logout or license activation.
    LaunchedEffect(agentId, licenseOk) {
        val isLoggedIn = !agentId.isNullOrBlank()
        val current = nav.currentDestination?.route
        if (!isLoggedIn) {
            // The three sign-in screens are left alone so a logged-out user can move between them.
            if (current != Route.Login.path && current != Route.Register.path && current != Route.ForgotPassword.path) {
                // Popping up to 0 inclusively clears the whole stack, so Back cannot return to
                // screens from before the redirect.
                nav.navigate(Route.Login.path) { popUpTo(0) { inclusive = true } }
            }
            return@LaunchedEffect
        }
        when (licenseOk) {
            false -> {
                if (current != Route.License.path) {
                    nav.navigate(Route.License.path) { popUpTo(0) { inclusive = true } }
                }
            }
            true -> {
                // Only sign-in screens, the license screen or a not-yet-set destination redirect,
                // so a licensed user already on Reports or a policy screen stays there.
                if (current == Route.Login.path || current == Route.Register.path || current == Route.ForgotPassword.path || current == Route.License.path || current == null) {
                    nav.navigate(Route.Dashboard.path) { popUpTo(0) { inclusive = true } }
                }
            }
            // While the license flag is unknown, no navigation happens.
            null -> {
                if (current != Route.Login.path && current != Route.Register.path && current != Route.ForgotPassword.path) {
                    // wait for license flag
                }
            }
        }
    }

    NavHost(navController = nav, startDestination = startDestination) {
        composable(Route.Login.path) { LoginRoute(factory, sessionVm, nav)(this, it) }
        composable(Route.ForgotPassword.path) { ForgotPasswordDestination(it, factory, nav) }
        composable(Route.Register.path) { RegisterDestination(it, factory, sessionVm, nav) }
        composable(Route.License.path) { LicenseActivationDestination(it, factory, sessionVm, nav) }
        composable(Route.Dashboard.path) { DashboardDestination(factory, nav)(this, it) }
        // The policyId segment in the route is read as a string argument.
        composable(
            Route.PolicyForm.path,
            arguments = listOf(navArgument("policyId") { type = NavType.StringType }),
        ) {
            PolicyFormDestination(auth, policies, licenses, nav)(this, it)
        }
        composable(
            Route.PolicyDetail.path,
            arguments = listOf(navArgument("policyId") { type = NavType.StringType }),
        ) {
            PolicyDetailDestination(auth, policies, licenses, nav)(this, it)
        }
        composable(Route.Reports.path) { ReportsRoute(factory, nav)(this, it) }
        composable(Route.Settings.path) { SettingsRoute(factory, nav)(this, it) }
    }
}
