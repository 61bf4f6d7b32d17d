/*
 * Builds the SQLite open helper for the app's Room database, creating the three tables when the
 * file is first made. It also wires up the invalidation tracker, which lets DAO flows query again
 * after writes. On later opens, the version passed to the delegate and the identity hash decide
 * whether Room accepts the existing file. Each DAO is created lazily, once, by double-checked
 * locking on this object. clearAllTables empties every table in one transaction, then checkpoints
 * and compacts the file.
 */
package com.bradavik.renewal.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.bradavik.renewal.data.dao.AgentDao;
import com.bradavik.renewal.data.dao.AgentDao_Impl;
import com.bradavik.renewal.data.dao.PolicyDao;
import com.bradavik.renewal.data.dao.PolicyDao_Impl;
import com.bradavik.renewal.data.dao.ReminderLogDao;
import com.bradavik.renewal.data.dao.ReminderLogDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database, written by hand in the shape Room generates: schema version 5 with the agents,
 * policies and reminder_logs tables. Column names follow the SQL of the DAO implementations.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table on creation and passed to RoomOpenHelper as both the current
  // and legacy hash, so an existing file matches only if it stores this exact string.
  private static final String IDENTITY_HASH = "renewal-schema-5";

  // One list drives dropAllTables, clearAllTables and the invalidation tracker, so a table added
  // here is dropped, cleared and observed alike.
  private static final String[] TABLES = {"agents", "policies", "reminder_logs"};

  // volatile, so the unlocked null test in agentDao sees a fully built instance published by
  // another thread.
  private volatile AgentDao _agentDao;

  private volatile PolicyDao _policyDao;

  private volatile ReminderLogDao _reminderLogDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 5 is the schema version that RoomOpenHelper compares with the version stored in the file to
    // decide whether a migration is needed.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `agents` (`id` TEXT NOT NULL, `fullName` TEXT NOT NULL, `email` TEXT NOT NULL, `mobile` TEXT NOT NULL, `passwordHash` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `trialStartedAt` INTEGER NOT NULL, `trialExpiresAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `policies` (`id` TEXT NOT NULL, `agentId` TEXT NOT NULL, `isDraft` INTEGER NOT NULL, `title` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerEmail` TEXT NOT NULL, `customerMobile` TEXT NOT NULL, `customerNic` TEXT NOT NULL, `addressLine1` TEXT NOT NULL, `addressLine2` TEXT NOT NULL, `addressLine3` TEXT NOT NULL, `vehicleType` TEXT NOT NULL, `vehicleNumber` TEXT NOT NULL, `beneficiaryName` TEXT NOT NULL, `beneficiaryNic` TEXT NOT NULL, `beneficiaryRelationship` TEXT NOT NULL, `nicFrontPath` TEXT, `nicRearPath` TEXT, `vrcPath` TEXT, `issueDate` TEXT NOT NULL, `expiryDate` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `renewedAt` INTEGER, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `reminder_logs` (`id` TEXT NOT NULL, `policy_id` TEXT NOT NULL, `agent_id` TEXT NOT NULL, `channel` TEXT NOT NULL, `message` TEXT NOT NULL, `days_before_expiry` INTEGER, `sent_at` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row per id, so recreating the tables overwrites the stored
        // hash instead of adding a second row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The opened database must be stored before the tracker is initialised on it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // The tables are created by this class alone, so a matching identity hash is the check.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty and only the three listed tables
    // are tracked.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because deleting every row and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or not at all.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: a full WAL checkpoint moves committed pages into the main
      // file. VACUUM, which SQLite refuses inside a transaction, is skipped while an outer
      // transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Every DAO reports an empty list here, so none of them requires a converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
    _typeConvertersMap.put(AgentDao.class, AgentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PolicyDao.class, PolicyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReminderLogDao.class, ReminderLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<>();
  }

  @Override
  public AgentDao agentDao() {
    // Double-checked locking: the first test keeps later calls lock-free, and the second test
    // inside the lock stops two threads that both saw null from building two instances.
    if (_agentDao == null) {
      synchronized (this) {
        if (_agentDao == null) {
          _agentDao = new AgentDao_Impl(this);
        }
      }
    }
    return _agentDao;
  }

  @Override
  public PolicyDao policyDao() {
    // Same double-checked pattern as agentDao, locking on this same object.
    if (_policyDao == null) {
      synchronized (this) {
        if (_policyDao == null) {
          _policyDao = new PolicyDao_Impl(this);
        }
      }
    }
    return _policyDao;
  }

  @Override
  public ReminderLogDao reminderLogDao() {
    // Same double-checked pattern, so at most one ReminderLogDao_Impl is built per database.
    if (_reminderLogDao == null) {
      synchronized (this) {
        if (_reminderLogDao == null) {
          _reminderLogDao = new ReminderLogDao_Impl(this);
        }
      }
    }
    return _reminderLogDao;
  }
}
