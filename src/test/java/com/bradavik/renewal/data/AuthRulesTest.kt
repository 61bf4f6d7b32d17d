/*
 * Tests the validators directly and the auth repository against the real database, expecting the
 * exact message each rule returns. The repository tests start from TestApp.reset and register the
 * default agent, whose email and mobile the duplicate and lookup cases then reuse.
 */
package com.bradavik.renewal.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.TestApp
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.repository.AuthResult
import com.bradavik.renewal.data.util.Validators
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under Register and Log in: field checks, duplicates, lookups by email or mobile. */
@RunWith(AndroidJUnit4::class)
class AuthRulesTest {
    private val auth get() = TestApp.app.authRepository

    /**
     * Reduces a result to its error text, or the marker "ok" on success, so case tables can
     * compare plain strings.
     */
    private fun message(result: AuthResult) = (result as? AuthResult.Error)?.message ?: "ok"

    @Test
    fun mobileAndEmailRules() {
        // Each accepted shape (leading zero, no zero, country code, plus sign with separators)
        // normalises to one plus-country-code form, which is what lets mobile logins match later.
        listOf("0712345678", "712345678", "94712345678", "+94 71 234-5678").forEach {
            assertTrue(it, Validators.isMobile(it))
            assertEquals(it, "+94712345678", Validators.normalizeMobile(it))
        }
        // Rejected: too short, a 1 where the leading zero belongs, too few digits, and empty.
        listOf("12345", "1712345678", "07123456", "").forEach { assertFalse(it, Validators.isMobile(it)) }
        assertTrue(Validators.isEmail(" a.b+c@mail.example.com "))
        // Rejected: a domain without a dot, a space in the local part, an empty local part, and a
        // single-character top level.
        listOf("a@b", "a b@c.com", "@c.com", "a@c.d").forEach { assertFalse(it, Validators.isEmail(it)) }
    }

    @Test
    fun registerRefusesBadFieldsAndDuplicates() = runBlocking {
        TestApp.reset()
        TestApp.register()
        // Register signs the agent in; logging out makes the attempts below run signed out.
        auth.logout()
        // Each row breaks one rule. The name fails once trimmed to a single letter, the duplicate
        // email matches despite case and spaces, and the spaced local mobile matches the stored
        // number once normalised.
        listOf(
            listOf(" A ", "n@example.com", "0771234567", "secret1") to "Enter your full name",
            listOf("New Agent", "n@example", "0771234567", "secret1") to "Enter a valid email",
            listOf("New Agent", "n@example.com", "077 123 45", "secret1") to "Enter a valid mobile number",
            listOf("New Agent", "n@example.com", "0771234567", "12345") to "Password must be at least 6 characters",
            listOf("New Agent", " AGENT@Example.com ", "0771234567", "secret1") to "Email already registered",
            listOf("New Agent", "n@example.com", "071 234 5678", "secret1") to "Mobile already registered",
        ).forEach { (f, expected) ->
            assertEquals(expected, message(auth.register(f[0], f[1], f[2], f[3])))
        }
        // None of the refused attempts inserted a row.
        assertEquals(1, AppDatabase.get(TestApp.app).agentDao().count())
    }

    @Test
    fun loginFindsByEmailOrMobileAndRefusesOtherwise() = runBlocking {
        TestApp.reset()
        val agent = TestApp.register()
        // The email matches regardless of case and surrounding spaces, and the mobile matches in
        // three forms; all resolve to the one agent.
        listOf("agent@example.com", " Agent@Example.COM ", "+94712345678", "0712345678", "712345678").forEach {
            auth.logout()
            assertEquals(it, agent.id, (auth.login(it, "secret1") as AuthResult.Success).agent.id)
        }
        auth.logout()
        listOf(
            listOf("  ", "secret1") to "Enter email/mobile and password",
            listOf("agent@example.com", " ") to "Enter email/mobile and password",
            listOf("0799999999", "secret1") to "Account not found",
            listOf("0712345678", "Secret1") to "Incorrect password",
        ).forEach { (f, expected) -> assertEquals(expected, message(auth.login(f[0], f[1]))) }
        // The agent is disabled through the DAO. Even a wrong password then gets the disabled
        // message, so that check runs before the password check, and no session is left behind.
        AppDatabase.get(TestApp.app).agentDao().setEnabled(agent.id, false)
        assertEquals("Account disabled by admin", message(auth.login("agent@example.com", "secret1")))
        assertEquals("Account disabled by admin", message(auth.login("agent@example.com", "wrong1")))
        assertEquals(null, auth.currentAgent())
    }
}
