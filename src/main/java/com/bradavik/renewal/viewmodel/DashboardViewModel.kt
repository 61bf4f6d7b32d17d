/*
 * Drives a dashboard screen. Each refresh checks for a logged-in agent, evaluates the license
 * gate, can sync with the server, then loads policy groups filtered by the current query into one
 * state flow. A missing login, a locked gate, a disabled account, or a sync with no access ends
 * the run early. In each of those cases loading is turned off, a message is set, and groups are
 * not loaded. Every call launches its own coroutine, so refreshes can overlap.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseGateState
import com.bradavik.renewal.data.repository.LicenseRepository
import com.bradavik.renewal.data.repository.PolicyRepository
import com.bradavik.renewal.data.util.TrialPeriod
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
    private val licenses: LicenseRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(DashboardUiState())
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()

    init {
        // Only the first load syncs with the server; later query changes refresh without a sync.
        refresh(sync = true)
    }

    fun setQuery(q: String) {
        _state.update { it.copy(query = q) }
        refresh(sync = false)
    }

    /**
     * Returns at once; results arrive only through the state flow once the launched coroutine
     * finishes.
     */
    fun refresh(sync: Boolean = false) {
        viewModelScope.launch {
            // Clears the previous message so an old error does not stay visible after a run that
            // succeeds.
            _state.update { it.copy(loading = true, message = null) }
            val agent = auth.currentAgent()
            if (agent == null) {
                _state.update { it.copy(loading = false, message = "Not logged in") }
                return@launch
            }

            // Locked stops the run before any sync. Trial and Licensed only set the label and
            // continue. Checking leaves the state unchanged.
            when (val gate = licenses.evaluateGate(agent.id, sync)) {
                is LicenseGateState.Locked -> {
                    _state.update {
                        it.copy(
                            agent = agent,
                            loading = false,
                            message = gate.message,
                            trialLabel = null,
                        )
                    }
                    return@launch
                }
                is LicenseGateState.Trial -> {
                    // For example, daysLeft 5 gives the label "Trial: 5 days left".
                    _state.update { it.copy(trialLabel = "Trial: ${gate.daysLeft} days left") }
                }
                is LicenseGateState.Licensed -> _state.update { it.copy(trialLabel = null) }
                LicenseGateState.Checking -> Unit
            }

            var syncMessage: String? = null
            if (sync) {
                val result = policies.syncNow(agent)

                if (result.agentEnabled) {
                    // The local fallback runs only when the sync succeeded but reports no access,
                    // no license and no trial; a failed sync skips it.
                    if (result.ok && !result.accessGranted && !result.licensed && !result.onTrial) {
                        // Server grants no access; fall back to the locally stored license or trial.
                        val local = licenses.localLicense.first()
                        // Reads the agent again; if none is found, it counts as having no active
                        // trial.
                        val localTrialActive = auth.currentAgent()
                            ?.let { TrialPeriod.isActive(it.trialExpiresAt) } == true
                        if (!local.isLocallyValid() && !localTrialActive) {
                            _state.update {
                                it.copy(
                                    agent = agent,
                                    loading = false,
                                    message = "License required — your free trial has ended",
                                    trialLabel = null,
                                )
                            }
                            return@launch
                        }
                    }
                } else {
                    // Records the disabled flag for this agent, then stops without loading groups.
                    auth.applyRemoteEnabled(agent.id, false)
                    _state.update {
                        it.copy(
                            loading = false,
                            message = "Account disabled by admin",
                            trialLabel = null,
                        )
                    }
                    return@launch
                }

                // Server labels apply only after a successful sync; otherwise the label set by the
                // gate above stays.
                if (result.ok && result.onTrial && result.trialDaysLeft != null) {
                    _state.update { it.copy(trialLabel = "Trial: ${result.trialDaysLeft} days left") }
                } else if (result.ok && result.licensed) {
                    _state.update { it.copy(trialLabel = null) }
                }

                // A failed sync sets syncMessage to null, which clears any earlier sync message in
                // the final update.
                syncMessage = if (result.ok) result.message else null
            }

            // Reads the query at this point, so a query set while this coroutine ran is the one
            // used. A query set after this point has its own refresh, so these groups do not
            // replace its results.
            val query = _state.value.query
            val groups = policies.dashboard(agent.id, query)
            // Agent and loading are set even when the groups are dropped, so every run that
            // reaches here ends the spinner.
            _state.update {
                it.copy(
                    agent = agent,
                    groups = if (it.query == query) groups else it.groups,
                    loading = false,
                    syncMessage = syncMessage,
                )
            }
        }
    }
}
