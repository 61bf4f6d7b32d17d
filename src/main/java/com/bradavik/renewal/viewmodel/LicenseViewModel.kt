/*
 * Runs a license screen. On creation it finds the current agent, asks the license repository to
 * evaluate the gate, and fills one LicenseUiState with either lock text or success, then adds the
 * stored key and a formatted expiry date. Key input comes in through setLicenseKey. activate and
 * recheck read that state back, call the repository in viewModelScope, and write loading, success,
 * message or error. With no logged-in agent, init and recheck do nothing, while activate reports
 * an error.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseGateState
import com.bradavik.renewal.data.repository.LicenseRepository
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LicenseViewModel(
    private val auth: AuthRepository,
    private val licenses: LicenseRepository
) : ViewModel() {

    /**
     * Every write goes through update on this flow, so each change copies the previous state and
     * keeps the fields it does not touch.
     */
    private val _state = MutableStateFlow(LicenseUiState())
    val state: StateFlow<LicenseUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val agent = auth.currentAgent() ?: return@launch
            val gate = licenses.evaluateGate(agent.id, true)
            when (gate) {
                is LicenseGateState.Locked -> {
                    _state.update { it.copy(lockTitle = gate.title, lockMessage = gate.message) }
                }
                is LicenseGateState.Licensed, is LicenseGateState.Trial -> {
                    _state.update { it.copy(success = true) }
                }
                else -> {}
            }
            // This runs whatever the gate result was. A null expiresAt leaves expiresLabel null,
            // and otherwise the value is treated as epoch milliseconds.
            val local = licenses.localLicense.first()
            _state.update { it.copy(licenseKey = local.licenseKey.orEmpty(), expiresLabel = local.expiresAt?.let { e -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(e)) }) }
        }
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the device language. Clearing error and message
     * removes stale feedback as the user types.
     */
    fun setLicenseKey(v: String) { _state.update { it.copy(licenseKey = v.uppercase(Locale.ROOT), error = null, message = null) } }

    fun activate() {
        viewModelScope.launch {
            val agent = auth.currentAgent() ?: run { _state.update { it.copy(error = "Not logged in") }; return@launch }
            // The key comes from the current state, so activation uses whatever setLicenseKey last
            // stored, trimmed.
            val key = state.value.licenseKey.trim()
            if (key.isBlank()) { _state.update { it.copy(error = "Enter a license key") }; return@launch }
            _state.update { it.copy(loading = true, error = null, message = null) }
            val result = licenses.activate(agent.id, key)
            if (result.licensed) {
                _state.update { it.copy(loading = false, success = true, message = result.message,
                    expiresLabel = result.license?.expiresAt?.let { e -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(e)) }) }
            } else {
                // A blank repository message falls back to a fixed text.
                _state.update { it.copy(loading = false, error = result.message.ifBlank { "Activation failed" }) }
            }
        }
    }

    fun recheck() {
        viewModelScope.launch {
            val agent = auth.currentAgent() ?: return@launch
            _state.update { it.copy(loading = true, error = null, message = null) }
            // Locked writes the same gate message into both error and lockMessage. Any other gate
            // state only clears loading.
            when (val gate = licenses.revalidate(agent.id)) {
                is LicenseGateState.Licensed ->
                    _state.update { it.copy(loading = false, success = true, message = "License is active") }
                is LicenseGateState.Trial ->
                    _state.update { it.copy(loading = false, success = true, message = "Free trial active — ${gate.daysLeft} days left") }
                is LicenseGateState.Locked ->
                    _state.update { it.copy(loading = false, error = gate.message, lockTitle = gate.title, lockMessage = gate.message) }
                else -> _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * onDone is called only after logout returns, inside viewModelScope.
     */
    fun logout(onDone: () -> Unit) { viewModelScope.launch { auth.logout(); onDone() } }
}
