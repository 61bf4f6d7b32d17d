/*
 * Calls the Room DAOs directly on the app database after TestApp.reset has emptied it. The tests
 * cover lookups, conflict handling on insert, sort order, counts, limits, and updates and deletes
 * scoped by agent, comparing whole rows wherever every column must survive a round trip.
 */
package com.bradavik.renewal.data

import android.database.sqlite.SQLiteConstraintException
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradavik.renewal.PolicyFixtures.policy
import com.bradavik.renewal.TestApp
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.ReminderLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DaoTest {
    private val db get() = AppDatabase.get(TestApp.app)

    @Test
    fun agentDaoLooksUpInsertsUpsertsAndDisables() = runBlocking {
        TestApp.reset()
        val dao = db.agentDao()
        val agent = Agent("a1", "Ann", "ann@example.com", "+94771234567", "hash", trialStartedAt = 5, trialExpiresAt = 9, updatedAt = 7)
        dao.insert(agent)
        // A plain insert with an existing id throws a constraint error instead of replacing; the
        // next line shows the stored row still has its first email.
        assertTrue(runCatching { dao.insert(agent.copy(email = "x@example.com")) }.exceptionOrNull() is SQLiteConstraintException)
        assertEquals(listOf(agent, agent, agent), listOf(dao.getById("a1"), dao.getByEmail("ann@example.com"), dao.getByMobile("+94771234567")))
        // Email lookup here is case-sensitive, so the case-insensitive login seen elsewhere must
        // normalise before reaching the DAO.
        assertNull(dao.getByEmail("ANN@example.com"))

        // Upsert replaces the existing row; the count stays at one.
        dao.upsert(agent.copy(fullName = "Ann B"))
        dao.setEnabled("a1", false)
        // Disabling an unknown id is silently a no-op.
        dao.setEnabled("none", false)
        assertEquals(agent.copy(fullName = "Ann B", enabled = false), dao.getById("a1"))
        assertEquals(1, dao.count())
    }

    @Test
    fun policyDaoScopesByAgentOrdersByExpiryAndWritesEveryColumn() = runBlocking {
        TestApp.reset()
        val dao = db.policyDao()
        // Setting the optional columns here lets the getById equality prove that each column is
        // written and read back.
        val late = policy("a", "late", 40).copy(nicFrontPath = "f", vrcPath = "v", createdAt = 1, updatedAt = 2)
        dao.insertAll(listOf(late, policy("a", "soon", 2), policy("b", "other", 1)))
        dao.insert(policy("a", "draft", 1).copy(isDraft = true, status = "DRAFT"))
        dao.insert(policy("a", "renewed", 5).copy(status = "RENEWED", renewedAt = 3))
        assertEquals(late, dao.getById("late"))
        // Sorted by expiry ascending: draft at 1 day, soon at 2, renewed at 5, late at 40; the
        // other agent's row is left out.
        assertEquals(listOf("draft", "soon", "renewed", "late"), dao.listByAgent("a").map { it.id })
        assertEquals(dao.listByAgent("a"), dao.observeByAgent("a").first())
        // Active tracking excludes both the draft and the renewed row.
        assertEquals(listOf("soon", "late"), dao.listActiveTracking("a").map { it.id })
        assertEquals(4, dao.countByAgent("a"))

        dao.update(late.copy(customerName = "Lee", renewedAt = 4))
        // The arguments are id, agent, status, updatedAt and renewedAt. The second call names the
        // wrong agent and changes nothing, so the row keeps the values from the first call.
        dao.updateStatus("soon", "a", "EXPIRED", 9, 8)
        dao.updateStatus("soon", "b", "ACTIVE", 10, null)
        assertEquals(listOf("Lee", 4L), dao.getById("late")!!.let { listOf(it.customerName, it.renewedAt) })
        assertEquals(listOf("EXPIRED", 9L, 8L), dao.observeById("soon").first()!!.let { listOf(it.status, it.updatedAt, it.renewedAt) })

        // Deleting with the wrong agent leaves "other" in place; deleteById then removes it with
        // no agent check.
        dao.delete("other", "a")
        dao.delete("late", "a")
        dao.deleteById("other")
        // observeById emits null once the row is gone.
        assertEquals(listOf(null, null), listOf(dao.getById("late"), dao.observeById("other").first()))
        assertEquals(3, dao.countByAgent("a"))
    }

    @Test
    fun reminderLogDaoOrdersNewestFirstCountsAndDeletes() = runBlocking {
        TestApp.reset()
        val dao = db.reminderLogDao()
        // Builds a log for agent "a" whose message is "m" plus the id; the sixth field is null
        // only for id "1".
        val log = { id: String, policyId: String, channel: String, sentAt: Long ->
            ReminderLog(id, policyId, "a", channel, "m$id", if (id == "1") null else 3, sentAt)
        }
        listOf(log("1", "p", "SMS", 100), log("2", "p", "SMS", 300), log("3", "p", "CALL", 200), log("4", "q", "SMS", 400)).forEach { dao.insert(it) }
        // Unlike the agent insert, inserting a reminder log with an existing id replaces the row.
        dao.insert(log("1", "p", "SMS", 100).copy(message = "edited"))
        // Newest sentAt first, within policy p only.
        assertEquals(listOf("2", "3", "1"), dao.observeByPolicy("p").first().map { it.id })
        assertEquals(log("1", "p", "SMS", 100).copy(message = "edited"), dao.observeByPolicy("p").first().last())
        // Counts only rows sent strictly after the threshold: at 100 only the entry at 300 counts,
        // at 99 both do, and the CALL at exactly 200 does not.
        assertEquals(listOf(1, 2, 0), listOf(dao.countRecent("p", "SMS", 100), dao.countRecent("p", "SMS", 99), dao.countRecent("p", "CALL", 200)))
        assertEquals(listOf("4", "2", "3", "1"), dao.listByAgent("a").map { it.id })
        // The optional limit keeps the newest rows.
        assertEquals(listOf("4", "2"), dao.listByAgent("a", 2).map { it.id })
        assertEquals(listOf("4"), dao.observeByAgent("a", 1).first().map { it.id })

        dao.deleteByPolicy("p")
        assertEquals(listOf("4"), dao.listByAgent("a").map { it.id })
    }
}
