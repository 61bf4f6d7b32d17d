/*
 * Checks the trial arithmetic with a fixed clock, then walks one registered agent through the
 * licence gate: live trial, missing or ended trial, a refused key, synced licence states, and an
 * unreachable sync server. State is changed by writing agent rows through the DAO and feeding
 * licence info as if it came from sync. The test resets again at the end because it leaves sync
 * switched on.
 */
package com.bradavik.renewal.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.TestApp
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.repository.LicenseGateState
import com.bradavik.renewal.data.sync.CloudLicenseInfo
import com.bradavik.renewal.data.util.TrialPeriod
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The licence gate's branches and the trial arithmetic they rest on. */
@RunWith(AndroidJUnit4::class)
class LicenseGateTest {
    private val licenses get() = TestApp.app.licenseRepository
    private val day = TimeUnit.DAYS.toMillis(1)

    /**
     * Falls back to the state's text when the gate isn't Locked, so a failed assertion shows which
     * state came back.
     */
    private fun title(gate: LicenseGateState) = (gate as? LicenseGateState.Locked)?.title ?: gate.toString()

    @Test
    fun trialPeriodArithmetic() {
        val now = 1_700_000_000_000L
        assertEquals(now + 90 * day, TrialPeriod.expiresAt(now))
        assertFalse(TrialPeriod.isActive(null, now))
        // A null expiry, or one equal to now, is inactive; the trial is active only while its
        // expiry is strictly later than now.
        assertFalse(TrialPeriod.isActive(now, now))
        assertTrue(TrialPeriod.isActive(now + 1, now))
        // Partial days round up: 1 ms left gives 1 and a day and a half gives 2, while null or no
        // time left gives 0.
        assertEquals(listOf(0, 0, 1, 2, 90), listOf(null, now, now + 1, now + day + day / 2, now + 90 * day)
            .map { TrialPeriod.daysLeft(it, now) })
    }

    @Test
    fun gateLocksOnceTheTrialEndsAndNoKeyDateOrSettingOpensIt() = runBlocking {
        TestApp.reset()
        val agent = TestApp.register()
        val dao = AppDatabase.get(TestApp.app).agentDao()
        assertEquals(90, (licenses.evaluateGate(agent.id) as LicenseGateState.Trial).daysLeft)
        // An expiry of zero and a real past expiry lock with different titles.
        dao.upsert(agent.copy(trialExpiresAt = 0L))
        assertEquals("Activate your license", title(licenses.evaluateGate(agent.id)))
        dao.upsert(agent.copy(trialExpiresAt = System.currentTimeMillis() - 1))
        assertEquals("Free trial ended", title(licenses.evaluateGate(agent.id)))
        // Offline, a key is sent and refused; the gate stays shut.
        assertFalse(licenses.activate(agent.id, "ANY-KEY").licensed)
        assertEquals("Free trial ended", title(licenses.evaluateGate(agent.id)))
        val past = System.currentTimeMillis() - day
        // Synced licences whose expiry has passed lock as expired whether their status is ACTIVE
        // or EXPIRED; REVOKED gets its own title. revalidateOnline = false keeps each check local.
        listOf("ACTIVE" to "License expired", "EXPIRED" to "License expired", "REVOKED" to "License revoked")
            .forEach { (status, expected) ->
                licenses.applyFromSync(false, CloudLicenseInfo(licenseKey = "K", status = status, expiresAt = past))
                assertEquals(status, expected, title(licenses.evaluateGate(agent.id, revalidateOnline = false)))
            }
        // Sync on against a local port this test opened and closed (nothing answers): still locked.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        TestApp.app.policyRepository.saveSyncSettings("http://127.0.0.1:$port", true)
        // With the server unreachable, neither the gate check nor an explicit revalidate unlocks.
        assertTrue(licenses.evaluateGate(agent.id) is LicenseGateState.Locked)
        assertTrue(licenses.revalidate(agent.id) is LicenseGateState.Locked)
        // Restores sync off and the default URL so later tests don't call the closed port.
        TestApp.reset()
    }
}
