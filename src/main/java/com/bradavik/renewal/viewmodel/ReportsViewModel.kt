/*
 * Loads the current agent's weekly and monthly retention reports once on creation and publishes
 * them in one state assignment, so loading turns false only when both results are set.
 */
package com.bradavik.renewal.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.PolicyRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReportsViewModel(
    private val auth: AuthRepository,
    private val policies: PolicyRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ReportsUiState())
    val state: StateFlow<ReportsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // With no logged-in agent the coroutine stops here and loading stays true.
            val agent = auth.currentAgent() ?: return@launch
            _state.value = ReportsUiState(
                weekly = policies.weeklyReport(agent.id),
                monthly = policies.monthlyReport(agent.id),
                loading = false,
            )
        }
    }
}
