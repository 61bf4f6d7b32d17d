/*
 * Registers, logs in and logs out agents whose accounts live in the local database through
 * agentDao, with an optional cloud copy through cloudSync. Being logged in means sessionStore
 * holds an agent id, and currentAgent turns that id back into a row. Every cloud call except the
 * password-reset request is gated on syncSettings.enabled. Login tries the local account first and
 * asks the cloud only when the account is missing or the password does not match; an agent the
 * cloud accepts is upserted locally before the session is set.
 */
package com.bradavik.renewal.data.repository

import com.bradavik.renewal.data.dao.AgentDao
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.prefs.LicenseStore
import com.bradavik.renewal.data.prefs.SessionStore
import com.bradavik.renewal.data.prefs.SyncSettingsStore
import com.bradavik.renewal.data.sync.CloudSync
import com.bradavik.renewal.data.util.PasswordHasher
import com.bradavik.renewal.data.util.TrialPeriod
import com.bradavik.renewal.data.util.Validators
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * licenseStore may be absent; logout clears it only when one was given.
 */
class AuthRepository(
    private val agentDao: AgentDao,
    private val sessionStore: SessionStore,
    private val cloudSync: CloudSync,
    private val syncSettings: SyncSettingsStore,
    private val licenseStore: LicenseStore? = null
) {
    val currentAgentId: Flow<String?> = sessionStore.agentId

    /**
     * Null both when no session is stored and when the stored id no longer matches a row.
     */
    suspend fun currentAgent(): Agent? = sessionStore.agentId.first()?.let { agentDao.getById(it) }

    suspend fun register(
        fullName: String,
        email: String,
        mobile: String,
        password: String
    ): AuthResult {
        val name = fullName.trim()
        val em = email.trim().lowercase()
        val phone = mobile.trim()
        if (name.length < 2) return AuthResult.Error("Enter your full name")
        if (!Validators.isEmail(em)) return AuthResult.Error("Enter a valid email")
        if (!Validators.isMobile(phone)) return AuthResult.Error("Enter a valid mobile number")
        if (password.length < 6) return AuthResult.Error("Password must be at least 6 characters")
        // The lookup uses the lowercased email, so an address differing only in letter case counts
        // as already registered.
        if (agentDao.getByEmail(em) != null) return AuthResult.Error("Email already registered")
        val mobileKey = Validators.normalizeMobile(phone)
        // Both the typed and the normalized mobile are checked, because a row may hold either
        // form; the new agent always stores the normalized mobileKey.
        if (agentDao.getByMobile(phone) != null || agentDao.getByMobile(mobileKey) != null) {
            return AuthResult.Error("Mobile already registered")
        }
        val now = System.currentTimeMillis()
        val agent = Agent(
            id = UUID.randomUUID().toString(),
            fullName = name,
            email = em,
            mobile = mobileKey,
            passwordHash = PasswordHasher.hash(password),
            enabled = true,
            createdAt = now,
            updatedAt = now,
            trialExpiresAt = TrialPeriod.expiresAt(now)
        )
        // Any exception from insert or setAgentId becomes an Error carrying its message, or
        // "Registration failed" when the message is null.
        return try {
            agentDao.insert(agent)
            // Cloud push is best-effort: a failure never undoes the insert just above. It goes
            // before the session is set, since the session starts the server's licence check.
            if (syncSettings.enabled.first()) {
                runCatching { cloudSync.upsertAgent(agent) }
            }
            sessionStore.setAgentId(agent.id)
            AuthResult.Success(agent)
        } catch (e: Exception) {
            AuthResult.Error(e.message ?: "Registration failed")
        }
    }

    suspend fun login(identifier: String, password: String): AuthResult {
        val id = identifier.trim()
        if (id.isBlank() || password.isBlank()) {
            return AuthResult.Error("Enter email/mobile and password")
        }
        var agent = findLocalAgent(id)
        // Unknown locally: a cloud-accepted agent is cached with upsert and logged in; when sync
        // is off or the cloud refuses, the result is "Account not found".
        if (agent == null) {
            agent = tryCloudAuth(id, password) ?: return AuthResult.Error("Account not found")
            agentDao.upsert(agent)
            sessionStore.setAgentId(agent.id)
            return AuthResult.Success(agent)
        }
        // Only the local enabled flag is checked, and it comes before the password, so a disabled
        // account gets this message even with a wrong password.
        if (!agent.enabled) return AuthResult.Error("Account disabled by admin")
        if (!PasswordHasher.matches(password, agent.passwordHash)) {
            // On a local mismatch the cloud is asked; if it accepts, its agent record is upserted
            // over the local one and becomes the session.
            agent = tryCloudAuth(id, password) ?: return AuthResult.Error("Incorrect password")
            agentDao.upsert(agent)
            sessionStore.setAgentId(agent.id)
            return AuthResult.Success(agent)
        }
        sessionStore.setAgentId(agent.id)
        // After a local success the agent is pushed best-effort; a failed push never fails the
        // login.
        if (syncSettings.enabled.first()) {
            runCatching { cloudSync.upsertAgent(agent) }
        }
        return AuthResult.Success(agent)
    }

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String
    ): AuthResult {
        val agent = currentAgent() ?: return AuthResult.Error("Not logged in")
        if (currentPassword.isBlank()) return AuthResult.Error("Enter your current password")
        if (newPassword.length < 6) return AuthResult.Error("New password must be at least 6 characters")
        if (newPassword != confirmPassword) return AuthResult.Error("New passwords do not match")
        // Form checks run first, so for example mismatched new passwords are reported before a
        // wrong current password.
        if (!PasswordHasher.matches(currentPassword, agent.passwordHash)) {
            return AuthResult.Error("Current password is incorrect")
        }
        val updated = agent.copy(
            passwordHash = PasswordHasher.hash(newPassword)
        )
        agentDao.upsert(updated)
        if (syncSettings.enabled.first()) {
            // The return inside onFailure leaves changePassword itself; the local hash is already
            // saved, so the device keeps the new password even when this Error is returned.
            runCatching { cloudSync.upsertAgent(updated) }.onFailure {
                return AuthResult.Error("Password updated on device, but cloud sync failed. Try Sync now in Settings.")
            }
        }
        return AuthResult.Success(updated)
    }

    suspend fun requestPasswordReset(identifier: String): AuthResult {
        val id = identifier.trim()
        if (id.isBlank()) return AuthResult.Error("Enter your registered email or mobile")
        return try {
            // The cloud is asked regardless of the sync setting; the server's message is handed
            // back as Ok.
            val message = cloudSync.requestPasswordReset(id)
            AuthResult.Ok(message)
        } catch (e: Exception) {
            AuthResult.Error(
                e.message ?: "Could not reach the backend. Start the server and check the cloud URL in Settings (default works on emulator)."
            )
        }
    }

    private suspend fun tryCloudAuth(identifier: String, password: String): Agent? {
        // Null for sync off or any failure, so callers cannot tell a refused password from an
        // unreachable server.
        if (!syncSettings.enabled.first()) return null
        return runCatching { cloudSync.authenticate(identifier, password) }.getOrNull()
    }

    private suspend fun findLocalAgent(identifier: String): Agent? {
        // Lowercased as register stores it, so an email typed with capitals is still found.
        if (Validators.isEmail(identifier)) return agentDao.getByEmail(identifier.lowercase())
        // Tries the input as typed, then normalized, mirroring the two forms register checks.
        return agentDao.getByMobile(identifier) ?: agentDao.getByMobile(Validators.normalizeMobile(identifier))
    }

    suspend fun applyRemoteEnabled(agentId: String, enabled: Boolean) {
        agentDao.setEnabled(agentId, enabled)
        // Disabling the agent who is logged in ends the session; enabling never changes the
        // session.
        if (!enabled) {
            val current = sessionStore.agentId.first()
            if (current == agentId) sessionStore.clear()
        }
    }

    /** Not cancellable: clearing the session pops the caller's screen and cancels its scope. */
    suspend fun logout(): Unit = withContext(NonCancellable) {
        sessionStore.clear()
        // Runs after the session is cleared, inside the same non-cancellable block.
        licenseStore?.clear()
    }
}
