/*
 * Exposes the signed-in agent id and a license gate for the UI. The gate is recomputed through
 * evaluateGate along two paths: each agent-id emission starts an online check via refreshLicense,
 * and each localLicense emission starts an offline check for the current id. Licensed and Trial
 * set it true, Locked sets it false, Checking leaves it unchanged, and a blank or null id resets
 * it to null. Both paths and markLicensed write the same state, so the latest write wins.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseGateState
import com.bradavik.renewal.data.repository.LicenseRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds the signed-in agent id + license gate.
 */
class SessionViewModel(
    private val auth: AuthRepository,
    private val licenses: LicenseRepository,
) : ViewModel() {

    /**
     * Starts as null until auth emits; the init collector below keeps this subscribed while the
     * ViewModel's scope is active.
     */
    val agentId: StateFlow<String?> = auth.currentAgentId
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _licenseOk = MutableStateFlow<Boolean?>(null) // null = no agent or not yet known
    val licenseOk = _licenseOk.asStateFlow()

    init {
        viewModelScope.launch {
            // The first value seen is the null initial, so the gate begins as null; each later
            // non-blank id starts an online check.
            agentId.collect { id ->
                if (id.isNullOrBlank()) _licenseOk.value = null
                else refreshLicense(revalidateOnline = true)
            }
        }
        // Keep the shared gate in sync with every local-license update.
        viewModelScope.launch {
            licenses.localLicense.collect {
                // Reads the shared snapshot, which may still be null before auth's first emission,
                // leaving the gate null.
                val id = agentId.value
                if (id.isNullOrBlank()) { _licenseOk.value = null; return@collect }
                // Evaluates offline only, so local-license updates alone never request online
                // revalidation.
                when (licenses.evaluateGate(id, revalidateOnline = false)) {
                    is com.bradavik.renewal.data.repository.LicenseGateState.Licensed,
                    is com.bradavik.renewal.data.repository.LicenseGateState.Trial -> _licenseOk.value = true
                    is com.bradavik.renewal.data.repository.LicenseGateState.Locked -> _licenseOk.value = false
                    // Checking leaves the current value unchanged.
                    com.bradavik.renewal.data.repository.LicenseGateState.Checking -> { /* keep current _licenseOk */ }
                }
            }
        }
    }

    /** Re-runs the license gate check, optionally revalidating online. */
    fun refreshLicense(revalidateOnline: Boolean = true) {
        // Each call launches its own coroutine, so overlapping calls write to the gate in whatever
        // order they finish.
        viewModelScope.launch {
            // Takes auth's current id directly rather than the agentId snapshot.
            val id = auth.currentAgentId.first()
            if (id.isNullOrBlank()) { _licenseOk.value = null; return@launch }
            when (licenses.evaluateGate(id, revalidateOnline)) {
                is LicenseGateState.Licensed, is LicenseGateState.Trial -> _licenseOk.value = true
                is LicenseGateState.Locked -> _licenseOk.value = false
                // Preserve current value.
                com.bradavik.renewal.data.repository.LicenseGateState.Checking -> { /* keep */ }
            }
        }
    }

    /** Marks the gate as open. */
    fun markLicensed() { _licenseOk.value = true }
}
