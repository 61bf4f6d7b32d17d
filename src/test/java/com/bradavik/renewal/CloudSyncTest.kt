/*
 * Runs the app's cloud features against a Python sync server, stubs/sync_server.py. The server is
 * started once for the class on a free port, keeps its state in sync-data.json inside a temporary
 * directory, and serves documents from files under it. Tests read that JSON to see what the app
 * pushed, and edit or delete it to change what the server knows. A second HttpCloudSync acts as
 * another device. start wipes both sides and waits until the server answers. The Compose tests
 * then launch MainActivity, while the other tests call repositories directly.
 */
package com.bradavik.renewal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.model.ReminderChannel
import com.bradavik.renewal.data.repository.AuthResult
import com.bradavik.renewal.data.sync.HttpCloudSync
import com.bradavik.renewal.viewmodel.DashboardViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The app's cloud jobs against the sync server's stand-in (stubs/sync_server.py), started on
 * 127.0.0.1 for this class and pointed at through the app's cloud URL setting.
 */
@RunWith(AndroidJUnit4::class)
class CloudSyncTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = TestApp.closeAll()

    companion object {
        // This one directory holds the server's data, its served files and its log, and it is
        // deleted after the class.
        private val dir: File = Files.createTempDirectory("sync-stand-in").toFile()
        private val data = File(dir, "sync-data.json")
        // Binding port 0 and closing the socket at once yields a port number to pass to the Python
        // process.
        private val port = ServerSocket(0).use { it.localPort }
        private val url = "http://127.0.0.1:$port"
        private lateinit var server: Process

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // vrc.pdf is served at docs/vrc.pdf, the relative path that the download test saves on
            // its policy.
            File(dir, "files/docs").mkdirs()
            File(dir, "files/docs/vrc.pdf").writeText("VRC scan")
            // The script path is relative, so the tests must run from the module directory with
            // python3 on the PATH. All output goes to server.log.
            server = ProcessBuilder(
                "python3", "stubs/sync_server.py", "--port", "$port",
                "--data", data.path, "--files", File(dir, "files").path,
            ).redirectErrorStream(true).redirectOutput(File(dir, "server.log")).start()
            // Tries to connect every 100 ms, up to 100 times (about 10 seconds). The first
            // successful connection returns from startStandIn.
            repeat(100) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
                Thread.sleep(100)
            }
            // Adds the server log to the failure message so the cause is visible.
            error("The stand-in did not start: " + File(dir, "server.log").readText())
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.destroy()
            dir.deleteRecursively()
        }
    }

    private val app get() = TestApp.app

    /** Empty server and app, cloud URL at the stand-in; waits until HttpCloudSync calls it. */
    private fun start() = runBlocking {
        // Deleting the file empties the server, because the server reads its state from that file,
        // as the later tests rely on.
        data.delete()
        TestApp.reset(url)
        withTimeout(10_000) {
            // Only this server's reply to an unknown identifier carries this message, so the loop
            // ends once the app's requests reach the server rather than failing on the network. It
            // throws after 10 seconds.
            while ((app.authRepository.requestPasswordReset("nobody@example.com") as? AuthResult.Error)
                    ?.message != "No agent is registered with that email or mobile"
            ) delay(50)
        }
    }

    /**
     * Parses the server's current state. This throws if nothing has been written yet.
     */
    private fun server() = JSONObject(data.readText())

    /** A valid policy with a random id (ids travel in the server's URLs). */
    private fun policy(agentId: String, name: String) =
        PolicyFixtures.policy(agentId, name, days = 365).copy(id = UUID.randomUUID().toString())

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registeringAndLoggingInPushTheAgent() = runBlocking<Unit> {
        start()
        // Signing in starts the server's licence check, so the server must know the agent by then.
        val watching = CompletableDeferred<Unit>()
        val knownAtSignIn = async(Dispatchers.IO) {
            val id = app.authRepository.currentAgentId
                .onEach { if (it == null) watching.complete(Unit) }
                .filterNotNull()
                .first()
            // Reads the server file at the moment the id first becomes non-null, so the result
            // shows whether the push happened before sign-in finished.
            data.exists() && server().getJSONObject("agents").has(id)
        }
        watching.await()
        val agent = TestApp.register()
        assertTrue(knownAtSignIn.await())
        assertEquals("agent@example.com", server().getJSONObject("agents").getJSONObject(agent.id).getString("email"))
        data.delete() // the server forgets the agent; logging in pushes it again
        app.authRepository.login("agent@example.com", "secret1")
        assertEquals(agent.passwordHash, server().getJSONObject("agents").getJSONObject(agent.id).getString("passwordHash"))
    }

    @Test
    fun savingLoggingAndDeletingPushToTheServer() = runBlocking<Unit> {
        start()
        val agent = TestApp.register()
        val repo = app.policyRepository
        val saved = repo.savePolicy(policy(agent.id, "Nimal Perera"), asDraft = false).getOrThrow()
        // Saving a full policy pushes it to the server under its id.
        assertEquals("Nimal Perera", server().getJSONObject("policies").getJSONObject(saved.id).getString("customerName"))
        val log = repo.logReminder(saved, ReminderChannel.SMS, "Renewal due")
        assertEquals("Renewal due", server().getJSONObject("reminderLogs").getJSONObject(log.id).getString("message"))
        repo.deletePolicy(saved.id, agent.id)
        assertFalse(server().getJSONObject("policies").has(saved.id))
        // Deleting removes the policy from the server and records its id as the first entry of
        // deletedPolicyIds.
        assertEquals(saved.id, server().getJSONArray("deletedPolicyIds").getJSONObject(0).getString("id"))
    }

    @Test
    fun dashboardAndSyncNowBringDownAndRemovePolicies() {
        start()
        val agent = TestApp.register()
        // A second client on the same URL acts as another device changing the server's data.
        val otherDevice = HttpCloudSync(baseUrlProvider = { url })
        // The local policy is pushed on save, then deleted from the other device, while a second
        // policy is added there. The dashboard's sync at launch must pull in the new one and drop
        // the local one.
        val local = runBlocking { app.policyRepository.savePolicy(policy(agent.id, "Local Only"), false).getOrThrow() }
        val second = policy(agent.id, "Kamal Silva")
        runBlocking {
            otherDevice.pushPolicies(agent.id, listOf(second))
            otherDevice.deletePolicy(local.id, agent.id)
        }
        TestApp.launch()
        waitForText("Kamal Silva")
        compose.onNodeWithText("Local Only").assertDoesNotExist()

        val third = policy(agent.id, "Sunil Fernando")
        runBlocking {
            otherDevice.pushPolicies(agent.id, listOf(third))
            otherDevice.deletePolicy(second.id, agent.id)
        }
        compose.onNodeWithText("⚙️").performClick()
        // Waiting for the URL means the settings screen has loaded.
        waitForText(url)
        compose.onNodeWithText("Sync now").performScrollTo().performClick()
        // After this sync the server holds only the third policy, since the first and second were
        // deleted, hence a count of 1.
        waitForText("Synced 1 policies")
        runBlocking {
            assertNotNull(app.policyRepository.getPolicy(third.id))
            assertNull(app.policyRepository.getPolicy(second.id))
        }
    }

    @Test
    fun loginOnANewDevicePullsTheAgentFromTheServer() {
        start()
        val agent = TestApp.register()
        // Wiping the app again leaves the agent only on the server, so login must fetch it.
        TestApp.reset(url)
        TestApp.launch()
        compose.onNodeWithText("Email or mobile").performTextInput("agent@example.com")
        compose.onNodeWithText("Password").performTextInput("secret1")
        compose.onNodeWithText("Log in").performClick()
        // Waits for the dashboard's sync to end: app work still running would block DataStore for the next test.
        waitForText("Synced 0 policies")
        val pulled = runBlocking { AppDatabase.get(app).agentDao().getByEmail("agent@example.com") }
        // Only updatedAt may differ between the pulled agent and the registered one.
        assertEquals(agent, pulled?.copy(updatedAt = agent.updatedAt))
    }

    @Test
    fun agentDisabledOnTheServerIsSignedOutOnSync() {
        start()
        val agent = TestApp.register()
        // Disables the agent in the server's file.
        val state = server()
        state.getJSONObject("agents").getJSONObject(agent.id).put("enabled", false)
        data.writeText(state.toString())
        // Creating the ViewModel starts its sync. Each poll runs the main looper so that sync can
        // finish and set the message.
        val vm = DashboardViewModel(app.authRepository, app.policyRepository, app.licenseRepository)
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.state.value.message == "Account disabled by admin"
        }
        runBlocking {
            // The session is gone, and a later local login gives the same refusal, so the disabled
            // flag was stored on the device.
            assertNull(app.authRepository.currentAgentId.first())
            assertEquals(
                AuthResult.Error("Account disabled by admin"),
                app.authRepository.login("agent@example.com", "secret1"),
            )
        }
    }

    @Test
    fun forgotPasswordShowsTheServersMessageAndError() {
        start()
        TestApp.register()
        runBlocking { app.authRepository.logout() }
        TestApp.launch()
        compose.onNodeWithText("Forgot password?").performClick()
        compose.onNodeWithText("Email or mobile").performTextInput("agent@example.com")
        compose.onNodeWithText("Send reset request").performClick()
        waitForText("Reset request sent. Your admin will contact you.")
        // The server records the identifier as given in its resetRequests list.
        assertEquals("agent@example.com", server().getJSONArray("resetRequests").getJSONObject(0).getString("identifier"))
        // The field is found by its current text, which is then replaced with an unregistered
        // address.
        compose.onNodeWithText("agent@example.com").performTextReplacement("someone@example.com")
        compose.onNodeWithText("Send reset request").performClick()
        waitForText("No agent is registered with that email or mobile")
    }

    @Test
    fun licenceKeyIsSentAndTheRefusalShown() {
        start()
        val agent = TestApp.register()
        runBlocking {
            // The trial ended a second ago. The login after it sends that ended trial to the
            // server.
            AppDatabase.get(app).agentDao().upsert(agent.copy(trialExpiresAt = System.currentTimeMillis() - 1_000))
            // Logging in pushes the agent with its ended trial.
            app.authRepository.login("agent@example.com", "secret1")
        }
        TestApp.launch()
        waitForText("No active license")
        // The screen then puts the stored key (none) in the field; typing waits for that.
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithText("License key").performTextInput("ABCD-1234")
        compose.onNodeWithText("Activate").performClick()
        waitForText("License key not recognised")
    }

    @Test
    fun documentOnTheServerDownloadsFromTheDetailScreen() {
        start()
        val agent = TestApp.register()
        val saved = runBlocking {
            // This path is relative and does not exist on the device, so the Download button must
            // fetch the file from the server's files.
            app.policyRepository.savePolicy(policy(agent.id, "Nimal Perera").copy(vrcPath = "docs/vrc.pdf"), false).getOrThrow()
        }
        val scenario = TestApp.launch()
        waitForText("Synced 1 policies")
        compose.onNodeWithText("Nimal Perera").performClick()
        compose.onNodeWithText("Download VRC · vrc.pdf").performScrollTo().performClick()
        // The save dialog hands back a content Uri; Robolectric writes what the app sends to it here.
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/${saved.id}")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(picked, out)
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Answers the save dialog the app started with the picked Uri, as if the user had
            // chosen it.
            shadow.receiveResult(
                shadow.nextStartedActivityForResult.intent,
                Activity.RESULT_OK,
                Intent().setData(picked),
            )
        }
        waitForText("Document saved")
        assertEquals("VRC scan", out.toString())
    }
}
