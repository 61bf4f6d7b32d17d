package com.bradavik.renewal

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.model.Agent
import com.bradavik.renewal.data.model.ReminderSchedule
import com.bradavik.renewal.data.repository.AuthResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Test set-up through the app's own repositories. Room, DataStore and WorkManager are singletons
 * that outlive a test in this JVM, so each test starts by calling [reset] before it [launch]es
 * MainActivity (with createEmptyComposeRule), and ends with [closeAll].
 */
object TestApp {
    val app: RenewalApplication get() = ApplicationProvider.getApplicationContext()

    private val open = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { open += it }

    /** Destroys the test's activities, so their view models stop answering the shared stores in later tests. */
    fun closeAll() {
        open.forEach { it.close() }
        open.clear()
    }

    /** Signed out, empty database, default reminders; cloud sync off unless [syncUrl] is given. */
    fun reset(syncUrl: String? = null) = runBlocking {
        app.authRepository.logout()
        withContext(Dispatchers.IO) { AppDatabase.get(app).clearAllTables() }
        app.policyRepository.saveReminderSchedule(ReminderSchedule())
        app.policyRepository.saveSyncSettings(syncUrl ?: "https://sync.example", syncUrl != null)
    }

    /** Registers and signs in an agent (its 90-day trial starts now). */
    fun register(
        email: String = "agent@example.com",
        mobile: String = "0712345678",
        password: String = "secret1",
    ): Agent = runBlocking {
        (app.authRepository.register("Test Agent", email, mobile, password) as AuthResult.Success).agent
    }
}
