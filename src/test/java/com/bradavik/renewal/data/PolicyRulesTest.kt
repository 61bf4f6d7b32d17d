/*
 * Tests the date and status rules on a fixed calendar day, then the policy repository's save,
 * renew, delete and report operations against the real database. Fixture policies take an agent,
 * an id and an expiry offset in days from today. Repository tests start from TestApp.reset and
 * assert on both returned values and the rows read back through the DAOs.
 */
package com.bradavik.renewal.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.PolicyFixtures.policy
import com.bradavik.renewal.PolicyFixtures.save
import com.bradavik.renewal.TestApp
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.model.PolicyStatus
import com.bradavik.renewal.data.model.ReminderChannel
import com.bradavik.renewal.data.util.PolicyDates
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PolicyRulesTest {
    private val repo get() = TestApp.app.policyRepository
    private val db get() = AppDatabase.get(TestApp.app)
    /**
     * Expected dates for saved policies are built from this value, which is fixed when the test
     * class is created.
     */
    private val today = LocalDate.now()

    @Test
    fun statusAndDashboardGroupsFollowTheExpiryBands() {
        // A fixed reference day is passed as the current date, so the status bands don't depend on
        // the clock.
        val d = LocalDate.of(2024, 1, 1)
        // Arguments are expiry, draft flag, renewed flag and today. Expiry before today is
        // EXPIRED, today through day 30 is EXPIRING_SOON, day 31 is ACTIVE, the draft flag wins
        // over the renewed flag, and a renewed policy stays RENEWED even after expiry.
        assertEquals(
            listOf(PolicyStatus.EXPIRED, PolicyStatus.EXPIRING_SOON, PolicyStatus.EXPIRING_SOON, PolicyStatus.ACTIVE, PolicyStatus.DRAFT, PolicyStatus.RENEWED),
            listOf(
                PolicyDates.computeStatus(d.minusDays(1), false, false, d), PolicyDates.computeStatus(d, false, false, d),
                PolicyDates.computeStatus(d.plusDays(30), false, false, d), PolicyDates.computeStatus(d.plusDays(31), false, false, d),
                PolicyDates.computeStatus(d, true, true, d), PolicyDates.computeStatus(d.minusDays(9), false, true, d),
            ),
        )
        // A term lasts one year, a leap-day issue ends on the last day of February, and an empty
        // issue date counts from today.
        assertEquals(listOf("2025-02-28", PolicyDates.format(today.plusYears(1))), listOf(PolicyDates.expiryFromIssue("2024-02-29"), PolicyDates.expiryFromIssue("")))

        val at = { name: String, days: Long -> policy("a", name, days) }
        // Bands: past expiry, 0–7, 8–15, 16–30 days, then 31 or more together with unparseable
        // dates; drafts and renewed policies are grouped apart whatever their dates.
        val groups = PolicyDates.groupForDashboard(
            listOf(
                at("x1", -1), at("w0", 0), at("w7", 7), at("f8", 8), at("f15", 15), at("m16", 16), at("m30", 30), at("a31", 31),
                at("bad", 0).copy(expiryDate = "soon"), at("dr", -5).copy(isDraft = true, status = "DRAFT"), at("rn", -5).copy(status = "RENEWED"),
            ),
        )
        assertEquals(
            listOf(listOf("x1"), listOf("w0", "w7"), listOf("f8", "f15"), listOf("m16", "m30"), listOf("a31", "bad"), listOf("dr"), listOf("rn")),
            with(groups) { listOf(expired, expiringWithin7, expiringWithin15, expiringWithin30, activeDistant, drafts, renewed) }.map { g -> g.map { it.id } },
        )
        // Grouping also sets the status on the returned policies.
        assertEquals(listOf("EXPIRED", "EXPIRING_SOON", "ACTIVE"), listOf(groups.expired[0].status, groups.expiringWithin7[0].status, groups.activeDistant[0].status))

        val p = policy("a", "Nina Perera", 1, nic = "901234567V", vehicle = "WP CAB-1234", mobile = "0771234567")
        // Matches the name and NIC suffix case-insensitively, part of the vehicle number and a
        // mobile prefix; a blank query matches anything, and digits that aren't in the mobile
        // don't.
        assertEquals(listOf(true, true, true, true, true, false), listOf("NINA", "cab-12", "4567v", "077123", " ", "0772").map { PolicyDates.matchesQuery(p, it) })
    }

    @Test
    fun savePolicyValidatesEveryFieldAndTheDraftRule() = runBlocking {
        TestApp.reset()
        val ok = policy("a", "Nina", 100)
        val cases = listOf(
            ok.copy(title = "") to "Select a title",
            ok.copy(customerName = " ") to "Customer name is required",
            ok.copy(customerEmail = "nina@") to "Valid customer email is required",
            ok.copy(customerMobile = "12345") to "Valid customer mobile is required",
            ok.copy(customerNic = "12345678V") to "Valid NIC is required (9 digits + V/X or 12 digits)",
            ok.copy(addressLine3 = "") to "All address lines are required",
            ok.copy(vehicleType = "") to "Select vehicle type",
            ok.copy(vehicleNumber = "CAB1") to "Valid vehicle number required (e.g. CAA-1234 or WP CAB-5678)",
            ok.copy(beneficiaryName = "") to "Beneficiary name is required",
            ok.copy(beneficiaryNic = "x") to "Valid beneficiary NIC is required",
            ok.copy(beneficiaryRelationship = "") to "Select beneficiary relationship",
            ok.copy(issueDate = "2024-13-01") to "Invalid issue date",
        )
        // Each case breaks one field, and the failure's exception message names that field.
        for ((p, message) in cases) assertEquals(message, repo.savePolicy(p, false).exceptionOrNull()?.message)
        val blank = ok.copy(customerName = "", customerNic = "", vehicleNumber = "")
        // A draft needs a name, NIC or vehicle number; none of the refused saves wrote a row.
        assertEquals("Enter at least a name, NIC, or vehicle number to save a draft", repo.savePolicy(blank, true).exceptionOrNull()?.message)
        assertTrue(db.policyDao().listByAgent("a").isEmpty())

        // A draft skips the other checks (mobile "1" is accepted), and its NIC is trimmed and
        // upper-cased.
        val draft = repo.savePolicy(blank.copy(customerNic = " 901234567v ", customerMobile = "1"), true).getOrThrow()
        assertEquals(listOf(true, "DRAFT", "901234567V"), listOf(draft.isDraft, draft.status, draft.customerNic))
        // The vehicle number is trimmed and upper-cased, and empty dates become today and one year
        // on.
        val full = repo.savePolicy(ok.copy(vehicleNumber = " wp cab-1234 ", issueDate = "", expiryDate = ""), false).getOrThrow()
        assertEquals(listOf("WP CAB-1234", PolicyDates.format(today), PolicyDates.format(today.plusYears(1)), "ACTIVE"), listOf(full.vehicleNumber, full.issueDate, full.expiryDate, full.status))
        // Saving again keeps createdAt and recomputes the status: an expiry 3 days away becomes
        // EXPIRING_SOON.
        val again = repo.savePolicy(full.copy(expiryDate = PolicyDates.format(today.plusDays(3))), false).getOrThrow()
        assertEquals(listOf(full.createdAt, "EXPIRING_SOON"), listOf(again.createdAt, db.policyDao().getById("Nina")?.status))
    }

    @Test
    fun markRenewedStartsANewTermOnlyForTheOwner() = runBlocking {
        TestApp.reset()
        save(policy("a", "Old", -20).copy(isDraft = true), asDraft = true)
        // Renewing with the wrong agent or an unknown id returns null and leaves the draft
        // untouched.
        assertNull(repo.markRenewed("Old", "b"))
        assertNull(repo.markRenewed("none", "a"))
        assertEquals("DRAFT", db.policyDao().getById("Old")?.status)

        // Renewing clears the draft flag, starts a one-year term today, and stamps renewedAt equal
        // to updatedAt.
        repo.markRenewed("Old", "a")
        val p = db.policyDao().getById("Old")!!
        assertEquals(
            listOf(false, "ACTIVE", PolicyDates.format(today), PolicyDates.format(today.plusYears(1))),
            listOf(p.isDraft, p.status, p.issueDate, p.expiryDate),
        )
        assertTrue(p.renewedAt!! > 0 && p.renewedAt == p.updatedAt)
        // The new term stays in expiry tracking, so the policy is listed as Active, not Renewed.
        assertEquals(listOf("Old"), repo.dashboard("a").activeDistant.map { it.id })
    }

    @Test
    fun deletePolicyRemovesItsLogsAndLocalDocumentsOnlyForTheOwner() = runBlocking {
        TestApp.reset()
        val files = listOf("f.jpg", "r.jpg", "v.pdf").map { File(TestApp.app.filesDir, it).apply { writeText(it) } }
        val gone = save(policy("a", "Gone", 5).copy(nicFrontPath = files[0].path, nicRearPath = "file://" + files[1].path, vrcPath = files[2].path))
        val kept = save(policy("a", "Kept", 5))
        repo.logReminder(gone, ReminderChannel.SMS, "hi")
        repo.logReminder(kept, ReminderChannel.CALL, null)

        // A wrong owner or an unknown id returns false and leaves both the files and the row.
        assertFalse(repo.deletePolicy("Gone", "b"))
        assertFalse(repo.deletePolicy("none", "a"))
        assertTrue(files.all { it.exists() } && db.policyDao().getById("Gone") != null)

        assertTrue(repo.deletePolicy("Gone", "a"))
        assertNull(db.policyDao().getById("Gone"))
        assertTrue(files.none { it.exists() })
        // Only Kept's log remains, and a reminder logged without text reads back with an empty
        // message.
        assertEquals(listOf("Kept" to ""), db.reminderLogDao().listByAgent("a").map { it.policyId to it.message })
    }

    @Test
    fun reportsCountUpcomingRenewedLapsedAndActive() = runBlocking {
        TestApp.reset()
        for ((name, days) in listOf("t0" to 0L, "t7" to 7L, "t8" to 8L, "t30" to 30L, "t31" to 31L, "lapsed" to -1L)) save(policy("a", name, days))
        save(policy("a", "draft", 2), asDraft = true)
        // An instant on the last day of the previous month, which puts this renewal outside the
        // current month.
        val lastMonth = today.withDayOfMonth(1).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // A RENEWED row inserted directly: it is counted neither as upcoming nor as renewed this
        // month.
        db.policyDao().insert(policy("a", "oldRenewal", 3).copy(status = "RENEWED", renewedAt = lastMonth))
        repo.markRenewed(save(policy("a", "renewed", -40)).id, "a")
        // Another agent's policy, which no report should count.
        save(policy("b", "other", 1))

        val weekly = repo.weeklyReport("a")
        val monthly = repo.monthlyReport("a")
        assertEquals(listOf("Next 7 days", "Next 30 days"), listOf(weekly.periodLabel, monthly.periodLabel))
        // Weekly covers expiries 0–7 days and monthly 0–30; drafts, lapsed, distant and RENEWED
        // rows are left out.
        assertEquals(listOf("t0", "t7"), weekly.policies.map { it.id })
        assertEquals(listOf("t0", "t7", "t8", "t30"), monthly.policies.map { it.id })
        for (r in listOf(weekly, monthly)) {
            // Both reports count one renewal (today's), one lapsed policy and six active: the five
            // future policies plus the one just renewed.
            assertEquals(listOf(r.policies.size, 1, 1, 6), listOf(r.upcomingRenewals, r.renewedCount, r.lapsedCount, r.activeCount))
        }
    }
}
