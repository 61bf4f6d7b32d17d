/*
 * Builds the app's shared objects once per process: the Room database, the preference stores, a
 * single CloudSync client and the three repositories that other code reads from this Application.
 * Every repository gets the same CloudSync and SyncSettingsStore. LicenseRepository and
 * AuthRepository share one LicenseStore, and PolicyRepository depends on LicenseRepository itself.
 * The repository fields are lateinit, so reading them before onCreate has run throws
 * UninitializedPropertyAccessException. The class also supplies WorkManager's configuration and
 * schedules the daily reminder work.
 */
package com.bradavik.renewal

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.bradavik.renewal.data.db.AppDatabase
import com.bradavik.renewal.data.prefs.LicenseStore
import com.bradavik.renewal.data.prefs.ReminderSettingsStore
import com.bradavik.renewal.data.prefs.SessionStore
import com.bradavik.renewal.data.prefs.SyncSettingsStore
import com.bradavik.renewal.data.repository.AuthRepository
import com.bradavik.renewal.data.repository.LicenseRepository
import com.bradavik.renewal.data.repository.PolicyRepository
import com.bradavik.renewal.data.sync.CloudSync
import com.bradavik.renewal.data.sync.HttpCloudSync
import com.bradavik.renewal.reminder.ReminderScheduler
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class RenewalApplication : Application(), Configuration.Provider {

    /** Lets WorkManager initialise on first use, without androidx.startup's provider. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Other code can read these fields, but only onCreate assigns them.
     */
    lateinit var policyRepository: PolicyRepository
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var licenseRepository: LicenseRepository
        private set
    lateinit var syncSettings: SyncSettingsStore
        private set

    override fun onCreate() {
        super.onCreate()
        val database = AppDatabase.get(this)
        syncSettings = SyncSettingsStore(this)

        // The base URL starts with a default and follows the stored setting;
        // HttpCloudSync reads the latest value whenever it needs it.
        val baseUrlRef = AtomicReference("https://sync.example")
        // The stored value arrives asynchronously. Until the flow emits, HttpCloudSync sees the
        // default URL, and each later change replaces the reference for the next request.
        appScope.launch {
            syncSettings.baseUrl.collectLatest { baseUrlRef.set(it) }
        }
        val cloudSync: CloudSync = HttpCloudSync(baseUrlProvider = {
            baseUrlRef.get()
        })

        val licenseStore = LicenseStore(this)
        // LicenseRepository is built first because PolicyRepository takes it as a dependency.
        licenseRepository = LicenseRepository(
            licenseStore = licenseStore,
            cloudSync = cloudSync,
            syncSettings = syncSettings,
            agentDao = database.agentDao(),
        )
        authRepository = AuthRepository(
            agentDao = database.agentDao(),
            sessionStore = SessionStore(this),
            cloudSync = cloudSync,
            syncSettings = syncSettings,
            licenseStore = licenseStore,
        )
        policyRepository = PolicyRepository(
            appContext = this,
            policyDao = database.policyDao(),
            reminderLogDao = database.reminderLogDao(),
            reminderSettings = ReminderSettingsStore(this),
            syncSettings = syncSettings,
            cloudSync = cloudSync,
            licenseRepository = licenseRepository,
        )
        // This runs on every process start, after all repositories exist.
        ReminderScheduler.scheduleDaily(this)
    }
}
