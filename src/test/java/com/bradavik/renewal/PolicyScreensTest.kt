/*
 * Tests the dashboard, the policy form, the policy detail screen and the reports through
 * MainActivity on a tall screen. Policies are seeded with PolicyFixtures.save, with expiry dates a
 * set number of days from today, so grouping and day counts are predictable. Started intents are
 * read through Robolectric shadows and toasts through ShadowToast. Saved rows are checked through
 * the DAOs. All waits allow up to 20 seconds.
 */
package com.bradavik.renewal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.PolicyFixtures.policy
import com.bradavik.renewal.PolicyFixtures.save
import com.bradavik.renewal.data.util.PolicyDates
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A 400×2400 dp screen lets long screens show most of their content without scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class PolicyScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestApp.closeAll()

    /**
     * Checks the current tree once, without waiting.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    private fun waitFor(text: String) = until { shown(text) }

    /**
     * Needs exactly one node with the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Uses the top bar's back icon, found by its content description. This differs from the form's
     * Back button, which is found by its text.
     */
    private fun back() = compose.onNodeWithContentDescription("Back").performClick()

    @Test
    fun dashboardGroupsSearchesOpensAndCalls() {
        TestApp.reset()
        val agent = TestApp.register()
        // Days to expiry place one policy in each group: -3 is expired, 5 falls in 0-7, 10 in
        // 8-15, 20 in 16-30 and 100 is active. Fay is the draft.
        save(policy(agent.id, "Ann", -3))
        save(policy(agent.id, "Bob", 5, vehicle = "WP KA-1111"))
        save(policy(agent.id, "Cal", 10, nic = "200012345678"))
        save(policy(agent.id, "Dan", 20, mobile = "0719998888"))
        save(policy(agent.id, "Eve", 100))
        save(policy(agent.id, "Fay", 60, mobile = "12"), asDraft = true)
        TestApp.launch()
        waitFor("Expired (1)")
        listOf(
            "Expiring in 0-7 days (1)", "Expiring in 8-15 days (1)", "Expiring in 16-30 days (1)", "Active (1)",
            "Drafts (1)", "Expired", "5 days", "10 days", "20 days", "100 days", "Draft", "Trial: 90 days left",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        // Name, vehicle, NIC and mobile each narrow the list to one policy.
        val search = compose.onNodeWithText("Search …")
        // The search matches case-insensitively on part of the name, vehicle, NIC or mobile, e.g.
        // "ka-11" finds WP KA-1111. Each query waits until its policy is the only one shown.
        for ((query, name) in listOf("ann" to "Ann", "ka-11" to "Bob", "2000123" to "Cal", "99988" to "Dan")) {
            search.performTextClearance()
            search.performTextInput(query)
            until { listOf("Ann", "Bob", "Cal", "Dan", "Eve", "Fay").filter(::shown) == listOf(name) }
        }
        search.performTextClearance()
        waitFor("Fay")

        // Index 1 dials a policy with the default mobile, normalised to +94. Index 5 is Fay, whose
        // mobile "12" is refused with a toast.
        compose.onAllNodesWithText("Call")[1].performClick()
        val dial = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+94771234567", dial.dataString)
        compose.onAllNodesWithText("Call")[5].performClick()
        assertEquals("No valid mobile number on this policy", ShadowToast.getTextOfLatestToast())

        // Each pair opens a screen, waits for its title, and then goes back to the dashboard.
        for ((open, title) in listOf("Bob" to "Policy detail", "New policy" to "Policy · Step 1 of 5", "📊" to "Reports", "⚙️" to "Settings")) {
            click(open)
            waitFor(title)
            back()
            waitFor("Expired (1)")
        }
    }

    /**
     * Appends to the field without clearing it first.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    @Test
    fun policyFormWalksItsStepsPicksDocumentsAndSaves() {
        TestApp.reset()
        val agent = TestApp.register()
        val scenario = TestApp.launch()
        waitFor("New policy")
        click("New policy")
        waitFor("Policy · Step 1 of 5")
        // On an empty form, a draft needs a name, NIC or vehicle number, and a full save first
        // asks for a title.
        click("Save as draft")
        waitFor("Enter at least a name, NIC, or vehicle number to save a draft")
        click("Save policy")
        waitFor("Select a title")

        click("Mr")
        type("Customer name", "Nina Perera")
        type("Email", "nina@example.com")
        type("Mobile", "0771234567")
        type("NIC", "901234567V")
        click("Next")
        waitFor("Policy · Step 2 of 5")
        // The form's own Back button returns to step 1 with the typed name kept.
        click("Back")
        waitFor("Nina Perera")
        click("Next")
        type("Address line 1", "1 Main St")
        type("Address line 2", "Kandy")
        type("Address line 3", "Central")
        click("Next")
        waitFor("Vehicle")
        click("CAR")
        // Typed in lowercase; it is saved as CAB-1234, as the check below shows.
        type("Vehicle number", "cab-1234")
        click("Next")
        waitFor("Beneficiary")
        type("Beneficiary name", "Ravi")
        type("Beneficiary NIC", "911234567V")
        click("SPOUSE")
        click("Next")
        waitFor("Policy · Step 5 of 5")
        // The default issue date is cleared first, so typing replaces it. The expiry then follows
        // at one year after the typed date.
        compose.onNodeWithText("Issue date (yyyy-MM-dd)").performTextClearance()
        val issue = LocalDate.now().minusMonths(1)
        type("Issue date (yyyy-MM-dd)", PolicyDates.format(issue))
        waitFor("Expiry: " + PolicyDates.display(PolicyDates.format(issue.plusYears(1))))
        // Each picker sends ACTION_OPEN_DOCUMENT. Answering it with a content Uri shows the file
        // name, and the Uri string is saved as the path.
        for ((button, file) in listOf("Pick NIC front" to "front.jpg", "Pick NIC rear" to "rear.jpg", "Pick VRC" to "vrc.pdf")) {
            click(button)
            scenario.onActivity {
                val started = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
                shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/$file")))
            }
            waitFor(file)
        }
        click("Save policy")
        waitFor("Policy detail")
        waitFor("Download VRC · vrc.pdf")
        val saved = runBlocking { AppDatabase.get(TestApp.app).policyDao().listByAgent(agent.id) }.single()
        assertEquals(listOf("MR", "CAB-1234", PolicyDates.format(issue.plusYears(1)), "content://docs/front.jpg", "content://docs/rear.jpg", "content://docs/vrc.pdf"),
            listOf(saved.title, saved.vehicleNumber, saved.expiryDate, saved.nicFrontPath, saved.nicRearPath, saved.vrcPath))
        // Back on the dashboard, the resume refresh lists the saved policy.
        back()
        waitFor("Active (1)")
        compose.onNodeWithText("Nina Perera").assertExists()
    }

    @Test
    fun policyDetailContactsRenewsDownloadsEditsAndDeletes() {
        TestApp.reset()
        val agent = TestApp.register()
        // A real file is saved as the NIC front path, so download can copy it and delete can
        // remove it.
        val front = File(TestApp.app.filesDir, "front.jpg").apply { writeText("front scan") }
        save(policy(agent.id, "Bob", 5).copy(nicFrontPath = front.path))
        val db = AppDatabase.get(TestApp.app)
        val scenario = TestApp.launch()
        waitFor("Bob")
        click("Bob")
        waitFor("Policy detail")
        // Shows the detail formatting: address lines joined, vehicle as type · number, and the
        // relationship lowercased in brackets.
        listOf("901234567V", "0771234567", "c@example.com", "1 Main St, Kandy, Central", "CAR · CAB-1234", "Ben (spouse)",
            PolicyDates.display(PolicyDates.format(LocalDate.now().plusDays(5))), "5 days", "No reminders sent yet",
        ).forEach { compose.onNodeWithText(it).assertExists() }

        click("Call customer")
        waitFor("Call initiated to 0771234567")
        assertEquals("tel:+94771234567", shadowOf(TestApp.app).nextStartedActivity.dataString)
        // The message field starts with text of its own, so it is cleared before typing.
        compose.onNodeWithText("Message").performTextClearance()
        type("Message", "Renew now")
        click("Send SMS")
        waitFor("SMS reminder logged")
        val sms = shadowOf(TestApp.app).nextStartedActivity
        // The SMS intent uses smsto with the number without a plus sign. The WhatsApp link
        // URL-encodes the space in the text as %20.
        assertEquals(listOf(Intent.ACTION_SENDTO, "smsto:94771234567", "Renew now"), listOf(sms.action, sms.dataString, sms.getStringExtra("sms_body")))
        click("Send WhatsApp")
        waitFor("WHATSAPP reminder logged")
        assertEquals("https://wa.me/94771234567?text=Renew%20now", shadowOf(TestApp.app).nextStartedActivity.dataString)
        // Three nodes with the text mean the reminder logs have rendered next to the field.
        until { compose.onAllNodesWithText("Renew now").fetchSemanticsNodes().size == 3 }
        val logs = runBlocking { db.reminderLogDao().listByAgent(agent.id) }
        assertEquals(setOf("CALL", "SMS", "WHATSAPP"), logs.map { it.channel }.toSet())
        // With no messaging app, Send SMS says so instead of crashing.
        shadowOf(TestApp.app).checkActivities(true)
        click("Send SMS")
        assertEquals("Unable to open SMS app", ShadowToast.getTextOfLatestToast())
        shadowOf(TestApp.app).checkActivities(false)

        val out = File(TestApp.app.cacheDir, "saved.jpg")
        click("Download NIC front · front.jpg")
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            // The save dialog proposes a file name built from the document kind and the source
            // extension.
            assertEquals("nic-front-document.jpg", started.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        }
        waitFor("Document saved")
        assertEquals("front scan", out.readText())
        // The file chosen in the save dialog still gets the document when the activity is recreated meanwhile.
        out.delete()
        click("Download NIC front · front.jpg")
        lateinit var pending: Intent
        scenario.onActivity { pending = shadowOf(it).nextStartedActivityForResult.intent }
        // The activity is recreated between starting the dialog and receiving its result. The
        // result is then delivered to the new instance.
        scenario.recreate()
        scenario.onActivity { shadowOf(it).receiveResult(pending, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out))) }
        // The download resumes on the main looper, which runs only while the test idles it.
        until { compose.waitForIdle(); out.isFile && out.readText() == "front scan" }

        click("Mark renewed")
        waitFor("Marked as renewed — new term started")
        // Renewing starts a new term that expires one year from today.
        waitFor(PolicyDates.display(PolicyDates.format(LocalDate.now().plusYears(1))))
        val renewed = runBlocking { db.policyDao().getById("Bob") }!!
        assertEquals("ACTIVE", renewed.status)
        assertTrue(renewed.renewedAt != null)

        click("Edit policy")
        waitFor("Policy · Step 1 of 5")
        waitFor("Bob")
        compose.onNodeWithText("Bob").performTextReplacement("Bobby")
        click("Save policy")
        until { !shown("Save policy") && shown("Bobby") }
        // Editing keeps the renewal time and creation time.
        assertEquals(renewed.copy(customerName = "Bobby"), runBlocking { db.policyDao().getById("Bob") }!!.copy(updatedAt = renewed.updatedAt))
        click("Delete policy")
        click("Delete")
        waitFor("No policies yet")
        // Deleting removes the policy, its reminder logs and the stored front scan.
        assertEquals(listOf(null, 0, false), runBlocking { listOf(db.policyDao().getById("Bob"), db.reminderLogDao().listByAgent(agent.id).size, front.exists()) })
    }

    @Test
    fun reportsCountAndOpenUpcomingPolicies() {
        TestApp.reset()
        val agent = TestApp.register()
        // Ann has lapsed. Bob is within 7 days. Bob and Cal are within 30 days. Dan is renewed,
        // and Eve is outside both windows. The draft Fay is not counted, so Active is 4.
        for ((name, days) in listOf("Ann" to -3L, "Bob" to 5L, "Cal" to 20L, "Dan" to 10L, "Eve" to 100L)) save(policy(agent.id, name, days))
        save(policy(agent.id, "Fay", 3), asDraft = true)
        runBlocking { TestApp.app.policyRepository.markRenewed("Dan", agent.id) }
        TestApp.launch()
        waitFor("📊")
        click("📊")
        waitFor("Next 30 days")
        listOf("Next 7 days", "Upcoming renewals: 1", "Upcoming renewals: 2").forEach { compose.onNodeWithText(it).assertExists() }
        // Each summary line appears on two nodes. Bob's line also appears twice because he is
        // within both 7 and 30 days, while Cal's appears only once.
        listOf("Renewed this month: 1", "Lapsed: 1", "Active: 4").forEach { assertEquals(2, compose.onAllNodesWithText(it).fetchSemanticsNodes().size) }
        val line = { name: String, days: Long -> "$name · CAB-1234 · " + PolicyDates.display(PolicyDates.format(LocalDate.now().plusDays(days))) }
        assertEquals(listOf(2, 1), listOf(compose.onAllNodesWithText(line("Bob", 5)).fetchSemanticsNodes().size, compose.onAllNodesWithText(line("Cal", 20)).fetchSemanticsNodes().size))
        // Opening a line shows that policy's detail. Two backs then return through the reports
        // screen to the dashboard.
        click(line("Cal", 20))
        waitFor("Policy detail")
        back()
        waitFor("Next 7 days")
        back()
        waitFor("Expired (1)")
    }
}
