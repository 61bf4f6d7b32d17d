/*
 * Keeps the login, registration and password-reset form in one immutable AuthUiState exposed as a
 * StateFlow. Setters copy a field in and clear error and message. Each action snapshots the state,
 * marks loading, calls AuthRepository in viewModelScope and maps the AuthResult back onto loading,
 * success, error, message or resetRequested.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.AuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(private val auth: AuthRepository) : ViewModel() {

    private val _state = MutableStateFlow(AuthUiState())
    /**
     * Read-only view for the UI; all writes go through _state.update, which applies each copy
     * atomically.
     */
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    /**
     * Each setter also clears error and message, so stale feedback disappears as soon as the user
     * edits a field.
     */
    fun setFullName(v: String) = _state.update { it.copy(fullName = v, error = null, message = null) }
    fun setEmail(v: String) = _state.update { it.copy(email = v, error = null, message = null) }
    fun setMobile(v: String) = _state.update { it.copy(mobile = v, error = null, message = null) }
    fun setPassword(v: String) = _state.update { it.copy(password = v, error = null, message = null) }
    fun setIdentifier(v: String) = _state.update { it.copy(identifier = v, error = null, message = null) }

    fun login() {
        // The snapshot is taken before launch, so edits made while the request is running are not
        // sent.
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, message = null) }
            // Success sets success, Ok only shows its message, and Error sets error; every branch
            // resets loading.
            when (val result = auth.login(s.identifier, s.password)) {
                is AuthResult.Success -> _state.update { it.copy(loading = false, success = true) }
                is AuthResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
                is AuthResult.Ok -> _state.update { it.copy(loading = false, message = result.message) }
            }
        }
    }

    fun register() {
        val s = _state.value
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, message = null) }
            when (val result = auth.register(s.fullName, s.email, s.mobile, s.password)) {
                is AuthResult.Success -> _state.update { it.copy(loading = false, success = true) }
                is AuthResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
                is AuthResult.Ok -> _state.update { it.copy(loading = false, message = result.message) }
            }
        }
    }

    /** Request a password reset for the current identifier. */
    fun requestPasswordReset() {
        val s = _state.value
        viewModelScope.launch {
            // resetRequested is cleared first, so a repeated request reads as false until its
            // result arrives.
            _state.update { it.copy(loading = true, error = null, message = null, resetRequested = false) }
            when (val result = auth.requestPasswordReset(s.identifier)) {
                is AuthResult.Ok -> _state.update {
                    it.copy(loading = false, resetRequested = true, message = result.message)
                }
                is AuthResult.Success -> _state.update {
                    // No message is taken from Success here, so a fixed text confirms the request.
                    it.copy(loading = false, resetRequested = true, message = "Request submitted")
                }
                is AuthResult.Error -> _state.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    /**
     * Clears feedback only; fields, loading and success stay as they are.
     */
    fun clearMessages() = _state.update { it.copy(error = null, message = null) }
}
