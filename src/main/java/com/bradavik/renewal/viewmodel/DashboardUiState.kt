/*
 * Holds the dashboard screen's state as one immutable value; loading defaults to true, so a fresh
 * state reads as still loading.
 */
package com.bradavik.renewal.viewmodel

import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.DashboardGroups

data class DashboardUiState(
    val agent: Agent? = null,
    val query: String = "",
    val groups: DashboardGroups = DashboardGroups(),
    val loading: Boolean = true,
    val message: String? = null,
    val syncMessage: String? = null,
    val trialLabel: String? = null
)
