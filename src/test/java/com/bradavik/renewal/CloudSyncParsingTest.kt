/*
 * Tests how HttpCloudSync maps HTTP answers to results. Each test instance starts a JDK HttpServer
 * on a free port at 127.0.0.1. Its one handler answers every path with the current status and body
 * fields and records the request path. answer sets those two fields, then blocks on a suspend call
 * made to an HttpCloudSync aimed at that server, so every request sees the canned reply set just
 * before it. JUnit makes a new instance per test, so each test gets its own server, which is
 * stopped afterwards.
 */
package com.bradavik.renewal

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.sync.HttpCloudSync
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * How HttpCloudSync reads the server's answers: statuses, error bodies and missing fields, served
 * as canned bodies from 127.0.0.1; and the path a server document is fetched from.
 */
@RunWith(AndroidJUnit4::class)
class CloudSyncParsingTest {
    /**
     * These fields are written by the test thread before each call and read by the server's
     * handler thread while it answers.
     */
    private var status = 200
    private var body = ""
    private var path = ""
    /**
     * Port 0 lets the system pick a free port; the real port is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            path = exchange.requestURI.path
            val bytes = body.toByteArray()
            // A length of -1 tells HttpExchange there is no body, which is how the empty answer to
            // a reset request is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val cloud = HttpCloudSync(baseUrlProvider = { "http://127.0.0.1:${server.address.port}" })
    private val agent = Agent(id = "a1", fullName = "Test Agent", email = "agent@example.com", mobile = "+94712345678", passwordHash = "")

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the reply, then runs the call with the client as receiver, e.g. answer(500, "boom") {
     * syncFull(...) }.
     */
    private fun <T> answer(code: Int, text: String, call: suspend HttpCloudSync.() -> T): T {
        status = code
        body = text
        return runBlocking { cloud.call() }
    }

    @Test
    fun syncAnswersByStatusAndWithFieldsMissing() {
        // A 403 with a JSON error gives ok false, agentEnabled false, and the error text as the
        // message.
        val disabled = answer(403, """{"error":"Account disabled by admin"}""") { syncFull(agent, emptyList(), emptyList()) }
        assertEquals(Triple(false, false, "Account disabled by admin"), Triple(disabled.ok, disabled.agentEnabled, disabled.message))
        // A non-JSON 500 keeps agentEnabled true and builds the message from the status and the
        // raw body.
        val failed = answer(500, "boom") { syncFull(agent, emptyList(), emptyList()) }
        assertEquals(Triple(false, true, "Sync failed (500): boom"), Triple(failed.ok, failed.agentEnabled, failed.message))
        // A 200 whose body is not JSON is still not ok.
        assertFalse(answer(200, "<html>") { syncFull(agent, emptyList(), emptyList()) }.ok)

        // An empty object is a successful sync with defaults: the agent is enabled, the lists are
        // empty, there is no access and there are no trial fields.
        val empty = answer(200, "{}") { syncFull(agent, emptyList(), emptyList()) }
        assertTrue(empty.ok && empty.agentEnabled && empty.policies.isEmpty() && empty.deletedPolicyIds.isEmpty())
        assertFalse(empty.accessGranted || empty.onTrial)
        assertNull(empty.trialExpiresAt)
        assertNull(empty.trialDaysLeft)

        // Trial dates missing at the top level come from the agent; onTrial alone grants access.
        val sparse = answer(
            200,
            """{"agent":{"enabled":false,"trialStartedAt":5,"trialExpiresAt":9},"onTrial":true,
               "policies":[{"id":"p1","agentId":"a1","renewedAt":null}],"reminderLogs":[{"id":"r1","policyId":"p1","agentId":"a1"}]}""",
        ) { syncFull(agent, emptyList(), emptyList()) }
        // enabled false inside the nested agent object sets agentEnabled.
        assertFalse(sparse.agentEnabled)
        assertTrue(sparse.accessGranted)
        assertEquals(listOf(5L, 9L), listOf(sparse.trialStartedAt, sparse.trialExpiresAt))
        val policy = sparse.policies.single()
        // A policy with only id, agentId and renewedAt is filled with the defaults MR, MOTOR_BIKE,
        // SPOUSE and DRAFT.
        assertEquals(listOf("MR", "MOTOR_BIKE", "SPOUSE", "DRAFT"), listOf(policy.title, policy.vehicleType, policy.beneficiaryRelationship, policy.status))
        assertNull(policy.vrcPath)
        assertNull(policy.renewedAt)
        assertNull(sparse.reminderLogs.single().daysBeforeExpiry)
    }

    @Test
    fun resetAnswersAndErrorBodies() {
        assertEquals("Sent to admin", answer(200, """{"message":"Sent to admin"}""") { requestPasswordReset("agent@example.com") })
        // An empty 200 body gives the default confirmation text.
        assertEquals("Reset request submitted", answer(200, "") { requestPasswordReset("agent@example.com") })
        // A reset error throws instead of returning: the JSON error becomes the exception message,
        // while a non-JSON body gives a message built from the status.
        val unknown = runCatching { answer(404, """{"error":"No such agent"}""") { requestPasswordReset("x@example.com") } }
        assertEquals("No such agent", unknown.exceptionOrNull()?.message)
        val broken = runCatching { answer(502, "Bad gateway") { requestPasswordReset("x@example.com") } }
        assertEquals("Reset request failed (502)", broken.exceptionOrNull()?.message)
    }

    @Test
    fun licenceAnswersAndErrorBodies() {
        // activateLicense never throws here. A refusal uses the body's error, a non-JSON body is
        // used as is, and an empty object gives "Activation failed".
        val refused = answer(400, """{"error":"License key not recognised","licensed":false}""") { activateLicense("a1", "abcd") }
        assertEquals(Triple(false, false, "License key not recognised"), Triple(refused.ok, refused.licensed, refused.message))
        assertEquals("Bad gateway", answer(502, "Bad gateway") { activateLicense("a1", "abcd") }.message)
        assertEquals("Activation failed", answer(400, "{}") { activateLicense("a1", "abcd") }.message)

        // A failed status check reports only the status code and ignores the body's error.
        assertEquals("License check failed (404)", answer(404, """{"error":"Agent not found"}""") { fetchLicenseStatus("a1") }.message)
        val trial = answer(200, """{"licensed":false,"onTrial":true,"trialExpiresAt":9,"trialDaysLeft":null}""") { fetchLicenseStatus("a1") }
        assertTrue(trial.ok && trial.accessGranted && !trial.licensed)
        assertEquals(9L, trial.trialExpiresAt)
        assertNull(trial.trialDaysLeft)
    }

    @Test
    fun agentJsonFromAuthenticate() {
        // One day in milliseconds: 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val sparse = answer(200, """{"id":"a1","email":"agent@example.com","createdAt":1000}""") { authenticate("agent@example.com", "secret1") }
        // Without trial fields, the trial starts at createdAt (1000) and ends 90 days later: 1000
        // + 7,776,000,000 = 7,776,001,000.
        assertEquals(listOf(1000L, 1000L + 90 * day), listOf(sparse?.trialStartedAt, sparse?.trialExpiresAt))
        assertTrue(sparse!!.enabled)
        // A given trialStartedAt replaces createdAt as the base for the 90-day expiry.
        val started = answer(200, """{"id":"a1","createdAt":1000,"trialStartedAt":2000}""") { authenticate("agent@example.com", "secret1") }
        assertEquals(2000L + 90 * day, started?.trialExpiresAt)
        // An answer without an id, or a 401, gives null instead of an agent.
        assertNull(answer(200, """{"email":"agent@example.com"}""") { authenticate("agent@example.com", "secret1") })
        assertNull(answer(401, """{"error":"Incorrect password"}""") { authenticate("agent@example.com", "wrong") })
    }

    @Test
    fun documentPathStartingWithSlashIsFetchedUnderTheFilesRoute() {
        // Resetting with this server's URL makes the app's repository send its requests here.
        TestApp.reset("http://127.0.0.1:${server.address.port}")
        val out = File(TestApp.app.cacheDir, "vrc.pdf")
        // An absolute path from another device's files is not on this one, so it comes from the server.
        val saved = answer(200, "VRC scan") { TestApp.app.policyRepository.exportDocument("/docs/vrc.pdf", Uri.fromFile(out), "a1") }
        assertTrue(saved.isSuccess)
        // The recorded path shows that the leading-slash path was appended to /api/app/files, and
        // the output file holds the reply body.
        assertEquals("/api/app/files/docs/vrc.pdf" to "VRC scan", path to out.readText())
    }
}
