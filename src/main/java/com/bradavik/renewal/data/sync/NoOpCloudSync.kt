/*
 * Implements CloudSync with no remote side: upsert, push and delete return without effect,
 * authenticate yields null, password reset throws, and sync and license calls report not ok.
 */
package com.bradavik.renewal.data.sync

import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog

class NoOpCloudSync : CloudSync {
    override suspend fun upsertAgent(agent: Agent) {}
    override suspend fun authenticate(identifier: String, password: String): Agent? = null
    /**
     * This call throws IllegalStateException instead of returning, so callers need to catch it.
     */
    override suspend fun requestPasswordReset(identifier: String): String = throw IllegalStateException("Cloud sync disabled")
    override suspend fun pushPolicies(agentId: String, policies: List<Policy>) {}
    override suspend fun deletePolicy(policyId: String, agentId: String) {}
    override suspend fun pushReminderLogs(agentId: String, logs: List<ReminderLog>) {}

    override suspend fun syncFull(
        agent: Agent,
        localPolicies: List<Policy>,
        localLogs: List<ReminderLog>,
        deletedPolicyIds: List<String>
    ): SyncResult {
        // Only ok and message are set; the other SyncResult fields take that class's defaults.
        return SyncResult(ok = false, message = "Cloud sync disabled")
    }

    override suspend fun activateLicense(agentId: String, licenseKey: String): LicenseCheckResult {
        // Since accessGranted and onTrial default to false, this result grants no access.
        return LicenseCheckResult(ok = false, licensed = false, message = "Cloud sync disabled")
    }

    override suspend fun fetchLicenseStatus(agentId: String): LicenseCheckResult {
        return LicenseCheckResult(ok = false, licensed = false, message = "Cloud sync disabled")
    }
}
