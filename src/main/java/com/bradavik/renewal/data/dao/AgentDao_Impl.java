/*
 * Stores and reads agent rows through Room's helpers, and every DAO call returns through a
 * coroutine continuation. Insert and upsert share one write path; they differ only in the SQL
 * conflict verb that each of two adapters holds. setEnabled reuses one shared UPDATE statement,
 * acquiring it before each call and releasing it after. Reads acquire a pooled query and run it
 * through CoroutinesRoom with a cancellation signal. Each read closes its cursor and releases its
 * query in a finally block, so both are freed on failure too.
 */
package com.bradavik.renewal.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bradavik.renewal.data.model.Agent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Data access for the agents table, written by hand in the shape Room generates. Writes run
 * inside transactions; reads return once through a suspending call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AgentDao_Impl implements AgentDao {
  // The database that every statement and transaction here runs against; it is set once by the
  // constructor and never replaced.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Agent> __insertionAdapterOfAgent;

  private final EntityInsertionAdapter<Agent> __upsertionAdapterOfAgent;

  // Compiled once and handed out through acquire and release, so repeated setEnabled calls reuse
  // it instead of preparing the UPDATE again.
  private final SharedSQLiteStatement __preparedStmtOfSetEnabled;

  public AgentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // insert aborts on a duplicate id; upsert replaces the whole row.
    this.__insertionAdapterOfAgent = new AgentInsertionAdapter(__db, "INSERT OR ABORT");
    this.__upsertionAdapterOfAgent = new AgentInsertionAdapter(__db, "INSERT OR REPLACE");
    // Parameter 1 is the 0/1 enabled flag and parameter 2 is the id, matching the binding order in
    // setEnabled.
    this.__preparedStmtOfSetEnabled = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE agents SET enabled = ? WHERE id = ?";
      }
    };
  }

  // One class serves both write modes: the verb passed in is put in front of the same column list,
  // so insert and upsert bind the same ten values in the same order.
  private static final class AgentInsertionAdapter extends EntityInsertionAdapter<Agent> {
    private final String verb;

    AgentInsertionAdapter(@NonNull final RoomDatabase db, @NonNull final String verb) {
      super(db);
      this.verb = verb;
    }

    @Override
    @NonNull
    protected String createQuery() {
      // Example: with verb "INSERT OR REPLACE" the statement begins "INSERT OR REPLACE INTO
      // `agents`"; the column order here must match the bind indexes below.
      return verb + " INTO `agents` (`id`,`fullName`,`email`,`mobile`,`passwordHash`,`enabled`,`createdAt`,`trialStartedAt`,`trialExpiresAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    protected void bind(@NonNull final SupportSQLiteStatement statement,
        @NonNull final Agent entity) {
      // Indexes are 1-based and follow the column list in createQuery one to one.
      statement.bindString(1, entity.getId());
      statement.bindString(2, entity.getFullName());
      statement.bindString(3, entity.getEmail());
      statement.bindString(4, entity.getMobile());
      statement.bindString(5, entity.getPasswordHash());
      // SQLite has no boolean type, so enabled is stored as 1 or 0 and read back as non-zero.
      statement.bindLong(6, entity.getEnabled() ? 1 : 0);
      statement.bindLong(7, entity.getCreatedAt());
      statement.bindLong(8, entity.getTrialStartedAt());
      statement.bindLong(9, entity.getTrialExpiresAt());
      statement.bindLong(10, entity.getUpdatedAt());
    }
  }

  @Override
  public Object insert(final Agent agent, final Continuation<? super Unit> $completion) {
    return write(__insertionAdapterOfAgent, agent, $completion);
  }

  @Override
  public Object upsert(final Agent agent, final Continuation<? super Unit> $completion) {
    return write(__upsertionAdapterOfAgent, agent, $completion);
  }

  // The adapter chosen by the caller decides the conflict behaviour. The true flag tells
  // CoroutinesRoom that this work runs in a transaction.
  private Object write(final EntityInsertionAdapter<Agent> adapter, final Agent agent,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          adapter.insert(agent);
          // Marking success before endTransaction is what commits the row; if insert throws, the
          // finally block ends the transaction without the mark and it rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setEnabled(final String id, final boolean enabled,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it is given back even when the update or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetEnabled.acquire();
        _stmt.bindLong(1, enabled ? 1 : 0);
        _stmt.bindString(2, id);
        try {
          __db.beginTransaction();
          try {
            // An id that matches no row updates nothing, and the transaction still commits without
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetEnabled.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    // The query takes no arguments, so it needs no binding; the callable's finally releases it
    // after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM agents", 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) yields one row, so the 0 fallback only covers a cursor with no rows.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByEmail(final String email, final Continuation<? super Agent> $completion) {
    // Because of LIMIT 1, if several rows share an email, whichever row SQLite returns first is
    // used.
    return getOne("SELECT * FROM agents WHERE email = ? LIMIT 1", email, $completion);
  }

  @Override
  public Object getByMobile(final String mobile, final Continuation<? super Agent> $completion) {
    return getOne("SELECT * FROM agents WHERE mobile = ? LIMIT 1", mobile, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super Agent> $completion) {
    return getOne("SELECT * FROM agents WHERE id = ? LIMIT 1", id, $completion);
  }

  // Runs a one-argument query and reads its first row, or returns null when nothing matches.
  private Object getOne(final String _sql, final String arg,
      final Continuation<? super Agent> $completion) {
    // The argument is bound on the caller's thread before the callable runs. The query is released
    // only after its cursor is closed, so it is not returned to the pool while still in use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, arg);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Agent>() {
      @Override
      @Nullable
      public Agent call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          if (!_cursor.moveToFirst()) {
            return null;
          }
          // Columns are looked up by name, so a result that lacks any of these ten throws rather
          // than reading the wrong column.
          return new Agent(
              _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
              _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fullName")),
              _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "email")),
              _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "mobile")),
              _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "passwordHash")),
              _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "enabled")) != 0,
              _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt")),
              _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "trialStartedAt")),
              _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "trialExpiresAt")),
              _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt")));
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: every column maps directly to a String, a long or a 0/1
    // integer.
    return Collections.emptyList();
  }
}
