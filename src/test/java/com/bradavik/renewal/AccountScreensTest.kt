/*
 * Drives the account screens through MainActivity with Compose tests on the JVM, with cloud sync
 * off. Each test wipes app state with TestApp.reset, may seed agents through TestApp.register or
 * the agent DAO, and then launches the activity with TestApp.launch. The three helpers carry the
 * user's actions: shows waits for text, type replaces a field's content, and click presses a
 * clickable node. Outcomes are checked both on screen and through authRepository or
 * licenseRepository, so each test covers the UI and the stored state together.
 */
package com.bradavik.renewal

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.data.db.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The account jobs run as a user does: MainActivity, offline (cloud sync off). */
@RunWith(AndroidJUnit4::class)
class AccountScreensTest {
    /**
     * An empty rule owns no activity, so TestApp.launch must start one before any node can be
     * found.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestApp.closeAll()

    /**
     * Polls for up to 5 seconds until at least one node carries the text. With substring true, any
     * node containing it also counts. If the text never appears, waitUntil throws and the test
     * fails.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches the one editable node whose text includes the label. It clears the field before
     * typing, so retyping the same field in a loop replaces its value instead of appending to it.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(value) }

    /**
     * Scrolling is tried first, but its failure is ignored, so nodes that are not inside a
     * scrollable container can still be clicked. onNode needs exactly one match.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick()

    /** Each empty field gives its message in turn; the last click signs in on a 90-day trial. */
    @Test
    fun registerShowsEachMessageThenOpensDashboardOnTrial() {
        TestApp.reset()
        TestApp.launch()
        click("Create account")
        // Pressing Register with every field blank reports the full name first.
        click("Register")
        shows("Enter your full name")
        // Each triple fills the field that was just reported and presses Register again, so the
        // next message proves the validation order: name, then email, then mobile, then password.
        listOf(
            Triple("Full name", "New Agent", "Enter a valid email"),
            Triple("Email", "New.Agent@Example.com", "Enter a valid mobile number"),
            Triple("Mobile", "0771234567", "Password must be at least 6 characters"),
        ).forEach { (label, value, message) ->
            type(label, value)
            click("Register")
            shows(message)
        }
        // Seven characters meets the six-character minimum, so this press registers the agent.
        type("Password", "secret1")
        click("Register")
        shows("Trial: 90 days left")
        val agent = runBlocking { TestApp.app.authRepository.currentAgent() }!!
        // The stored email is lowercased, and 0771234567 becomes +94771234567: the leading 0 is
        // dropped and +94 is added.
        assertEquals("new.agent@example.com" to "+94771234567", agent.email to agent.mobile)
    }

    /** Blank, unknown, wrong password and disabled each show their message; the mobile as typed signs in. */
    @Test
    fun loginShowsEachMessageThenOpensDashboard() {
        TestApp.reset()
        val off = TestApp.register(email = "off@example.com", mobile = "0770000000")
        TestApp.register()
        // Registering signs an agent in, so this block logs out to bring back the login screen. It
        // also disables the first agent directly in the database.
        runBlocking {
            TestApp.app.authRepository.logout()
            AppDatabase.get(TestApp.app).agentDao().setEnabled(off.id, false)
        }
        TestApp.launch()
        click("Log in")
        shows("Enter email/mobile and password")
        // Each case types both fields and presses Log in. The disabled agent is refused even with
        // the matching password.
        listOf(
            Triple("nobody@example.com", "secret1", "Account not found"),
            Triple("agent@example.com", "wrong-pass", "Incorrect password"),
            Triple("off@example.com", "secret1", "Account disabled by admin"),
        ).forEach { (id, password, message) ->
            type("Email or mobile", id)
            type("Password", password)
            click("Log in")
            shows(message)
        }
        // A mobile typed with spaces still finds the registered agent, so input is normalised
        // before the lookup.
        type("Email or mobile", "071 234 5678")
        type("Password", "secret1")
        click("Log in")
        shows("Trial: 90 days left")
    }

    /** Offline, the reset request shows the network error; blank is refused first; Back returns to Login. */
    @Test
    fun forgotPasswordShowsOutcomeAndBackReturnsToLogin() {
        TestApp.reset()
        TestApp.launch()
        click("Forgot password?")
        click("Send reset request")
        shows("Enter your registered email or mobile")
        type("Email or mobile", "agent@example.com")
        click("Send reset request")
        // With sync off, the reset request fails and the error text contains sync.example.
        shows("sync.example", substring = true)
        click("Back to login")
        shows("Log in")
        // Confirms that the login screen itself is shown, not some other screen that merely has a
        // Log in label.
        compose.onNodeWithText("Forgot password?").assertExists()
    }

    /** An ended trial locks; an empty key, a refused key and Recheck keep it locked; Log out leaves. */
    @Test
    fun endedTrialLandsOnLicenceScreenWhichStaysLocked() {
        TestApp.reset()
        val agent = TestApp.register()
        runBlocking {
            // Setting the trial to have expired a minute ago makes launch land on the licence
            // screen.
            AppDatabase.get(TestApp.app).agentDao()
                .upsert(agent.copy(trialExpiresAt = System.currentTimeMillis() - 60_000))
        }
        TestApp.launch()
        shows("Free trial ended")
        shows("Your 3-month free trial has ended.", substring = true)
        click("Activate")
        shows("Enter a license key")
        type("License key", "abcd-1234")
        // The key typed in lowercase is shown in uppercase, so the field uppercases its input.
        compose.onNodeWithText("ABCD-1234").assertExists()
        click("Activate")
        // A well-formed key still fails offline, with the network error.
        shows("sync.example", substring = true)
        click("Recheck")
        shows("License required")
        // Recheck also fails offline, and no trial banner comes back.
        compose.onNodeWithText("Trial", substring = true).assertDoesNotExist()
        click("Log out")
        shows("Log in")
        // A null first value means the session was cleared.
        assertNull(runBlocking { TestApp.app.authRepository.currentAgentId.first() })
    }

    /** Log out clears the session and stored licence; Back then leaves the app instead of returning. */
    @Test
    fun logoutFromSettingsReturnsToLoginAndBackLeaves() {
        TestApp.reset()
        val agent = TestApp.register()
        val licenses = TestApp.app.licenseRepository
        // A stored licence gives Log out something to clear, which the wait below checks.
        runBlocking { licenses.activate(agent.id, "SOME-KEY") }
        val scenario = TestApp.launch()
        shows("Trial: 90 days left")
        click("⚙️")
        shows("agent@example.com") // shown once the settings have loaded
        click("Log out")
        shows("Log in")
        assertNull(runBlocking { TestApp.app.authRepository.currentAgentId.first() })
        // The licence is cleared just after the session, whose clearing already shows Login.
        compose.waitUntil(5_000) {
            compose.waitForIdle()
            runBlocking { licenses.localLicense.first() }.let { it.status == null && it.message == null }
        }
        // Back on the login screen finishes the activity, so logging out left no earlier screen to
        // return to.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
