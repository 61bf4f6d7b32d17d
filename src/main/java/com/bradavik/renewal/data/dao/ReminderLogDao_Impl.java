/*
 * Writes, deletes, counts and lists reminder log rows through Room. One-shot calls suspend through
 * a continuation, and the observe methods return a Flow that queries again when the table changes.
 * All row reading goes through readAll, which maps a cursor column by column. byAgent builds the
 * agent query used by both listByAgent and observeByAgent. deleteByPolicy shares one compiled
 * DELETE statement, acquired and released on each call.
 */
package com.bradavik.renewal.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bradavik.renewal.data.model.ReminderLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the reminder_logs table, written by hand in the shape Room generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReminderLogDao_Impl implements ReminderLogDao {
  private final RoomDatabase __db;

  // Its INSERT OR REPLACE means a log with an existing id overwrites the earlier row in full.
  private final EntityInsertionAdapter<ReminderLog> __insertionAdapterOfReminderLog;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByPolicy;

  public ReminderLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReminderLog = new EntityInsertionAdapter<ReminderLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `reminder_logs` (`id`,`policy_id`,`agent_id`,`channel`,`message`,`days_before_expiry`,`sent_at`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ReminderLog entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getPolicyId());
        statement.bindString(3, entity.getAgentId());
        statement.bindString(4, entity.getChannel());
        statement.bindString(5, entity.getMessage());
        // days_before_expiry is nullable, so a null Integer is bound as SQL NULL; passing it to
        // bindLong would unbox null and throw.
        if (entity.getDaysBeforeExpiry() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getDaysBeforeExpiry());
        }
        statement.bindLong(7, entity.getSentAt());
      }
    };
    // Reused across deleteByPolicy calls; its single parameter is the policy id.
    this.__preparedStmtOfDeleteByPolicy = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM reminder_logs WHERE policy_id = ?";
      }
    };
  }

  @Override
  public Object insert(final ReminderLog log, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A failure in insert leaves the transaction unmarked, so endTransaction rolls it back.
          __insertionAdapterOfReminderLog.insert(log);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByPolicy(final String policyId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction starts, and the outer finally returns it
        // even if the delete or the commit throws. A policy with no logs deletes nothing and still
        // succeeds.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPolicy.acquire();
        _stmt.bindString(1, policyId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByPolicy.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object countRecent(final String policyId, final String channel, final long sinceMillis,
      final Continuation<? super Integer> $completion) {
    // Counts only logs strictly newer than sinceMillis for this policy and channel. Example: with
    // sinceMillis 1000, a log sent at 1001 counts but one sent at 1000 does not.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT COUNT(*) FROM reminder_logs WHERE policy_id = ? AND channel = ? AND sent_at > ?", 3);
    _statement.bindString(1, policyId);
    _statement.bindString(2, channel);
    _statement.bindLong(3, sinceMillis);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // COUNT(*) yields one row, so the 0 branch only covers an empty cursor.
          return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object listByAgent(final String agentId, final int limit,
      final Continuation<? super List<ReminderLog>> $completion) {
    // The query is built and bound before execute, and the callable releases it once readAll has
    // closed its cursor.
    final RoomSQLiteQuery _statement = byAgent(agentId, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReminderLog>>() {
      @Override
      @NonNull
      public List<ReminderLog> call() throws Exception {
        try {
          return readAll(_statement);
        } finally {
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ReminderLog>> observeByAgent(final String agentId, final int limit) {
    // Shares byAgent with listByAgent, so both give the newest logs first, capped at limit.
    return observe(byAgent(agentId, limit));
  }

  @Override
  public Flow<List<ReminderLog>> observeByPolicy(final String policyId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT * FROM reminder_logs WHERE policy_id = ? ORDER BY sent_at DESC", 1);
    _statement.bindString(1, policyId);
    return observe(_statement);
  }

  // Orders newest first by sent_at and binds limit as the LIMIT parameter; in SQLite a negative
  // LIMIT means no limit.
  private static RoomSQLiteQuery byAgent(final String agentId, final int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(
        "SELECT * FROM reminder_logs WHERE agent_id = ? ORDER BY sent_at DESC LIMIT ?", 2);
    _statement.bindString(1, agentId);
    _statement.bindLong(2, limit);
    return _statement;
  }

  // Re-runs the query after every change to reminder_logs; the statement lives as long as the flow.
  private Flow<List<ReminderLog>> observe(final RoomSQLiteQuery _statement) {
    // The table array is what the invalidation tracker watches, so only changes to reminder_logs
    // make the flow query again.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"reminder_logs"}, new Callable<List<ReminderLog>>() {
      @Override
      @NonNull
      public List<ReminderLog> call() throws Exception {
        return readAll(_statement);
      }

      // One statement serves every re-query for the life of the flow, so it is released only when
      // the callable itself is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Column indexes are resolved by name once, before the loop, so a missing column throws before
  // any row is read. The caller owns the statement; this method closes only the cursor.
  private List<ReminderLog> readAll(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _id = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _policyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_id");
      final int _agentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agent_id");
      final int _channel = CursorUtil.getColumnIndexOrThrow(_cursor, "channel");
      final int _message = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _days = CursorUtil.getColumnIndexOrThrow(_cursor, "days_before_expiry");
      final int _sentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
      // getCount sizes the list up front, and an empty result gives an empty list, never null.
      final List<ReminderLog> _result = new ArrayList<>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // A NULL days_before_expiry is read back as null instead of the 0 that getInt would
        // return.
        _result.add(new ReminderLog(_cursor.getString(_id), _cursor.getString(_policyId),
            _cursor.getString(_agentId), _cursor.getString(_channel), _cursor.getString(_message),
            _cursor.isNull(_days) ? null : _cursor.getInt(_days), _cursor.getLong(_sentAt)));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed: the columns are text, longs or a nullable integer.
    return Collections.emptyList();
  }
}
