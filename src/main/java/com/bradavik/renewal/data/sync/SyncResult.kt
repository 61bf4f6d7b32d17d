package com.bradavik.renewal.data.sync

import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog

/**
 * Outcome of a full sync: what the server holds for the agent, plus its licence and trial state.
 */
data class SyncResult(
    val ok: Boolean,
    val message: String,
    val policies: List<Policy> = emptyList(),
    val deletedPolicyIds: List<String> = emptyList(),
    val reminderLogs: List<ReminderLog> = emptyList(),
    val agentEnabled: Boolean = true,
    val licensed: Boolean = false,
    val activeLicense: CloudLicenseInfo? = null,
    val accessGranted: Boolean = false,
    val onTrial: Boolean = false,
    val trialStartedAt: Long? = null,
    val trialExpiresAt: Long? = null,
    val trialDaysLeft: Int? = null,
)
