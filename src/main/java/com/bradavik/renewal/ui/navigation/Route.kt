/*
 * Maps each screen to its navigation path string; PolicyForm and PolicyDetail carry a {policyId}
 * placeholder in their pattern, and their create functions fill it with a concrete id.
 */
package com.bradavik.renewal.ui.navigation

/**
 * Navigation destinations; the policy routes carry the "policyId" argument.
 */
sealed class Route(val path: String) {
    data object Login : Route("login")
    data object Register : Route("register")
    data object ForgotPassword : Route("forgot_password")
    data object License : Route("license")
    data object Dashboard : Route("dashboard")
    data object Reports : Route("reports")
    data object Settings : Route("settings")

    /** "new" opens an empty form. */
    data object PolicyForm : Route("policy_form/{policyId}") {
        /**
         * create() or create(null) gives "policy_form/new"; create("p7") gives "policy_form/p7".
         */
        fun create(id: String? = null): String = "policy_form/${id ?: "new"}"
    }

    data object PolicyDetail : Route("policy_detail/{policyId}") {
        fun create(id: String): String = "policy_detail/$id"
    }
}
