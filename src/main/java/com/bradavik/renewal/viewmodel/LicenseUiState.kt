/*
 * Holds a license screen's state: the entered key, request progress, error or message, lock-screen
 * texts, expiry label and success flag.
 */
package com.bradavik.renewal.viewmodel

data class LicenseUiState(
    val licenseKey: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val lockTitle: String = "Activate your license",
    val lockMessage: String = "A valid 1-year company license is required to use RenewGuard after your free trial.",
    val expiresLabel: String? = null,
    val success: Boolean = false,
)
