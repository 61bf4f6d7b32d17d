/*
 * Immutable snapshot of the form's fields and request status; every field has a default, so
 * AuthUiState() is the blank starting state.
 */
package com.bradavik.renewal.viewmodel

data class AuthUiState(
    val fullName: String = "",
    val email: String = "",
    val mobile: String = "",
    val password: String = "",
    val identifier: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val message: String? = null,
    val resetRequested: Boolean = false,
)
