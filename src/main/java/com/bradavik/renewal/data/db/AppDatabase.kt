/*
 * A Room database holding agents, policies and reminder logs. The app gets one process-wide
 * instance through get(), and the DAOs are read from that instance.
 */
package com.bradavik.renewal.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.bradavik.renewal.data.dao.AgentDao
import com.bradavik.renewal.data.dao.PolicyDao
import com.bradavik.renewal.data.dao.ReminderLogDao
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.Policy
import com.bradavik.renewal.data.model.ReminderLog

@Database(
    entities = [Agent::class, Policy::class, ReminderLog::class],
    version = 5,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun agentDao(): AgentDao
    abstract fun policyDao(): PolicyDao
    abstract fun reminderLogDao(): ReminderLogDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * each building a database. Using applicationContext keeps the instance from holding an
         * Activity.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // No migrations are registered, so fallbackToDestructiveMigration drops and
                // recreates every table when the version changes, and all local rows are lost.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "insurance_renewal.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
