/*
 * Acts as the CloudSync implementation over HTTP: it turns agents, policies and reminder logs into
 * JSON request bodies and parses JSON replies back into the same model types. Every public call
 * switches to Dispatchers.IO and makes a blocking OkHttp call to a URL built by base(), which
 * rereads the provider each time. The agent upsert, policy push, policy delete and reminder push
 * calls catch and drop their failures. syncFull and the two license calls turn errors into result
 * objects, while requestPasswordReset throws. The private builders and parsers share key names
 * with the server payloads, so renaming a key means changing both sides.
 */
package com.bradavik.renewal.data.sync

import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client allows 8 seconds to connect and 20 seconds for each read or write; passing in
 * another client replaces all three limits.
 */
class HttpCloudSync(
    private val baseUrlProvider: () -> String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build(),
) : CloudSync {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Strips trailing slashes so that a base ending in '/' joined with '/api/...' gives a single
     * slash; it runs for each request, so a changed provider value applies from the next call.
     */
    private fun base(): String = baseUrlProvider().trimEnd('/')

    override suspend fun upsertAgent(agent: Agent): Unit = withContext(Dispatchers.IO) {
        // Network errors and errors from building the request are caught and discarded, and the
        // status code is never read, so a rejected upsert looks the same to the caller as a
        // successful one.
        runCatching {
            val body = agentJson(agent).toString().toRequestBody(jsonMedia)
            val req = Request.Builder()
                .url("${base()}/api/agents/upsert")
                .post(body)
                .build()
            // The empty use block only closes the response, which releases its connection.
            client.newCall(req).execute().use { }
        }
    }

    override suspend fun authenticate(identifier: String, password: String): Agent? =
        withContext(Dispatchers.IO) {
            // Any failure gives null: a non-2xx status, a body that is not JSON, or a reply
            // without an id, because parseAgent reads id with getString.
            return@withContext try {
                // Only the identifier is trimmed; the password is sent exactly as typed.
                val body = JSONObject()
                    .put("identifier", identifier.trim())
                    .put("password", password)
                    .toString()
                    .toRequestBody(jsonMedia)
                val req = Request.Builder()
                    .url("${base()}/api/agents/authenticate")
                    .post(body)
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body becomes an empty string, which JSONObject rejects, so that
                    // case also reaches the catch and returns null.
                    parseAgent(JSONObject(resp.body?.string().orEmpty()))
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * There is no catch here: network errors reach the caller as thrown exceptions, and a non-2xx
     * reply becomes an IllegalStateException.
     */
    override suspend fun requestPasswordReset(identifier: String): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("identifier", identifier.trim())
                .toString()
                .toRequestBody(jsonMedia)
            val req = Request.Builder()
                .url("${base()}/api/password-reset-requests")
                .post(body)
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Prefers the server's error field; if the body is not JSON or the field is
                    // blank, it falls back to the status code, e.g. a 500 with an empty body gives
                    // 'Reset request failed (500)'.
                    val msg = runCatching { JSONObject(text).optString("error") }
                        .getOrNull()
                        ?.ifBlank { null }
                        ?: "Reset request failed (${resp.code})"
                    throw IllegalStateException(msg)
                }
                // On success it returns the server's message, or the fixed confirmation when the
                // message is missing or blank or the body is not JSON.
                runCatching { JSONObject(text).optString("message") }
                    .getOrNull()
                    ?.ifBlank { null }
                    ?: "Reset request submitted"
            }
        }

    override suspend fun pushPolicies(agentId: String, policies: List<Policy>) =
        withContext(Dispatchers.IO) {
            // Sends one PUT per policy, each wrapped on its own, so a failure on one policy does
            // not stop the rest and nothing reports which ones failed.
            policies.forEach { p ->
                runCatching {
                    val body = policyJson(p).toString().toRequestBody(jsonMedia)
                    val req = Request.Builder()
                        .url("${base()}/api/policies")
                        .put(body)
                        .header("X-Agent-Id", agentId)
                        .build()
                    // The response is closed without its status being read, so server rejections
                    // are dropped just like network errors.
                    client.newCall(req).execute().close()
                }
            }
        }

    override suspend fun deletePolicy(policyId: String, agentId: String): Unit =
        withContext(Dispatchers.IO) {
            runCatching {
                // The id is placed straight into the path, and the agent is named in the
                // X-Agent-Id header, as in the other agent-scoped calls.
                val req = Request.Builder()
                    .url("${base()}/api/policies/$policyId")
                    .delete()
                    .header("X-Agent-Id", agentId)
                    .build()
                client.newCall(req).execute().close()
            }
        }

    override suspend fun pushReminderLogs(agentId: String, logs: List<ReminderLog>) =
        withContext(Dispatchers.IO) {
            // Follows the same per-item pattern as pushPolicies, but creates each log with POST
            // rather than PUT.
            logs.forEach { log ->
                runCatching {
                    val body = reminderJson(log).toString().toRequestBody(jsonMedia)
                    val req = Request.Builder()
                        .url("${base()}/api/reminder-logs")
                        .post(body)
                        .header("X-Agent-Id", agentId)
                        .build()
                    client.newCall(req).execute().close()
                }
            }
        }

    override suspend fun syncFull(
        agent: Agent,
        localPolicies: List<Policy>,
        localLogs: List<ReminderLog>,
        deletedPolicyIds: List<String>,
    ): SyncResult = withContext(Dispatchers.IO) {
        // Any exception, whether from the network or from parsing the reply, becomes a failed
        // SyncResult carrying its message, so callers always get a result rather than an
        // exception.
        return@withContext try {
            // Packs the agent, every local policy and log, and the ids deleted on this device into
            // one request, so the server receives the whole local state in a single round trip.
            val body = JSONObject().apply {
                put("agent", agentJson(agent))
                put("policies", JSONArray().apply { localPolicies.forEach { put(policyJson(it)) } })
                put("reminderLogs", JSONArray().apply { localLogs.forEach { put(reminderJson(it)) } })
                put("deletedPolicyIds", JSONArray().apply { deletedPolicyIds.forEach { put(it) } })
            }
            val req = Request.Builder()
                .url("${base()}/api/agents/${agent.id}/sync")
                .post(body.toString().toRequestBody(jsonMedia))
                .header("X-Agent-Id", agent.id)
                .build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // The 403 check comes before the generic failure branch, so a disabled account is
                // reported with agentEnabled false instead of as a plain sync error.
                if (resp.code == 403) {
                    return@withContext SyncResult(false, "Account disabled by admin", agentEnabled = false)
                }
                if (!resp.isSuccessful) {
                    // Only the first 120 characters of the error body are kept in the message.
                    return@withContext SyncResult(false, "Sync failed (${resp.code}): ${text.take(120)}")
                }
                // An empty or non-JSON success body throws here and is reported through the catch.
                val json = JSONObject(text)
                // Each array is optional and a missing key gives an empty list, but one bad
                // element, such as a policy without an id, throws and fails the whole sync.
                val policies = json.optJSONArray("policies")?.let { arr ->
                    (0 until arr.length()).map { parsePolicy(arr.getJSONObject(it)) }
                } ?: emptyList()
                val deletedIds = json.optJSONArray("deletedPolicyIds")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }
                } ?: emptyList()
                val reminders = json.optJSONArray("reminderLogs")?.let { arr ->
                    (0 until arr.length()).map { parseReminder(arr.getJSONObject(it)) }
                } ?: emptyList()
                val agentPayload = json.optJSONObject("agent")
                // The agent counts as enabled unless the reply's agent object says otherwise.
                val agentEnabled = agentPayload?.optBoolean("enabled", true) ?: true
                // When the server omits accessGranted, it falls back to licensed or onTrial; e.g.
                // licensed false and onTrial true with no accessGranted key gives true. Trial
                // timestamps prefer the top-level values and fall back to the agent object.
                SyncResult(
                    ok = true,
                    message = "Synced ${policies.size} policies",
                    policies = policies,
                    deletedPolicyIds = deletedIds,
                    reminderLogs = reminders,
                    agentEnabled = agentEnabled,
                    licensed = json.optBoolean("licensed", false),
                    activeLicense = json.optJSONObject("license")?.let { parseLicense(it) },
                    accessGranted = json.optBoolean(
                        "accessGranted",
                        json.optBoolean("licensed", false) || json.optBoolean("onTrial", false),
                    ),
                    onTrial = json.optBoolean("onTrial", false),
                    trialStartedAt = json.optLongOrNull("trialStartedAt")
                        ?: agentPayload?.optLongOrNull("trialStartedAt"),
                    trialExpiresAt = json.optLongOrNull("trialExpiresAt")
                        ?: agentPayload?.optLongOrNull("trialExpiresAt"),
                    trialDaysLeft = if (json.has("trialDaysLeft") && !json.isNull("trialDaysLeft")) {
                        // This branch is taken only when the key holds a non-null value; optInt
                        // yields 0 if that value is not numeric.
                        json.optInt("trialDaysLeft")
                    } else {
                        null
                    },
                )
            }
        } catch (e: Exception) {
            SyncResult(false, e.message ?: "Network error — working offline")
        }
    }

    override suspend fun activateLicense(agentId: String, licenseKey: String): LicenseCheckResult =
        withContext(Dispatchers.IO) {
            try {
                // The key is trimmed and upper-cased before sending, so ' ab12 ' goes out as
                // 'AB12'.
                val body = JSONObject()
                    .put("agentId", agentId)
                    .put("licenseKey", licenseKey.trim().uppercase())
                    .toString()
                    .toRequestBody(jsonMedia)
                val req = Request.Builder()
                    .url("${base()}/api/licenses/activate")
                    .post(body)
                    .header("X-Agent-Id", agentId)
                    .build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // The body is parsed even when the status is a failure, so the server's error
                    // text can reach the user, while ok follows the status.
                    parseLicenseCheck(text, resp.isSuccessful)
                }
            } catch (e: Exception) {
                LicenseCheckResult(
                    ok = false,
                    licensed = false,
                    message = e.message ?: "Network error — check cloud URL and try again",
                )
            }
        }

    override suspend fun fetchLicenseStatus(agentId: String): LicenseCheckResult =
        withContext(Dispatchers.IO) {
            try {
                val req = Request.Builder()
                    .url("${base()}/api/agents/$agentId/license")
                    .get()
                    .header("X-Agent-Id", agentId)
                    .build()
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // Unlike activateLicense, a failed status skips the body and reports only the
                    // code.
                    if (!resp.isSuccessful) {
                        return@withContext LicenseCheckResult(
                            ok = false,
                            licensed = false,
                            message = "License check failed (${resp.code})",
                        )
                    }
                    parseLicenseCheck(text, ok = true)
                }
            } catch (e: Exception) {
                LicenseCheckResult(
                    ok = false,
                    licensed = false,
                    message = e.message ?: "Network error",
                )
            }
        }

    /**
     * The message comes from the message field, then the error field, then a default chosen by ok.
     * A body that is not JSON gives a result whose message is the first 160 characters of the raw
     * text, or 'Invalid response' when the text is blank.
     */
    private fun parseLicenseCheck(text: String, ok: Boolean): LicenseCheckResult =
        try {
            val json = JSONObject(text)
            // Missing flags read as false, so an empty JSON object means not licensed and not on
            // trial, and accessGranted then falls back to false.
            val licensed = json.optBoolean("licensed", false)
            val onTrial = json.optBoolean("onTrial", false)
            LicenseCheckResult(
                ok = ok,
                licensed = licensed,
                message = json.optString("message").ifBlank {
                    json.optString("error").ifBlank { if (ok) "OK" else "Activation failed" }
                },
                license = json.optJSONObject("license")?.let { parseLicense(it) },
                accessGranted = json.optBoolean("accessGranted", licensed || onTrial),
                onTrial = onTrial,
                trialStartedAt = json.optLongOrNull("trialStartedAt"),
                trialExpiresAt = json.optLongOrNull("trialExpiresAt"),
                trialDaysLeft = if (json.has("trialDaysLeft") && !json.isNull("trialDaysLeft")) {
                    json.optInt("trialDaysLeft")
                } else {
                    null
                },
            )
        } catch (e: Exception) {
            LicenseCheckResult(false, false, text.take(160).ifBlank { "Invalid response" })
        }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so a missing activation
     * or expiry time becomes null rather than 0; issuedAt instead falls back to 0.
     */
    private fun parseLicense(o: JSONObject) = CloudLicenseInfo(
        id = o.optString("id"),
        licenseKey = o.optString("licenseKey"),
        agentId = o.optStringOrNull("agentId"),
        issuedAt = o.optLong("issuedAt"),
        activatedAt = if (o.isNull("activatedAt")) null else o.optLong("activatedAt"),
        expiresAt = if (o.isNull("expiresAt")) null else o.optLong("expiresAt"),
        status = o.optString("status"),
        notes = o.optStringOrNull("notes"),
    )

    /**
     * These key names must match what parseAgent reads back; the password hash and trial times are
     * sent with every upsert and every sync.
     */
    private fun agentJson(a: Agent) = JSONObject().apply {
        put("id", a.id)
        put("fullName", a.fullName)
        put("email", a.email)
        put("mobile", a.mobile)
        put("passwordHash", a.passwordHash)
        put("enabled", a.enabled)
        put("createdAt", a.createdAt)
        put("trialStartedAt", a.trialStartedAt)
        put("trialExpiresAt", a.trialExpiresAt)
    }

    /**
     * id is read with getString, so a reply without it throws, while the other fields fall back to
     * empty strings, 0 or enabled. With createdAt 1000 and no trial fields, the trial starts at
     * 1000 and expires at 1000 + 7,776,000,000 ms.
     */
    private fun parseAgent(o: JSONObject) = Agent(
        id = o.getString("id"),
        fullName = o.optString("fullName"),
        email = o.optString("email"),
        mobile = o.optString("mobile"),
        passwordHash = o.optString("passwordHash"),
        enabled = o.optBoolean("enabled", true),
        createdAt = o.optLong("createdAt"),
        trialStartedAt = o.optLongOrNull("trialStartedAt") ?: o.optLong("createdAt"),
        // Without an explicit expiry the trial lasts 90 days from its start
        trialExpiresAt = o.optLongOrNull("trialExpiresAt")
            ?: (o.optLongOrNull("trialStartedAt") ?: o.optLong("createdAt")) +
            (90L * 24 * 60 * 60 * 1000),
    )

    /**
     * deleted is always sent as false; local deletions go out separately, through deletePolicy or
     * the deletedPolicyIds list in syncFull.
     */
    private fun policyJson(p: Policy) = JSONObject().apply {
        put("id", p.id)
        put("agentId", p.agentId)
        put("isDraft", p.isDraft)
        put("title", p.title)
        put("customerName", p.customerName)
        put("customerEmail", p.customerEmail)
        put("customerMobile", p.customerMobile)
        put("customerNic", p.customerNic)
        put("addressLine1", p.addressLine1)
        put("addressLine2", p.addressLine2)
        put("addressLine3", p.addressLine3)
        put("vehicleType", p.vehicleType)
        put("vehicleNumber", p.vehicleNumber)
        put("beneficiaryName", p.beneficiaryName)
        put("beneficiaryNic", p.beneficiaryNic)
        put("beneficiaryRelationship", p.beneficiaryRelationship)
        put("nicFrontPath", p.nicFrontPath)
        put("nicRearPath", p.nicRearPath)
        put("vrcPath", p.vrcPath)
        put("issueDate", p.issueDate)
        put("expiryDate", p.expiryDate)
        put("status", p.status)
        put("createdAt", p.createdAt)
        put("updatedAt", p.updatedAt)
        // JSONObject.NULL keeps the key present as an explicit null, whereas put with a Kotlin
        // null would remove the key.
        put("renewedAt", p.renewedAt ?: JSONObject.NULL)
        put("deleted", false)
    }

    private fun reminderJson(l: ReminderLog) = JSONObject().apply {
        put("id", l.id)
        put("policyId", l.policyId)
        put("agentId", l.agentId)
        put("channel", l.channel)
        put("message", l.message)
        // Uses the same explicit-null handling as renewedAt.
        put("daysBeforeExpiry", l.daysBeforeExpiry ?: JSONObject.NULL)
        put("sentAt", l.sentAt)
    }

    /**
     * id and agentId are required and throw when missing. Text fields get fixed defaults (MR,
     * MOTOR_BIKE, SPOUSE, DRAFT) when their keys are absent, and renewedAt stays null unless a
     * value is present.
     */
    private fun parsePolicy(o: JSONObject) = Policy(
        id = o.getString("id"),
        agentId = o.getString("agentId"),
        isDraft = o.optBoolean("isDraft", false),
        title = o.optString("title", "MR"),
        customerName = o.optString("customerName"),
        customerEmail = o.optString("customerEmail"),
        customerMobile = o.optString("customerMobile"),
        customerNic = o.optString("customerNic"),
        addressLine1 = o.optString("addressLine1"),
        addressLine2 = o.optString("addressLine2"),
        addressLine3 = o.optString("addressLine3"),
        vehicleType = o.optString("vehicleType", "MOTOR_BIKE"),
        vehicleNumber = o.optString("vehicleNumber"),
        beneficiaryName = o.optString("beneficiaryName"),
        beneficiaryNic = o.optString("beneficiaryNic"),
        beneficiaryRelationship = o.optString("beneficiaryRelationship", "SPOUSE"),
        nicFrontPath = o.optStringOrNull("nicFrontPath"),
        nicRearPath = o.optStringOrNull("nicRearPath"),
        vrcPath = o.optStringOrNull("vrcPath"),
        issueDate = o.optString("issueDate"),
        expiryDate = o.optString("expiryDate"),
        status = o.optString("status", "DRAFT"),
        createdAt = o.optLong("createdAt"),
        updatedAt = o.optLong("updatedAt"),
        renewedAt = if (o.isNull("renewedAt")) null else o.optLong("renewedAt"),
    )

    /**
     * Requires id, policyId and agentId; a missing or null daysBeforeExpiry maps to null rather
     * than 0.
     */
    private fun parseReminder(o: JSONObject) = ReminderLog(
        id = o.getString("id"),
        policyId = o.getString("policyId"),
        agentId = o.getString("agentId"),
        channel = o.optString("channel"),
        message = o.optString("message"),
        daysBeforeExpiry = if (o.isNull("daysBeforeExpiry")) null else o.optInt("daysBeforeExpiry"),
        sentAt = o.optLong("sentAt"),
    )

    /**
     * Treats a blank string the same as a missing key or a JSON null, so "notes": "" yields null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null

    /**
     * Tells an absent value apart from zero, which plain optLong cannot do; a non-numeric value
     * still reads as 0.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key) else null
}
