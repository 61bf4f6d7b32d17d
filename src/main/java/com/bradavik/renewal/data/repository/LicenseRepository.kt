/*
 * Decides whether an agent may use the app by combining the stored license, an optional online
 * check through CloudSync, and the trial dates kept on the agent record. evaluateGate is the entry
 * point. revalidate and activate call the cloud and write the reply into LicenseStore and the
 * agent's trial dates through applyRemote; gateFromCheck then maps that reply to a gate state.
 * applyFromSync lets a sync pass feed license data through the same path, but it does not
 * overwrite a stored license that is still valid or a running local trial. When neither a license
 * nor a trial grants access, the result is a Locked state whose title and text come from the
 * stored status and the trial history.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.dao.AgentDao
import com.bradavik.renewal.data.prefs.LicenseStore
import com.bradavik.renewal.data.prefs.LocalLicense
import com.bradavik.renewal.data.prefs.SyncSettingsStore
import com.bradavik.renewal.data.sync.CloudLicenseInfo
import com.bradavik.renewal.data.sync.CloudSync
import com.bradavik.renewal.data.sync.LicenseCheckResult
import com.bradavik.renewal.data.util.TrialPeriod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Active only when the status is exactly ACTIVE and a known expiry lies in the future; a null
 * expiry counts as inactive.
 */
private fun CloudLicenseInfo.isActive(): Boolean =
    status == "ACTIVE" && (expiresAt?.let { it > System.currentTimeMillis() } ?: false)

class LicenseRepository(
    private val licenseStore: LicenseStore,
    private val cloudSync: CloudSync,
    private val syncSettings: SyncSettingsStore,
    private val agentDao: AgentDao
) {
    // Exposes stored license changes to observers; the gate itself takes a single snapshot with
    // first().
    val localLicense: Flow<LocalLicense> = licenseStore.license

    // Checks run in this order: a locally valid license (optionally rechecked online), then the
    // online answer, then the local trial, then a lock chosen from the stored status. With
    // revalidateOnline false or sync disabled, no network call is made.
    suspend fun evaluateGate(agentId: String, revalidateOnline: Boolean = true): LicenseGateState {
        val local = licenseStore.license.first()
        if (local.isLocallyValid()) {
            if (!revalidateOnline) return LicenseGateState.Licensed
            if (!syncSettings.enabled.first()) return LicenseGateState.Licensed
            // A failed online check keeps a locally valid license usable.
            return runCatching { revalidate(agentId) }.getOrElse { LicenseGateState.Licensed }
        }

        // revalidate never returns null, so getOrNull is null only when the call threw; in that
        // case the code falls through to the local checks.
        if (revalidateOnline && syncSettings.enabled.first()) {
            runCatching { revalidate(agentId) }.getOrNull()?.let { return it }
        }

        // An unexpired trial on the agent record grants access before any lock is chosen.
        localTrialGate(agentId)?.let { return it }

        // A stored ACTIVE status reaching this point was rejected by the local validity check, so
        // it is shown as expired. Unknown statuses get the trial-ended or activate lock.
        local.status?.let { status ->
            return when (status) {
                "EXPIRED" -> LicenseGateState.Locked(
                    "License expired",
                    local.message ?: "Your 1-year license has expired. Contact admin for a renewal key.",
                    needsLicense = true
                )
                "REVOKED" -> LicenseGateState.Locked(
                    "License revoked",
                    local.message ?: "Your license was revoked. Contact admin for a new key.",
                    needsLicense = true
                )
                "ACTIVE" -> LicenseGateState.Locked(
                    "License expired",
                    "Your license expiry date has passed. Contact admin to renew.",
                    needsLicense = true
                )
                else -> trialEndedOrActivateLock(agentId, local.message)
            }
        }

        // With no stored status, the lock text depends only on the agent's trial history.
        return trialEndedOrActivateLock(agentId, local.message)
    }

    // The key is trimmed before sending. The reply is stored even when the key is refused, and it
    // is returned unmapped so the caller reads ok and message itself.
    suspend fun activate(agentId: String, licenseKey: String): LicenseCheckResult {
        val result = cloudSync.activateLicense(agentId, licenseKey.trim())
        applyRemote(result, agentId)
        return result
    }

    // Exceptions from the cloud call propagate to the caller; evaluateGate wraps each call in
    // runCatching.
    suspend fun revalidate(agentId: String): LicenseGateState {
        val result = cloudSync.fetchLicenseStatus(agentId)
        applyRemote(result, agentId)
        return gateFromCheck(result, agentId)
    }

    // Takes license fields already unpacked by sync; accessGranted defaults to licensed. Otherwise
    // it builds an ok LicenseCheckResult and stores it like an online reply.
    suspend fun applyFromSync(
        licensed: Boolean,
        info: CloudLicenseInfo?,
        message: String? = null,
        agentId: String? = null,
        accessGranted: Boolean = licensed,
        onTrial: Boolean = false,
        trialStartedAt: Long? = null,
        trialExpiresAt: Long? = null,
        trialDaysLeft: Int? = null
    ) {
        // A reply that grants nothing and carries no info only updates the stored message. Even
        // that is skipped while a local license or a local trial is still valid. The status
        // becomes UNUSED when none was stored.
        if (info == null && !licensed && !accessGranted && !onTrial) {
            val local = licenseStore.license.first()
            if (local.isLocallyValid()) return
            // The local trial guard needs an agentId; without one it is skipped.
            if (agentId != null && localTrialGate(agentId) != null) return
            licenseStore.save(
                licenseKey = local.licenseKey,
                status = local.status ?: "UNUSED",
                expiresAt = local.expiresAt,
                activatedAt = local.activatedAt,
                message = message ?: local.message
            )
            return
        }
        applyRemote(
            LicenseCheckResult(
                ok = true,
                licensed = licensed,
                message = message ?: info?.let { "License ${it.status}" } ?: "",
                license = info,
                accessGranted = accessGranted || licensed || onTrial,
                onTrial = onTrial,
                trialStartedAt = trialStartedAt,
                trialExpiresAt = trialExpiresAt,
                trialDaysLeft = trialDaysLeft
            ),
            agentId = agentId
        )
    }

    suspend fun clear() {
        licenseStore.clear()
    }

    // License info, when present, overwrites every stored field. Without info, an unlicensed reply
    // keeps the stored key and dates and replaces only the message; a licensed reply without info
    // leaves the store untouched.
    private suspend fun applyRemote(result: LicenseCheckResult, agentId: String?) {
        val info = result.license
        when {
            info != null -> licenseStore.save(
                licenseKey = info.licenseKey,
                status = info.status,
                expiresAt = info.expiresAt,
                activatedAt = info.activatedAt,
                message = result.message
            )
            !result.licensed -> {
                val local = licenseStore.license.first()
                licenseStore.save(
                    licenseKey = local.licenseKey,
                    status = local.status ?: "UNUSED",
                    expiresAt = local.expiresAt,
                    activatedAt = local.activatedAt,
                    message = result.message
                )
            }
        }
        // Trial dates are merged into the agent record only when the reply carries at least one of
        // them. A missing date keeps the agent's current value, and an unknown agent is skipped.
        if (agentId != null && (result.trialStartedAt != null || result.trialExpiresAt != null)) {
            val agent = agentDao.getById(agentId) ?: return
            val started = result.trialStartedAt ?: agent.trialStartedAt
            val expires = result.trialExpiresAt ?: agent.trialExpiresAt
            agentDao.upsert(agent.copy(trialStartedAt = started, trialExpiresAt = expires))
        }
    }

    // Licensed requires both the licensed flag and an active license record. onTrial or
    // accessGranted yields Trial only while trialExpiresAt is active. The server's days-left count
    // is preferred; otherwise it is computed from the expiry.
    private suspend fun gateFromCheck(result: LicenseCheckResult, agentId: String): LicenseGateState {
        if (result.licensed && result.license?.isActive() == true) {
            return LicenseGateState.Licensed
        }
        if (result.onTrial && TrialPeriod.isActive(result.trialExpiresAt)) {
            val expires = result.trialExpiresAt!!
            return LicenseGateState.Trial(
                daysLeft = result.trialDaysLeft ?: TrialPeriod.daysLeft(expires),
                trialExpiresAt = expires
            )
        }
        if (result.accessGranted && TrialPeriod.isActive(result.trialExpiresAt)) {
            val expires = result.trialExpiresAt!!
            return LicenseGateState.Trial(
                daysLeft = result.trialDaysLeft ?: TrialPeriod.daysLeft(expires),
                trialExpiresAt = expires
            )
        }
        // When the server grants nothing, a trial still running on the local agent record is used.
        localTrialGate(agentId)?.let { return it }
        return LicenseGateState.Locked(
            title = lockTitle(result.license?.status, result.trialExpiresAt),
            message = result.message.ifBlank {
                "Your free trial has ended. Enter a license key to continue."
            },
            needsLicense = true
        )
    }

    // Returns null when the agent is unknown or its trial is inactive, so callers fall through to
    // the next rule.
    private suspend fun localTrialGate(agentId: String): LicenseGateState? {
        val agent = agentDao.getById(agentId) ?: return null
        return if (TrialPeriod.isActive(agent.trialExpiresAt)) {
            LicenseGateState.Trial(
                daysLeft = TrialPeriod.daysLeft(agent.trialExpiresAt),
                trialExpiresAt = agent.trialExpiresAt
            )
        } else {
            null
        }
    }

    private suspend fun trialEndedOrActivateLock(agentId: String, localMessage: String?): LicenseGateState {
        val agent = agentDao.getById(agentId)
        // The trial-ended title needs a recorded expiry above zero that has already passed. An
        // unknown agent, or an agent with no trial, gets the activate prompt instead. A stored
        // message overrides either default text.
        return if (agent != null && agent.trialExpiresAt > 0L && !TrialPeriod.isActive(agent.trialExpiresAt)) {
            LicenseGateState.Locked(
                "Free trial ended",
                localMessage
                    ?: "Your 3-month free trial has ended. Enter a company license key to continue using RenewGuard.",
                needsLicense = true
            )
        } else {
            LicenseGateState.Locked(
                "Activate your license",
                localMessage
                    ?: "Enter the 1-year license key issued by RenewGuard admin to use the app.",
                needsLicense = true
            )
        }
    }

    // An explicit license status wins over trial history; for example, status EXPIRED with a past
    // trial gives "License expired".
    private fun lockTitle(status: String?, trialExpiresAt: Long?): String = when {
        status == "EXPIRED" -> "License expired"
        status == "REVOKED" -> "License revoked"
        trialExpiresAt != null && !TrialPeriod.isActive(trialExpiresAt) -> "Free trial ended"
        else -> "License required"
    }
}
