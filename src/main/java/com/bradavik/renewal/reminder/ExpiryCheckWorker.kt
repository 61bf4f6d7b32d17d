/*
 * Checks, for the signed-in agent, which policies are due for a renewal reminder and posts a
 * notification for each one. It reads the current agent and the first value of the reminder
 * schedule. It merges the schedule's days with ReminderScheduler's critical days and asks the
 * policy repository for matching (policy, days) pairs. It then posts up to eight per-policy
 * notifications on the urgent or normal channel, plus one summary when more are due. Every early
 * exit returns success, so WorkManager never retries and the next scheduled run tries again.
 */
package com.bradavik.renewal.reminder

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bradavik.renewal.MainActivity
import com.bradavik.renewal.R
import com.bradavik.renewal.RenewalApplication
import kotlinx.coroutines.flow.first

/**
 * Worker for the signed-in agent: posts notifications for their policies that are due for renewal.
 */
class ExpiryCheckWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? RenewalApplication ?: return Result.success()
        val agent = app.authRepository.currentAgent() ?: return Result.success()
        // Any exception while reading the first schedule emission ends the run as a success
        // instead of failing the work.
        val cfg = try {
            app.policyRepository.reminderSchedule.first()
        } catch (e: Exception) {
            return Result.success()
        }
        if (!cfg.enabled) return Result.success()

        // The critical days are added to the agent's chosen days, so a schedule of [30, 7] is
        // queried as [30, 7, 1].
        val effective = cfg.copy(daysBefore = ReminderScheduler.effectiveDays(cfg))
        val due = app.policyRepository.policiesDueForAgentAlert(
            agent.id,
            effective
        )

        if (due.isEmpty()) return Result.success()

        ReminderScheduler.ensureChannel(applicationContext)

        // Only the first eight pairs get their own notification; the index keeps ids apart when
        // two entries hash alike.
        due.take(8).forEachIndexed { index, (policy, days) ->
            val urgent =
                days in ReminderScheduler.CRITICAL_DAYS || days <= 1
            // Days 7 and 1 get fixed wording, and any negative value reads as expired; 30 gives
            // "Expires in 30 days". The urgent flag is true for 7, 1, 0 and all negative days.
            val title = when {
                days < 0 -> "Policy expired"
                days == 0 -> "Expires today"
                days == 1 -> "1 day remaining — renew now"
                days == 7 -> "7 days remaining — contact customer"
                else -> "Expires in $days days"
            }
            val body = buildString {
                append(policy.customerName)
                append(" · ")
                append(policy.vehicleNumber)
            }
            // For days = 7 at index 0 the id is hash + 217. A later run with the same policy, days
            // and position reuses that id, so it replaces the earlier notification.
            showNotification(
                id = policy.id.hashCode() + days * 31 + index,
                title = title,
                text = body,
                policyId = policy.id,
                urgent = urgent
            )
        }

        // With more than eight due, a summary is posted in addition to the eight; its id comes
        // from the agent, so each run replaces the previous summary.
        if (due.size > 8) {
            showNotification(
                id = agent.id.hashCode(),
                title = "${due.size} policies need attention",
                text = "Open RenewGuard to review upcoming renewals",
                policyId = null,
                urgent = true
            )
        }

        return Result.success()
    }

    private fun showNotification(
        id: Int,
        title: String,
        text: String,
        policyId: String?,
        urgent: Boolean
    ) {
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // reuses an existing MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (policyId != null) putExtra(EXTRA_POLICY_ID, policyId)
        }
        // The notification id doubles as the request code, so each notification keeps its own
        // PendingIntent and extras; UPDATE_CURRENT refreshes the extras when an id repeats.
        val pending = PendingIntent.getActivity(
            applicationContext,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channel = if (urgent) {
            ReminderScheduler.CHANNEL_URGENT_ID
        } else {
            ReminderScheduler.CHANNEL_ID
        }
        val notification = NotificationCompat.Builder(applicationContext, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()

        // Without notification permission the post is dropped silently, and the run still reports
        // success.
        try {
            NotificationManagerCompat.from(applicationContext).notify(id, notification)
        } catch (_: SecurityException) {
            // Notification permission not granted
        }
    }

    companion object {
        /**
         * MainActivity reads this key for the policy to open; the summary notification carries no
         * extra.
         */
        const val EXTRA_POLICY_ID = "extra_policy_id"
    }
}
