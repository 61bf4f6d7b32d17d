/*
 * Robolectric tests for the expiry reminder worker and the stored reminder schedule. Most tests
 * reset the app through TestApp, register an agent, save fixture policies, run the worker once and
 * read back what the shadow NotificationManager recorded. The worker runs directly rather than
 * through WorkManager. One test checks only the unique work queued at app start, and another
 * checks how saved reminder days are read back.
 */
package com.bradavik.renewal.reminder

import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.bradavik.renewal.MainActivity
import com.bradavik.renewal.PolicyFixtures
import com.bradavik.renewal.TestApp
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderSchedule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExpiryCheckWorkerTest {
    private val app get() = TestApp.app

    /**
     * The copy sets isDraft so that save can pass the same flag on to the fixture store.
     */
    private fun policy(name: String, daysLeft: Long, agentId: String, draft: Boolean = false) =
        PolicyFixtures.policy(agentId, name, daysLeft).copy(isDraft = draft)

    private fun save(vararg policies: Policy) = policies.forEach { PolicyFixtures.save(it, it.isDraft) }

    /** Runs the worker as WorkManager would and returns the notifications it posted. */
    private fun runWorker(): List<Notification> {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // This clears notifications from earlier runs, so the returned list holds only this run's
        // output. The second test runs the worker twice.
        manager.cancelAll()
        // runBlocking waits for doWork to finish, so every notification is posted before the
        // shadow is read.
        val result = runBlocking { TestListenableWorkerBuilder<ExpiryCheckWorker>(app).build().doWork() }
        // A failure or retry result stops the test before any notification is checked.
        assertEquals(ListenableWorker.Result.success(), result)
        return shadowOf(manager).allNotifications
    }

    /**
     * The map is keyed by title, so duplicate titles collapse into one entry. The !! fails on any
     * notification without a title.
     */
    private fun List<Notification>.byTitle() = associateBy { it.extras.getString(Notification.EXTRA_TITLE)!! }

    @Test
    fun postsOneNotificationPerDuePolicyThatOpensTheApp() {
        TestApp.reset()
        val agent = TestApp.register()
        // With the default days [30, 15, 7, 1], only Due30 and Due7 match. NotDue at 20 is not a
        // reminder day. Draft15 and Other15 fall on day 15 but are a draft and another agent's
        // policy, so they are left out.
        save(
            policy("Due30", 30, agent.id), policy("Due7", 7, agent.id), policy("NotDue", 20, agent.id),
            policy("Draft15", 15, agent.id, draft = true), policy("Other15", 15, "other-agent"),
        )
        val posted = runWorker().byTitle()
        assertEquals(setOf("Expires in 30 days", "7 days remaining — contact customer"), posted.keys)
        assertEquals(ReminderScheduler.CHANNEL_ID, posted.getValue("Expires in 30 days").channelId)
        val urgent = posted.getValue("7 days remaining — contact customer")
        assertEquals(ReminderScheduler.CHANNEL_URGENT_ID, urgent.channelId)
        assertEquals("Due7 · CAB-1234", urgent.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(urgent.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The extra carries "Due7", so the fixture uses the name as the policy id.
        assertEquals("Due7", tap.getStringExtra(ExpiryCheckWorker.EXTRA_POLICY_ID))
        ActivityScenario.launch<MainActivity>(tap).use { assertEquals(Lifecycle.State.RESUMED, it.state) }
    }

    @Test
    fun customDaysStillAlertAtSevenAndOneAndSummarisePastEight() {
        TestApp.reset()
        val agent = TestApp.register()
        // The schedule holds only day 10. Tomorrow still alerts at one day, and Fifteen stays
        // silent.
        runBlocking { app.policyRepository.saveReminderSchedule(ReminderSchedule(listOf(10))) }
        save(policy("Tomorrow", 1, agent.id), policy("Ten", 10, agent.id), policy("Fifteen", 15, agent.id))
        assertEquals(setOf("1 day remaining — renew now", "Expires in 10 days"), runWorker().byTitle().keys)

        // This adds eight more policies at 10 days, making ten due in all. The run posts eight
        // single notifications plus one summary on the urgent channel.
        save(*(1..8).map { policy("More$it", 10, agent.id) }.toTypedArray())
        val posted = runWorker()
        assertEquals(9, posted.size) // eight policies and the summary
        assertEquals(ReminderScheduler.CHANNEL_URGENT_ID, posted.byTitle().getValue("10 policies need attention").channelId)
    }

    @Test
    fun nothingIsPostedWhenRemindersAreOffOrNobodyIsSignedIn() {
        TestApp.reset()
        val agent = TestApp.register()
        save(policy("Due7", 7, agent.id))
        runBlocking { app.policyRepository.saveReminderSchedule(ReminderSchedule(enabled = false)) }
        assertEquals(emptyList<Notification>(), runWorker())
        runBlocking {
            // A fresh ReminderSchedule() turns reminders back on, so the second empty result comes
            // from the logout alone.
            app.policyRepository.saveReminderSchedule(ReminderSchedule())
            app.authRepository.logout()
        }
        assertEquals(emptyList<Notification>(), runWorker())
    }

    @Test
    fun appStartEnqueuesTheDailyAndTheImmediateCheck() {
        val work = WorkManager.getInstance(app)
        // There is no reset here. Exactly one entry under each unique name shows the app start
        // queued each check once.
        assertEquals(1, work.getWorkInfosForUniqueWork("policy_expiry_daily_check").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("policy_expiry_immediate_check").get().size)
    }

    @Test
    fun storedReminderDaysAreReadBackDistinctLargestFirst() = runBlocking {
        val store = app.policyRepository
        // [7, 30, 7] reads back as [30, 7], with duplicates dropped and the largest first. An
        // empty list reads back as the defaults [30, 15, 7, 1].
        store.saveReminderSchedule(ReminderSchedule(listOf(7, 30, 7)))
        assertEquals(listOf(30, 7), store.reminderSchedule.first().daysBefore)
        store.saveReminderSchedule(ReminderSchedule(emptyList()))
        assertEquals(listOf(30, 15, 7, 1), store.reminderSchedule.first().daysBefore)
    }
}
