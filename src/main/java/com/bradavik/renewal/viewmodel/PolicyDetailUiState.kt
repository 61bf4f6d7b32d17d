package com.bradavik.renewal.viewmodel

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog

/**
 * isLoading stays true until the first policy emission.
 */
data class PolicyDetailUiState(
    val policy: Policy? = null,
    val messageTemplate: String = "",
    val isLoading: Boolean = true,
    val reminderLogs: List<ReminderLog> = emptyList(),
    val feedback: String? = null,
    val showDeleteConfirm: Boolean = false,
    val deleted: Boolean = false,
)
