/*
 * Drives the settings screen through Compose UI tests against the app's real singletons, then
 * reads the saved values back from the repositories. Each UI test resets the stores, registers the
 * default agent and launches MainActivity, and closeAll runs after every test so earlier
 * activities stop reacting to the shared stores. The helpers find nodes by their text, scroll to
 * them before acting, and poll while loads and saves finish. The last test calls the auth
 * repository directly, without UI.
 */
package com.bradavik.renewal

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.data.model.ReminderSchedule
import com.bradavik.renewal.data.repository.AuthResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestApp.closeAll()

    /**
     * A getter rather than a stored value, so each read goes through the application instance
     * current at that moment.
     */
    private val repo get() = TestApp.app.policyRepository

    /**
     * The order matters: reset must clear the database before register, or the default email would
     * already be taken, and the state must be in place before launch so the screen reads it.
     */
    private fun openSettings() {
        TestApp.reset()
        TestApp.register()
        TestApp.launch()
        waitFor("⚙️")
        compose.onNodeWithText("⚙️").performClick()
        waitFor("agent@example.com") // shown once the settings have loaded
    }

    /**
     * Polls for up to five seconds until any node contains the text as a substring; waitUntil
     * throws on timeout, which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Restricting the match to editable nodes picks the text field even when its label also
     * appears elsewhere, and scrolling first brings it into view inside the form.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * Editable nodes are excluded so that clicking a button never hits a field whose label holds
     * the same text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).performScrollTo().performClick()

    @Test
    fun remindersAndCloudSettingsAreSavedNormalised() {
        openSettings()
        // Mixes spaces, a non-number, a duplicate and a negative; the expected stored list is
        // 30,7, so entries are trimmed, invalid and non-positive ones dropped, duplicates merged
        // and the rest sorted from high to low.
        field("Reminder days (comma separated)").performTextReplacement(" 7, 30,x,7,-1")
        // The reset default has reminders enabled, so one click turns them off, which matches
        // enabled = false below.
        compose.onNodeWithTag("remindersSwitch").performScrollTo().performClick()
        // The trailing slash is expected to be stripped before the URL is stored.
        field("Cloud URL").performTextReplacement("http://127.0.0.1:8765/")
        // Reset without a URL leaves sync off, so this click turns it on.
        compose.onNodeWithTag("syncSwitch").performScrollTo().performClick()
        click("Save settings")
        waitFor("Settings saved")
        // After saving, the field is rewritten with the normalised list.
        field("Reminder days (comma separated)").assert(hasText("30,7"))
        runBlocking {
            assertEquals(ReminderSchedule(listOf(30, 7), enabled = false), repo.reminderSchedule.first())
            assertEquals("http://127.0.0.1:8765", repo.syncBaseUrl.first())
            assertTrue(repo.syncEnabled.first())
        }
    }

    @Test
    fun reminderDaysWithoutANumberSaveNothing() {
        openSettings()
        // No entry survives normalisation, so the whole save is refused: neither the schedule nor
        // the new cloud URL is stored, and the reset defaults remain.
        field("Reminder days (comma separated)").performTextReplacement("x, -3")
        field("Cloud URL").performTextReplacement("http://127.0.0.1:1")
        click("Save settings")
        waitFor("Enter at least one reminder day (e.g. 30,15,7,1)")
        runBlocking {
            assertEquals(ReminderSchedule(), repo.reminderSchedule.first())
            assertEquals("https://sync.example", repo.syncBaseUrl.first())
        }
    }

    @Test
    fun changedPasswordIsTheOnlyOneThatLogsIn() {
        openSettings()
        // A wrong current password comes first, so the test shows that a failed attempt leaves the
        // original password working.
        field("Current password").performTextReplacement("wrong1")
        field("New password").performTextReplacement("newpass1")
        field("Confirm new password").performTextReplacement("newpass1")
        click("Change password")
        waitFor("Current password is incorrect")
        // Only the current password is replaced; the new and confirm fields keep their earlier
        // text.
        field("Current password").performTextReplacement("secret1")
        click("Change password")
        waitFor("Password updated")
        val auth = TestApp.app.authRepository
        runBlocking {
            auth.logout()
            // After the change, the old password is refused with the ordinary wrong-password
            // message.
            assertEquals(AuthResult.Error("Incorrect password"), auth.login("agent@example.com", "secret1"))
            assertTrue(auth.login("agent@example.com", "newpass1") is AuthResult.Success)
        }
    }

    @Test
    fun changePasswordChecksItsFieldsInOrder() = runBlocking {
        TestApp.reset()
        val auth = TestApp.app.authRepository
        assertEquals(AuthResult.Error("Not logged in"), auth.changePassword("secret1", "newpass1", "newpass1"))
        TestApp.register()
        assertEquals(AuthResult.Error("Enter your current password"), auth.changePassword(" ", "newpass1", "newpass1"))
        assertEquals(AuthResult.Error("New password must be at least 6 characters"), auth.changePassword("secret1", "new", "new"))
        assertEquals(AuthResult.Error("New passwords do not match"), auth.changePassword("secret1", "newpass1", "newpass2"))
    }
}
