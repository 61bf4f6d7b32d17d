/*
 * Schedules ExpiryCheckWorker through WorkManager and defines the two notification channels it
 * posts to. A unique periodic job runs every 12 hours. A unique one-time job gives an immediate
 * check, and scheduleDaily always queues one as well. Channels are created before each enqueue and
 * again by the worker itself. effectiveDays supplies the merged reminder-day list the worker
 * queries with.
 */
package com.bradavik.renewal.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bradavik.renewal.data.model.ReminderSchedule
import java.util.concurrent.TimeUnit

object ReminderScheduler {
    const val CHANNEL_ID = "renewal_reminders"
    const val CHANNEL_URGENT_ID = "renewal_reminders_urgent"
    /** Always evaluated in addition to custom reminder days (7 / 1 day before expiry). */
    val CRITICAL_DAYS = listOf(7, 1)
    private const val UNIQUE_WORK = "policy_expiry_daily_check"
    private const val UNIQUE_IMMEDIATE = "policy_expiry_immediate_check"

    /**
     * Example: [30, 7, 14] plus [7, 1] becomes [30, 7, 14, 1] after distinct, then [30, 14, 7, 1];
     * an empty schedule yields [7, 1].
     */
    fun effectiveDays(schedule: ReminderSchedule): List<Int> =
        (schedule.daysBefore + CRITICAL_DAYS).distinct().sortedDescending()

    fun ensureChannel(context: Context) {
        // Channels exist only on API 26 and later; older devices rely on the priority set in the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Policy renewal reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Alerts when customer policies are approaching expiry" }
            // Creating a channel whose id already exists does not duplicate it, so repeated calls
            // are harmless.
            nm.createNotificationChannel(channel)

            val urgent = NotificationChannel(
                CHANNEL_URGENT_ID,
                "Urgent renewal reminders (7 / 1 day)",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "High-priority alerts 7 days and 1 day before policy expiry" }
            nm.createNotificationChannel(urgent)
        }
    }

    fun scheduleDaily(context: Context) {
        ensureChannel(context)
        val request = PeriodicWorkRequestBuilder<ExpiryCheckWorker>(12, TimeUnit.HOURS)
            .build()
        // UPDATE changes an already enqueued periodic job in place rather than adding a second one
        // under the same name.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        scheduleImmediateCheck(context)
    }

    fun scheduleImmediateCheck(context: Context) {
        ensureChannel(context)
        val request = OneTimeWorkRequestBuilder<ExpiryCheckWorker>().build()
        // REPLACE cancels any pending or running immediate check and enqueues this one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }
}
