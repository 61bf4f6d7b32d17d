/*
 * Acts as the single data access point over the policy and reminder-log DAOs, the reminder and
 * sync settings stores, and the cloud sync client. Reads pass every policy through
 * PolicyDates.withRefreshedStatus, so callers see a status based on today's date rather than the
 * stored one. Writes always go to the local DAO first; only then, if sync is enabled, they are
 * pushed to the server inside runCatching, so a failed push never changes the returned result. A
 * full sync applies server deletions, merges newer remote policies, and forwards licence data to
 * the optional LicenseRepository. Documents are exported by copying from a content URI, a local
 * file or a download from the sync server, and retention reports are computed from the local
 * policy list.
 */
package com.bradavik.renewal.data.repository

import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import com.bradavik.renewal.data.dao.PolicyDao
import com.bradavik.renewal.data.dao.ReminderLogDao
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.DashboardGroups
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderChannel
import com.bradavik.renewal.data.model.ReminderLog
import com.bradavik.renewal.data.model.ReminderSchedule
import com.bradavik.renewal.data.model.RetentionReport
import com.bradavik.renewal.data.prefs.ReminderSettingsStore
import com.bradavik.renewal.data.prefs.SyncSettingsStore
import com.bradavik.renewal.data.sync.CloudSync
import com.bradavik.renewal.data.sync.SyncResult
import com.bradavik.renewal.data.util.PolicyDates
import com.bradavik.renewal.data.util.Validators
import java.io.File
import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * licenseRepository is optional; when it is null, syncNow still merges data but skips the licence
 * update.
 */
class PolicyRepository(
    private val appContext: Context,
    private val policyDao: PolicyDao,
    private val reminderLogDao: ReminderLogDao,
    private val reminderSettings: ReminderSettingsStore,
    private val syncSettings: SyncSettingsStore,
    private val cloudSync: CloudSync,
    private val licenseRepository: LicenseRepository? = null
) {

    /**
     * Used only by copyDocument to download documents that are not stored on this device.
     */
    private val documentHttp = OkHttpClient()

    /**
     * These three flows pass the settings stores straight through, so collectors see changes as
     * soon as the stores save them.
     */
    val reminderSchedule: Flow<ReminderSchedule> = reminderSettings.schedule
    val syncBaseUrl: Flow<String> = syncSettings.baseUrl
    val syncEnabled: Flow<Boolean> = syncSettings.enabled

    /**
     * Status is recomputed on each emission but never written back here; stored rows are brought
     * up to date only by dashboard.
     */
    fun observePolicies(agentId: String): Flow<List<Policy>> =
        policyDao.observeByAgent(agentId).map { list ->
            list.map { PolicyDates.withRefreshedStatus(it) }
        }

    fun observePolicy(id: String): Flow<Policy?> =
        policyDao.observeById(id).map { policy ->
            policy?.let { PolicyDates.withRefreshedStatus(it) }
        }

    fun observeReminders(policyId: String): Flow<List<ReminderLog>> =
        reminderLogDao.observeByPolicy(policyId)

    fun observeRecentReminders(agentId: String): Flow<List<ReminderLog>> =
        reminderLogDao.observeByAgent(agentId)

    suspend fun getPolicy(id: String): Policy? =
        policyDao.getById(id)?.let { PolicyDates.withRefreshedStatus(it) }

    /**
     * Runs on Dispatchers.IO because copyDocument may do blocking file and network I/O. Any
     * exception, including the error() calls below, becomes Result.failure instead of being
     * thrown.
     */
    suspend fun exportDocument(
        storedPath: String,
        destination: Uri,
        agentId: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // openOutputStream can return null for a URI it cannot open, which is turned into a
            // failure with a user-facing message. use closes the stream even when the copy fails.
            val output = appContext.contentResolver.openOutputStream(destination)
                ?: error("Could not open the selected download location")
            output.use { sink -> copyDocument(storedPath, sink, agentId) }
        }
    }

    /**
     * Branch order matters: content URIs come first, then file URIs, then plain paths that exist
     * as regular files; anything else is treated as a remote reference on the sync server.
     */
    private suspend fun copyDocument(
        storedPath: String,
        sink: OutputStream,
        agentId: String
    ) {
        when {
            storedPath.startsWith(ContentScheme) -> {
                val source = appContext.contentResolver.openInputStream(Uri.parse(storedPath))
                    ?: error("Document is no longer available on this device")
                source.use { it.copyTo(sink) }
            }
            storedPath.startsWith("file:") -> {
                val path = Uri.parse(storedPath).path ?: error("Invalid document path")
                File(path).inputStream().use { it.copyTo(sink) }
            }
            // A plain path is used only if it is a regular file right now; a missing file falls
            // through to the server download.
            File(storedPath).isFile -> {
                File(storedPath).inputStream().use { it.copyTo(sink) }
            }
            else -> {
                // Not on this device: download it from the sync server.
                val baseUrl = syncSettings.baseUrl.first().trimEnd('/')
                val url = when {
                    storedPath.startsWith("http://") || storedPath.startsWith("https://") -> storedPath
                    storedPath.startsWith("/api/app/files/") -> baseUrl + storedPath
                    else -> baseUrl + "/api/app/files/" + storedPath.trimStart('/')
                }
                val request = Request.Builder()
                    .url(url)
                    .header("X-Agent-Id", agentId)
                    .build()
                // execute() blocks, which is acceptable only because the sole caller runs on
                // Dispatchers.IO. use closes the response on every path, and a non-2xx code throws
                // with that code in the message.
                documentHttp.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        error("Document download failed (${response.code})")
                    }
                    val body = response.body?.byteStream()
                        ?: error("Document download was empty")
                    body.use { it.copyTo(sink) }
                }
            }
        }
    }

    /**
     * The query filter runs before statuses are written back, so only policies matching the query
     * get their stored status updated.
     */
    suspend fun dashboard(agentId: String, query: String = ""): DashboardGroups {
        val policies = policyDao.listByAgent(agentId).map { policy ->
            PolicyDates.withRefreshedStatus(policy)
        }.filter { PolicyDates.matchesQuery(it, query) }
        // Drafts and RENEWED policies are skipped, so their stored status is never overwritten by
        // the computed one.
        persistRefreshedStatuses(policies.filter { !it.isDraft && it.status != "RENEWED" })
        return PolicyDates.groupForDashboard(policies)
    }

    /**
     * Returns a failure carrying the first validation message and stores nothing. Otherwise it
     * saves locally and reports success even if the later push fails.
     */
    suspend fun savePolicy(policy: Policy, asDraft: Boolean): Result<Policy> {
        val validationError = if (asDraft) validateDraft(policy) else validateFull(policy)
        if (validationError != null) {
            return Result.failure(IllegalArgumentException(validationError))
        }

        val now = System.currentTimeMillis()
        // A blank issue date defaults to PolicyDates.defaultIssueDate(), and a blank expiry is
        // then derived from that issue date.
        val issue = if (policy.issueDate.isBlank()) PolicyDates.defaultIssueDate() else policy.issueDate
        val expiry = if (policy.expiryDate.isBlank()) {
            PolicyDates.expiryFromIssue(issue)
        } else {
            policy.expiryDate
        }

        val status = if (asDraft) {
            "DRAFT"
        } else {
            // An unparseable expiry falls back to one year from today, but only to compute the
            // status; the stored expiry string is left as entered.
            val expiryDate = PolicyDates.parse(expiry) ?: LocalDate.now().plusYears(1)
            // The renewed flag is taken from the incoming status, so a policy already marked
            // RENEWED keeps that in the status computation.
            PolicyDates.computeStatus(expiryDate, false, policy.status == "RENEWED").name
        }

        // Contact fields are trimmed, and NIC and vehicle numbers are also uppercased so the same
        // value always matches. createdAt of 0 marks a new policy and gets the current time;
        // updatedAt is refreshed on every save.
        val saved = policy.copy(
            isDraft = asDraft,
            customerEmail = policy.customerEmail.trim(),
            customerMobile = policy.customerMobile.trim(),
            customerNic = policy.customerNic.trim().uppercase(),
            vehicleNumber = policy.vehicleNumber.trim().uppercase(),
            beneficiaryNic = policy.beneficiaryNic.trim().uppercase(),
            issueDate = issue,
            expiryDate = expiry,
            status = status,
            createdAt = if (policy.createdAt == 0L) now else policy.createdAt,
            updatedAt = now
        )

        policyDao.insert(saved)
        if (syncSettings.enabled.first()) {
            runCatching { cloudSync.pushPolicies(saved.agentId, listOf(saved)) }
        }
        return Result.success(saved)
    }

    /**
     * Returns null when the policy is missing or belongs to another agent. Otherwise it restarts
     * the term today with an expiry one calendar year later.
     */
    suspend fun markRenewed(policyId: String, agentId: String): Policy? {
        val policy = policyDao.getById(policyId) ?: return null
        if (policy.agentId != agentId) return null

        val now = System.currentTimeMillis()
        val newIssue = LocalDate.now()
        val renewed = policy.copy(
            isDraft = false,
            issueDate = PolicyDates.format(newIssue),
            expiryDate = PolicyDates.format(newIssue.plusYears(1)),
            status = "RENEWED",
            updatedAt = now,
            renewedAt = now
        )
        // Only this copy is stored. Its status is ACTIVE, not RENEWED, and the renewal is recorded
        // only through renewedAt, which buildReport counts.
        val persisted = renewed.copy(status = "ACTIVE")
        policyDao.update(persisted)

        if (syncSettings.enabled.first()) {
            runCatching { cloudSync.pushPolicies(agentId, listOf(persisted)) }
        }
        return persisted
    }

    /**
     * Returns false without side effects for an unknown policy or one owned by another agent.
     * Local cleanup runs before the row is deleted, and the remote delete is best effort.
     */
    suspend fun deletePolicy(policyId: String, agentId: String): Boolean {
        val policy = policyDao.getById(policyId) ?: return false
        if (policy.agentId != agentId) return false

        deleteLocalDocument(policy.nicFrontPath)
        deleteLocalDocument(policy.nicRearPath)
        deleteLocalDocument(policy.vrcPath)
        reminderLogDao.deleteByPolicy(policyId)
        // Uses policyId.hashCode() as the notification id.
        cancelNotificationsForPolicy(policyId)
        policyDao.delete(policyId, agentId)

        if (syncSettings.enabled.first()) {
            runCatching { cloudSync.deletePolicy(policyId, agentId) }
        }
        return true
    }

    /**
     * The server call happens only when sync is enabled. When it is disabled, a failed SyncResult
     * is returned without touching anything.
     */
    suspend fun syncNow(agent: Agent): SyncResult {
        if (!syncSettings.enabled.first()) {
            return SyncResult(false, "Cloud sync is disabled in Settings")
        }
        val local = policyDao.listByAgent(agent.id)
        val logs = reminderLogDao.listByAgent(agent.id)
        val result = cloudSync.syncFull(agent, local, logs)
        // A failed sync returns before any local change, so the local data stays exactly as it
        // was.
        if (!result.ok) return result

        // Server deletions are applied only to policies this agent owns, with the same cleanup
        // steps as deletePolicy except for the remote delete.
        result.deletedPolicyIds.forEach { id ->
            val existing = policyDao.getById(id) ?: return@forEach
            if (existing.agentId != agent.id) return@forEach
            deleteLocalDocument(existing.nicFrontPath)
            deleteLocalDocument(existing.nicRearPath)
            deleteLocalDocument(existing.vrcPath)
            reminderLogDao.deleteByPolicy(id)
            cancelNotificationsForPolicy(id)
            policyDao.delete(id, agent.id)
        }

        result.policies.forEach { remote ->
            if (remote.agentId != agent.id) return@forEach
            val existing = policyDao.getById(remote.id)
            // The newer record wins, and ties go to the remote one. For example, local updatedAt
            // 1000 with remote 1000 stores the remote record, while remote 999 keeps the local
            // one.
            if (existing == null || remote.updatedAt >= existing.updatedAt) {
                val merged = if (existing == null) {
                    remote
                } else {
                    // Null document paths from the server fall back to the local ones, so
                    // attachments held only on this device are not lost by the merge.
                    remote.copy(
                        nicFrontPath = remote.nicFrontPath ?: existing.nicFrontPath,
                        nicRearPath = remote.nicRearPath ?: existing.nicRearPath,
                        vrcPath = remote.vrcPath ?: existing.vrcPath
                    )
                }
                policyDao.insert(merged)
            }
        }

        // Reminder logs for other agents are ignored.
        result.reminderLogs.forEach { log ->
            if (log.agentId == agent.id) {
                reminderLogDao.insert(log)
            }
        }

        // Every licence and trial field from the sync result is handed over as is; nothing is
        // checked here.
        licenseRepository?.applyFromSync(
            licensed = result.licensed,
            info = result.activeLicense,
            message = result.message,
            agentId = agent.id,
            accessGranted = result.accessGranted,
            onTrial = result.onTrial,
            trialStartedAt = result.trialStartedAt,
            trialExpiresAt = result.trialExpiresAt,
            trialDaysLeft = result.trialDaysLeft
        )

        return result
    }

    /**
     * The default daysBeforeExpiry is evaluated at call time from the policy's expiry date and is
     * null when that date cannot be parsed.
     */
    suspend fun logReminder(
        policy: Policy,
        channel: ReminderChannel,
        message: String?,
        daysBeforeExpiry: Int? = PolicyDates.daysUntilExpiry(policy.expiryDate)?.toInt()
    ): ReminderLog {
        val log = ReminderLog(
            id = UUID.randomUUID().toString(),
            policyId = policy.id,
            agentId = policy.agentId,
            channel = channel.name,
            message = message.orEmpty(),
            daysBeforeExpiry = daysBeforeExpiry
        )
        reminderLogDao.insert(log)
        if (syncSettings.enabled.first()) {
            runCatching { cloudSync.pushReminderLogs(policy.agentId, listOf(log)) }
        }
        return log
    }

    suspend fun saveReminderSchedule(schedule: ReminderSchedule) {
        reminderSettings.save(schedule)
    }

    suspend fun saveSyncSettings(baseUrl: String, enabled: Boolean) {
        syncSettings.save(baseUrl, enabled)
    }

    /**
     * Both bounds are inclusive, so "Next 7 days" covers today plus 7 more days, which is 8
     * calendar dates.
     */
    suspend fun weeklyReport(agentId: String): RetentionReport {
        val today = LocalDate.now()
        return buildReport(agentId, "Next 7 days", today, today.plusDays(7))
    }

    suspend fun monthlyReport(agentId: String): RetentionReport {
        val today = LocalDate.now()
        return buildReport(agentId, "Next 30 days", today, today.plusDays(30))
    }

    private suspend fun buildReport(
        agentId: String,
        label: String,
        from: LocalDate,
        to: LocalDate
    ): RetentionReport {
        val policies = policyDao.listByAgent(agentId).map { PolicyDates.withRefreshedStatus(it) }
        val tracked = policies.filterNot { it.isDraft }

        // Policies with an unparseable expiry or RENEWED status are left out of upcoming.
        val upcoming = tracked.filter { policy ->
            val expiry = PolicyDates.parse(policy.expiryDate) ?: return@filter false
            !expiry.isBefore(from) && !expiry.isAfter(to) && policy.status != "RENEWED"
        }

        // Renewals are counted from the first day of the month containing from, not from the
        // report window. A weekly report run on the 20th counts renewals since the 1st, and the
        // count has no upper bound.
        val monthStart = from.withDayOfMonth(1)
        val renewedCount = tracked.count { policy ->
            val renewedAt = policy.renewedAt ?: return@count false
            val renewedDate = Instant.ofEpochMilli(renewedAt)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            !renewedDate.isBefore(monthStart)
        }

        return RetentionReport(
            periodLabel = label,
            upcomingRenewals = upcoming.size,
            renewedCount = renewedCount,
            lapsedCount = tracked.count { it.status == "EXPIRED" },
            activeCount = tracked.count {
                // EXPIRING_SOON counts as active; EXPIRED counts as lapsed.
                it.status == "ACTIVE" || it.status == "EXPIRING_SOON"
            },
            policies = upcoming.sortedBy { PolicyDates.parse(it.expiryDate) }
        )
    }

    /**
     * Returns nothing when the schedule is disabled. Otherwise a policy is included only when its
     * days until expiry exactly equal one of the schedule's daysBefore values: with daysBefore {7,
     * 30}, a policy 7 days out is returned paired with 7, while one 8 days out is not.
     */
    suspend fun policiesDueForAgentAlert(
        agentId: String,
        schedule: ReminderSchedule
    ): List<Pair<Policy, Int>> {
        if (!schedule.enabled) return emptyList()
        val today = LocalDate.now()
        return policyDao.listActiveTracking(agentId).mapNotNull { raw ->
            val policy = PolicyDates.withRefreshedStatus(raw)
            val days = PolicyDates.daysUntilExpiry(policy.expiryDate, today)?.toInt()
                ?: return@mapNotNull null
            if (days in schedule.daysBefore) policy to days else null
        }
    }

    /**
     * Costs one lookup per policy and writes only when the stored status differs from the computed
     * one.
     */
    private suspend fun persistRefreshedStatuses(policies: List<Policy>) {
        policies.forEach { computed ->
            val stored = policyDao.getById(computed.id) ?: return@forEach
            if (stored.status != computed.status) {
                policyDao.update(computed)
            }
        }
    }

    /**
     * A draft needs at least one of name, vehicle number or NIC; every other field may be blank.
     */
    private fun validateDraft(policy: Policy): String? =
        if (policy.customerName.isBlank() && policy.vehicleNumber.isBlank() && policy.customerNic.isBlank()) {
            "Enter at least a name, NIC, or vehicle number to save a draft"
        } else null

    /**
     * Checks run in order, and the first failing rule decides the message returned.
     */
    private fun validateFull(policy: Policy): String? {
        return when {
            policy.title.isBlank() -> "Select a title"
            policy.customerName.isBlank() -> "Customer name is required"
            !Validators.isEmail(policy.customerEmail) -> "Valid customer email is required"
            !Validators.isMobile(policy.customerMobile) -> "Valid customer mobile is required"
            !Validators.isNic(policy.customerNic) -> "Valid NIC is required (9 digits + V/X or 12 digits)"
            policy.addressLine1.isBlank() || policy.addressLine2.isBlank() || policy.addressLine3.isBlank() ->
                "All address lines are required"
            policy.vehicleType.isBlank() -> "Select vehicle type"
            !Validators.isVehicleNumber(policy.vehicleNumber) -> "Valid vehicle number required (e.g. CAA-1234 or WP CAB-5678)"
            policy.beneficiaryName.isBlank() -> "Beneficiary name is required"
            !Validators.isNic(policy.beneficiaryNic) -> "Valid beneficiary NIC is required"
            policy.beneficiaryRelationship.isBlank() -> "Select beneficiary relationship"
            // A blank issue date passes because savePolicy fills in a default, but a non-blank
            // date that cannot be parsed is rejected. The expiry date is not checked here.
            PolicyDates.parse(policy.issueDate).let { it == null && policy.issueDate.isNotBlank() } ->
                "Invalid issue date"
            else -> null
        }
    }

    /**
     * Any exception from the notification manager is swallowed.
     */
    private fun cancelNotificationsForPolicy(policyId: String) {
        try {
            val manager = NotificationManagerCompat.from(appContext)
            manager.cancel(policyId.hashCode())
        } catch (e: Exception) {
            // Best effort: a missing notification is not an error.
        }
    }

    /**
     * Null or blank paths are ignored, and every failure is swallowed, so a deletion never stops
     * the callers' cleanup sequence.
     */
    private fun deleteLocalDocument(path: String?) {
        if (path.isNullOrBlank()) return
        try {
            when {
                path.startsWith("content://") -> {
                    runCatching { appContext.contentResolver.delete(Uri.parse(path), null, null) }
                }
                path.startsWith("file://") -> {
                    val filePath = Uri.parse(path).path ?: return
                    val file = File(filePath)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                else -> {
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            // Best effort: leftover files are not fatal.
        }
    }

    companion object {
        /**
         * Prefix used by copyDocument to detect content URIs.
         */
        private const val ContentScheme = "content:"
    }
}
