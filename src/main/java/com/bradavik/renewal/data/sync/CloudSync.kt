/*
 * Declares the suspend calls the app makes to a remote store: agent sign-in and password reset,
 * pushing and deleting policies and reminder logs, a full sync, and license activation and lookup.
 */
package com.bradavik.renewal.data.sync

import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog

interface CloudSync {
    suspend fun upsertAgent(agent: Agent)
    suspend fun authenticate(identifier: String, password: String): Agent?
    suspend fun requestPasswordReset(identifier: String): String
    suspend fun pushPolicies(agentId: String, policies: List<Policy>)
    suspend fun deletePolicy(policyId: String, agentId: String)
    suspend fun pushReminderLogs(agentId: String, logs: List<ReminderLog>)
    /**
     * Overrides inherit this empty default for deletedPolicyIds, so callers may leave it out.
     */
    suspend fun syncFull(
        agent: Agent,
        localPolicies: List<Policy>,
        localLogs: List<ReminderLog>,
        deletedPolicyIds: List<String> = emptyList()
    ): SyncResult

    suspend fun activateLicense(agentId: String, licenseKey: String): LicenseCheckResult
    suspend fun fetchLicenseStatus(agentId: String): LicenseCheckResult
}
