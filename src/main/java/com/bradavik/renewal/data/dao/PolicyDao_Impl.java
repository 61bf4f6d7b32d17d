/*
 * Stores Policy objects as rows of the policies table in a Room database and reads those rows back
 * into Policy objects. Writes use adapters and shared statements built once in the constructor,
 * and each write runs inside its own transaction on Room's coroutine executor, returning Unit
 * through the Continuation. One-shot reads bind a pooled query, map every column by name and
 * release the query when finished. The two observe methods instead return Flows that run their
 * query again whenever the policies table changes. The column order in the insert and update
 * queries must match the positions their bind methods fill, and every read maps the same 25
 * columns into the same Policy constructor order.
 */
package com.bradavik.renewal.data.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.bradavik.renewal.data.model.Policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PolicyDao_Impl implements PolicyDao {
  // Every adapter, shared statement and query in this class runs against this database. It also
  // owns the transactions opened by the write methods and the table invalidation tracking that
  // drives the two Flows.
  private final RoomDatabase __db;

  // Shared by insert and insertAll. Its INSERT OR REPLACE query replaces a row that conflicts with
  // an existing one instead of failing, so inserting a Policy whose key already exists overwrites
  // the stored row.
  private final EntityInsertionAdapter<Policy> __insertionAdapterOfPolicy;

  // Used only by update. It matches the stored row by id and rewrites all 25 columns from the
  // given Policy, including ones the caller did not mean to change.
  private final EntityDeletionOrUpdateAdapter<Policy> __updateAdapterOfPolicy;

  // Compiled delete statement reused across calls. Each acquire must be paired with a release, or
  // later callers lose the shared instance.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Same acquire-and-release contract as the statement above, for the delete that matches on id
  // alone.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Holds the statement that rewrites only the status and timestamp columns of one row. Every use
  // must be paired with a release like the other shared statements.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Only creates the adapter and statement holders. Each supplies its SQL through createQuery, and
  // SharedSQLiteStatement compiles that SQL lazily, so nothing is compiled until the first call
  // that needs it.
  public PolicyDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPolicy = new EntityInsertionAdapter<Policy>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists all 25 columns in the order that bind fills the placeholders. A new Policy field
        // needs both a new column here and a matching bind position, or every later value shifts
        // into the wrong column.
        return "INSERT OR REPLACE INTO `policies` (`id`,`agentId`,`isDraft`,`title`,`customerName`,`customerEmail`,`customerMobile`,`customerNic`,`addressLine1`,`addressLine2`,`addressLine3`,`vehicleType`,`vehicleNumber`,`beneficiaryName`,`beneficiaryNic`,`beneficiaryRelationship`,`nicFrontPath`,`nicRearPath`,`vrcPath`,`issueDate`,`expiryDate`,`status`,`createdAt`,`updatedAt`,`renewedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Policy entity) {
        // Positions are 1-based and follow the column list above: position 1 fills id and position
        // 25 fills renewedAt.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAgentId());
        // SQLite has no boolean type, so isDraft is stored as 1 for true and 0 for false.
        // listActiveTracking depends on this when it filters on isDraft = 0.
        final int _tmp = entity.isDraft() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindString(4, entity.getTitle());
        statement.bindString(5, entity.getCustomerName());
        statement.bindString(6, entity.getCustomerEmail());
        statement.bindString(7, entity.getCustomerMobile());
        statement.bindString(8, entity.getCustomerNic());
        statement.bindString(9, entity.getAddressLine1());
        statement.bindString(10, entity.getAddressLine2());
        statement.bindString(11, entity.getAddressLine3());
        statement.bindString(12, entity.getVehicleType());
        statement.bindString(13, entity.getVehicleNumber());
        statement.bindString(14, entity.getBeneficiaryName());
        statement.bindString(15, entity.getBeneficiaryNic());
        statement.bindString(16, entity.getBeneficiaryRelationship());
        // The three path fields and renewedAt are the only values checked for null. A null goes
        // through bindNull so the column stores SQL NULL instead of a null being passed to
        // bindString.
        if (entity.getNicFrontPath() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getNicFrontPath());
        }
        if (entity.getNicRearPath() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getNicRearPath());
        }
        if (entity.getVrcPath() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getVrcPath());
        }
        statement.bindString(20, entity.getIssueDate());
        statement.bindString(21, entity.getExpiryDate());
        statement.bindString(22, entity.getStatus());
        statement.bindLong(23, entity.getCreatedAt());
        statement.bindLong(24, entity.getUpdatedAt());
        // renewedAt is a boxed Long. Passing a null straight to bindLong would unbox it and throw
        // a NullPointerException, which is why it is checked first.
        if (entity.getRenewedAt() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getRenewedAt());
        }
      }
    };
    this.__updateAdapterOfPolicy = new EntityDeletionOrUpdateAdapter<Policy>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT stops this statement on a constraint violation and undoes its changes.
        // The SET list writes id to the same value the WHERE clause matches, so the row keeps its
        // id.
        return "UPDATE OR ABORT `policies` SET `id` = ?,`agentId` = ?,`isDraft` = ?,`title` = ?,`customerName` = ?,`customerEmail` = ?,`customerMobile` = ?,`customerNic` = ?,`addressLine1` = ?,`addressLine2` = ?,`addressLine3` = ?,`vehicleType` = ?,`vehicleNumber` = ?,`beneficiaryName` = ?,`beneficiaryNic` = ?,`beneficiaryRelationship` = ?,`nicFrontPath` = ?,`nicRearPath` = ?,`vrcPath` = ?,`issueDate` = ?,`expiryDate` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ?,`renewedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Policy entity) {
        // Positions 1 to 25 mirror the insert binding exactly. This update adds only position 26.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getAgentId());
        final int _tmp = entity.isDraft() ? 1 : 0;
        statement.bindLong(3, _tmp);
        statement.bindString(4, entity.getTitle());
        statement.bindString(5, entity.getCustomerName());
        statement.bindString(6, entity.getCustomerEmail());
        statement.bindString(7, entity.getCustomerMobile());
        statement.bindString(8, entity.getCustomerNic());
        statement.bindString(9, entity.getAddressLine1());
        statement.bindString(10, entity.getAddressLine2());
        statement.bindString(11, entity.getAddressLine3());
        statement.bindString(12, entity.getVehicleType());
        statement.bindString(13, entity.getVehicleNumber());
        statement.bindString(14, entity.getBeneficiaryName());
        statement.bindString(15, entity.getBeneficiaryNic());
        statement.bindString(16, entity.getBeneficiaryRelationship());
        if (entity.getNicFrontPath() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getNicFrontPath());
        }
        if (entity.getNicRearPath() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getNicRearPath());
        }
        if (entity.getVrcPath() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getVrcPath());
        }
        statement.bindString(20, entity.getIssueDate());
        statement.bindString(21, entity.getExpiryDate());
        statement.bindString(22, entity.getStatus());
        statement.bindLong(23, entity.getCreatedAt());
        statement.bindLong(24, entity.getUpdatedAt());
        if (entity.getRenewedAt() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getRenewedAt());
        }
        // Position 26 fills the WHERE id = ? placeholder, so the row changed is the one whose id
        // equals entity.getId(). If no row has that id, nothing changes and no error is raised.
        statement.bindString(26, entity.getId());
      }
    };
    // Removes a row only when both id and agentId match. A row with a matching id but a different
    // agentId stays in place.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM policies WHERE id = ? AND agentId = ?";
        return _query;
      }
    };
    // Removes by id alone, whatever agentId the row carries.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM policies WHERE id = ?";
        return _query;
      }
    };
    // The placeholders run in the order status, updatedAt, renewedAt, id, agentId, and
    // updateStatus binds positions 1 to 5 in exactly that order. The surrounding newlines and
    // spaces have no effect on SQLite.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n"
                + "        UPDATE policies SET status = ?, updatedAt = ?, renewedAt = ?\n"
                + "        WHERE id = ? AND agentId = ?\n"
                + "        ";
        return _query;
      }
    };
  }

  // Suspends until one Policy has been written, replacing any conflicting row, and then resumes
  // the caller with Unit or the thrown exception.
  @Override
  public Object insert(final Policy policy, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable on its transaction executor, which keeps this
    // write off the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the write back.
        __db.beginTransaction();
        try {
          // Binds the Policy through the adapter's bind method and executes INSERT OR REPLACE.
          __insertionAdapterOfPolicy.insert(policy);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until every Policy in the list has been written in one transaction. Each conflicting
  // row is replaced, as with insert.
  @Override
  public Object insertAll(final List<Policy> policies,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All rows share one transaction. If the third of five inserts throws, the first two are
          // rolled back as well, and an empty list writes no rows.
          __insertionAdapterOfPolicy.insert(policies);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the stored row with the Policy's id has been overwritten with all of its
  // fields.
  @Override
  public Object update(final Policy policy, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the Policy and runs the UPDATE. Its count of changed rows is not passed
          // on, so the caller cannot tell whether any row matched.
          __updateAdapterOfPolicy.handle(policy);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Suspends until the row matching both id and agentId has been removed. If no row matches, it
  // returns normally with nothing removed.
  @Override
  public Object delete(final String id, final String agentId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Takes the shared compiled statement. While another caller holds it, acquire hands out a
        // separate statement, so concurrent deletes do not overwrite each other's bindings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        // id fills the first placeholder and agentId the second, matching "id = ? AND agentId = ?"
        // in the query.
        _stmt.bindString(_argIndex, id);
        _argIndex = 2;
        _stmt.bindString(_argIndex, agentId);
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded. Deleting an id that does not exist, or one
            // stored under another agent, completes quietly.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the statement goes back even when the delete or the
          // transaction throws.
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspends until the row with this id has been removed, regardless of its agent.
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, execute and release sequence as delete, with a single placeholder.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // If no row has this id, the statement changes zero rows and the call still succeeds.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returned in the outer finally so a failed transaction cannot keep the shared statement
          // checked out.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspends until the status, updatedAt and renewedAt columns of the row matching id and agentId
  // have been overwritten. All other columns are left as they are.
  @Override
  public Object updateStatus(final String id, final String agentId, final String status,
      final long updatedAt, final Long renewedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The bind positions below follow the SET list first and the WHERE clause second, not the
        // parameter order of this method.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex = 3;
        // A null renewedAt writes NULL and does not keep the old value. For example, a call with
        // renewedAt 5000 stores 5000, and a later call with null clears it.
        if (renewedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, renewedAt);
        }
        _argIndex = 4;
        _stmt.bindString(_argIndex, id);
        _argIndex = 5;
        _stmt.bindString(_argIndex, agentId);
        try {
          __db.beginTransaction();
          try {
            // A row whose agentId differs from the one given is not touched, and a call that
            // matches no row still returns Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Suspends until the row with this id has been read into a Policy, or returns null when there is
  // none.
  @Override
  public Object getById(final String id, final Continuation<? super Policy> $completion) {
    // LIMIT 1 means at most one row is read even if several rows shared this id.
    final String _sql = "SELECT * FROM policies WHERE id = ? LIMIT 1";
    // Takes a query object from Room's pool, sized for one argument. It must be released exactly
    // once after use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read outside a transaction on Room's query executor. The caller
    // suspends until the result is ready.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Policy>() {
      @Override
      @Nullable
      public Policy call() throws Exception {
        // The false argument tells DBUtil not to copy the cursor into memory, so rows are read
        // from the live cursor, which must be closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name once before reading, so the mapping does not depend on
          // the column order SELECT * returns. A column missing from the table throws here instead
          // of producing misplaced values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfIsDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "isDraft");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfCustomerMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "customerMobile");
          final int _cursorIndexOfCustomerNic = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNic");
          final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
          final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
          final int _cursorIndexOfAddressLine3 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine3");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfBeneficiaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryName");
          final int _cursorIndexOfBeneficiaryNic = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryNic");
          final int _cursorIndexOfBeneficiaryRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryRelationship");
          final int _cursorIndexOfNicFrontPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicFrontPath");
          final int _cursorIndexOfNicRearPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicRearPath");
          final int _cursorIndexOfVrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrcPath");
          final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRenewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "renewedAt");
          final Policy _result;
          // moveToFirst returns false on an empty cursor, which is how an unknown id becomes a
          // null result instead of an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final boolean _tmpIsDraft;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDraft);
            // Any non-zero stored value reads back as true, matching the 1 and 0 the adapters
            // write.
            _tmpIsDraft = _tmp != 0;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerEmail;
            _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            final String _tmpCustomerMobile;
            _tmpCustomerMobile = _cursor.getString(_cursorIndexOfCustomerMobile);
            final String _tmpCustomerNic;
            _tmpCustomerNic = _cursor.getString(_cursorIndexOfCustomerNic);
            final String _tmpAddressLine1;
            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
            final String _tmpAddressLine2;
            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
            final String _tmpAddressLine3;
            _tmpAddressLine3 = _cursor.getString(_cursorIndexOfAddressLine3);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final String _tmpBeneficiaryName;
            _tmpBeneficiaryName = _cursor.getString(_cursorIndexOfBeneficiaryName);
            final String _tmpBeneficiaryNic;
            _tmpBeneficiaryNic = _cursor.getString(_cursorIndexOfBeneficiaryNic);
            final String _tmpBeneficiaryRelationship;
            _tmpBeneficiaryRelationship = _cursor.getString(_cursorIndexOfBeneficiaryRelationship);
            final String _tmpNicFrontPath;
            // Nullable text columns are checked with isNull first so that SQL NULL maps to a Java
            // null.
            if (_cursor.isNull(_cursorIndexOfNicFrontPath)) {
              _tmpNicFrontPath = null;
            } else {
              _tmpNicFrontPath = _cursor.getString(_cursorIndexOfNicFrontPath);
            }
            final String _tmpNicRearPath;
            if (_cursor.isNull(_cursorIndexOfNicRearPath)) {
              _tmpNicRearPath = null;
            } else {
              _tmpNicRearPath = _cursor.getString(_cursorIndexOfNicRearPath);
            }
            final String _tmpVrcPath;
            if (_cursor.isNull(_cursorIndexOfVrcPath)) {
              _tmpVrcPath = null;
            } else {
              _tmpVrcPath = _cursor.getString(_cursorIndexOfVrcPath);
            }
            final String _tmpIssueDate;
            _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
            final String _tmpExpiryDate;
            _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpRenewedAt;
            // getLong on a NULL column gives an implementation-defined value such as 0. Without
            // this check, a policy with no renewal time would read back with a number instead of
            // null.
            if (_cursor.isNull(_cursorIndexOfRenewedAt)) {
              _tmpRenewedAt = null;
            } else {
              _tmpRenewedAt = _cursor.getLong(_cursorIndexOfRenewedAt);
            }
            // The arguments follow the Policy constructor order, which matches the column order in
            // the insert query. Swapping two String arguments here would still compile but would
            // silently exchange their values.
            _result = new Policy(_tmpId,_tmpAgentId,_tmpIsDraft,_tmpTitle,_tmpCustomerName,_tmpCustomerEmail,_tmpCustomerMobile,_tmpCustomerNic,_tmpAddressLine1,_tmpAddressLine2,_tmpAddressLine3,_tmpVehicleType,_tmpVehicleNumber,_tmpBeneficiaryName,_tmpBeneficiaryNic,_tmpBeneficiaryRelationship,_tmpNicFrontPath,_tmpNicRearPath,_tmpVrcPath,_tmpIssueDate,_tmpExpiryDate,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpRenewedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released together because this query runs
          // only once. The Flow versions below keep their query alive between runs.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the Policy with this id, or null, and emits again after each change
  // to the policies table.
  @Override
  public Flow<Policy> observeById(final String id) {
    final String _sql = "SELECT * FROM policies WHERE id = ? LIMIT 1";
    // Bound once here and reused by every run of the callable, so it cannot be released after each
    // query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The table list decides which changes run the callable again. Any committed write to
    // policies, even for a different row or agent, triggers a fresh query whose result is emitted.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"policies"}, new Callable<Policy>() {
      @Override
      @Nullable
      public Policy call() throws Exception {
        // Runs once per invalidation against the same bound statement, opening a new cursor each
        // time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfIsDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "isDraft");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfCustomerMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "customerMobile");
          final int _cursorIndexOfCustomerNic = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNic");
          final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
          final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
          final int _cursorIndexOfAddressLine3 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine3");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfBeneficiaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryName");
          final int _cursorIndexOfBeneficiaryNic = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryNic");
          final int _cursorIndexOfBeneficiaryRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryRelationship");
          final int _cursorIndexOfNicFrontPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicFrontPath");
          final int _cursorIndexOfNicRearPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicRearPath");
          final int _cursorIndexOfVrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrcPath");
          final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRenewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "renewedAt");
          final Policy _result;
          // An empty cursor yields null, so collectors see null while no row has this id, for
          // example after deleteById. They see a Policy again if a row with that id is inserted
          // later.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final boolean _tmpIsDraft;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDraft);
            _tmpIsDraft = _tmp != 0;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerEmail;
            _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            final String _tmpCustomerMobile;
            _tmpCustomerMobile = _cursor.getString(_cursorIndexOfCustomerMobile);
            final String _tmpCustomerNic;
            _tmpCustomerNic = _cursor.getString(_cursorIndexOfCustomerNic);
            final String _tmpAddressLine1;
            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
            final String _tmpAddressLine2;
            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
            final String _tmpAddressLine3;
            _tmpAddressLine3 = _cursor.getString(_cursorIndexOfAddressLine3);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final String _tmpBeneficiaryName;
            _tmpBeneficiaryName = _cursor.getString(_cursorIndexOfBeneficiaryName);
            final String _tmpBeneficiaryNic;
            _tmpBeneficiaryNic = _cursor.getString(_cursorIndexOfBeneficiaryNic);
            final String _tmpBeneficiaryRelationship;
            _tmpBeneficiaryRelationship = _cursor.getString(_cursorIndexOfBeneficiaryRelationship);
            final String _tmpNicFrontPath;
            if (_cursor.isNull(_cursorIndexOfNicFrontPath)) {
              _tmpNicFrontPath = null;
            } else {
              _tmpNicFrontPath = _cursor.getString(_cursorIndexOfNicFrontPath);
            }
            final String _tmpNicRearPath;
            if (_cursor.isNull(_cursorIndexOfNicRearPath)) {
              _tmpNicRearPath = null;
            } else {
              _tmpNicRearPath = _cursor.getString(_cursorIndexOfNicRearPath);
            }
            final String _tmpVrcPath;
            if (_cursor.isNull(_cursorIndexOfVrcPath)) {
              _tmpVrcPath = null;
            } else {
              _tmpVrcPath = _cursor.getString(_cursorIndexOfVrcPath);
            }
            final String _tmpIssueDate;
            _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
            final String _tmpExpiryDate;
            _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpRenewedAt;
            if (_cursor.isNull(_cursorIndexOfRenewedAt)) {
              _tmpRenewedAt = null;
            } else {
              _tmpRenewedAt = _cursor.getLong(_cursorIndexOfRenewedAt);
            }
            _result = new Policy(_tmpId,_tmpAgentId,_tmpIsDraft,_tmpTitle,_tmpCustomerName,_tmpCustomerEmail,_tmpCustomerMobile,_tmpCustomerNic,_tmpAddressLine1,_tmpAddressLine2,_tmpAddressLine3,_tmpVehicleType,_tmpVehicleNumber,_tmpBeneficiaryName,_tmpBeneficiaryNic,_tmpBeneficiaryRelationship,_tmpNicFrontPath,_tmpNicRearPath,_tmpVrcPath,_tmpIssueDate,_tmpExpiryDate,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpRenewedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run; the statement stays bound for later runs.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this callable becomes unreachable and is finalized.
      // When that happens depends on the garbage collector, not on when collection of the Flow
      // stops.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of all policies for one agent, drafts and renewed ones included, and emits the
  // whole list again after each change to the policies table.
  @Override
  public Flow<List<Policy>> observeByAgent(final String agentId) {
    // expiryDate is a text column, so ORDER BY compares strings. The list follows date order only
    // when every stored date uses a zero-padded year-month-day layout. Policies sharing an expiry
    // date are ordered by updatedAt from newest to oldest.
    final String _sql = "\n"
            + "        SELECT * FROM policies\n"
            + "        WHERE agentId = ?\n"
            + "        ORDER BY expiryDate ASC, updatedAt DESC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, agentId);
    // Writes for any agent invalidate policies, so this query runs again even when another agent's
    // rows change, and it emits the same list contents again.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"policies"}, new Callable<List<Policy>>() {
      @Override
      @NonNull
      public List<Policy> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfIsDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "isDraft");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfCustomerMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "customerMobile");
          final int _cursorIndexOfCustomerNic = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNic");
          final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
          final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
          final int _cursorIndexOfAddressLine3 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine3");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfBeneficiaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryName");
          final int _cursorIndexOfBeneficiaryNic = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryNic");
          final int _cursorIndexOfBeneficiaryRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryRelationship");
          final int _cursorIndexOfNicFrontPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicFrontPath");
          final int _cursorIndexOfNicRearPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicRearPath");
          final int _cursorIndexOfVrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrcPath");
          final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRenewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "renewedAt");
          // Sized from the row count up front. An agent with no policies yields an empty list,
          // never null.
          final List<Policy> _result = new ArrayList<Policy>(_cursor.getCount());
          // The cursor starts before the first row, so this loop visits each row once in ORDER BY
          // order.
          while (_cursor.moveToNext()) {
            final Policy _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final boolean _tmpIsDraft;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDraft);
            _tmpIsDraft = _tmp != 0;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerEmail;
            _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            final String _tmpCustomerMobile;
            _tmpCustomerMobile = _cursor.getString(_cursorIndexOfCustomerMobile);
            final String _tmpCustomerNic;
            _tmpCustomerNic = _cursor.getString(_cursorIndexOfCustomerNic);
            final String _tmpAddressLine1;
            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
            final String _tmpAddressLine2;
            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
            final String _tmpAddressLine3;
            _tmpAddressLine3 = _cursor.getString(_cursorIndexOfAddressLine3);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final String _tmpBeneficiaryName;
            _tmpBeneficiaryName = _cursor.getString(_cursorIndexOfBeneficiaryName);
            final String _tmpBeneficiaryNic;
            _tmpBeneficiaryNic = _cursor.getString(_cursorIndexOfBeneficiaryNic);
            final String _tmpBeneficiaryRelationship;
            _tmpBeneficiaryRelationship = _cursor.getString(_cursorIndexOfBeneficiaryRelationship);
            final String _tmpNicFrontPath;
            if (_cursor.isNull(_cursorIndexOfNicFrontPath)) {
              _tmpNicFrontPath = null;
            } else {
              _tmpNicFrontPath = _cursor.getString(_cursorIndexOfNicFrontPath);
            }
            final String _tmpNicRearPath;
            if (_cursor.isNull(_cursorIndexOfNicRearPath)) {
              _tmpNicRearPath = null;
            } else {
              _tmpNicRearPath = _cursor.getString(_cursorIndexOfNicRearPath);
            }
            final String _tmpVrcPath;
            if (_cursor.isNull(_cursorIndexOfVrcPath)) {
              _tmpVrcPath = null;
            } else {
              _tmpVrcPath = _cursor.getString(_cursorIndexOfVrcPath);
            }
            final String _tmpIssueDate;
            _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
            final String _tmpExpiryDate;
            _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpRenewedAt;
            if (_cursor.isNull(_cursorIndexOfRenewedAt)) {
              _tmpRenewedAt = null;
            } else {
              _tmpRenewedAt = _cursor.getLong(_cursorIndexOfRenewedAt);
            }
            _item = new Policy(_tmpId,_tmpAgentId,_tmpIsDraft,_tmpTitle,_tmpCustomerName,_tmpCustomerEmail,_tmpCustomerMobile,_tmpCustomerNic,_tmpAddressLine1,_tmpAddressLine2,_tmpAddressLine3,_tmpVehicleType,_tmpVehicleNumber,_tmpBeneficiaryName,_tmpBeneficiaryNic,_tmpBeneficiaryRelationship,_tmpNicFrontPath,_tmpNicRearPath,_tmpVrcPath,_tmpIssueDate,_tmpExpiryDate,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpRenewedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only at finalization, for the same reason as in observeById: every run reuses
      // this bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Suspends until the agent's policies have been read once, sorted by expiry date only. Unlike
  // observeByAgent, it does not react to later changes.
  @Override
  public Object listByAgent(final String agentId,
      final Continuation<? super List<Policy>> $completion) {
    // Only expiryDate is sorted on here, so rows sharing an expiry date come back in an order
    // SQLite does not guarantee, and that order may differ from observeByAgent's.
    final String _sql = "\n"
            + "        SELECT * FROM policies\n"
            + "        WHERE agentId = ?\n"
            + "        ORDER BY expiryDate ASC\n"
            + "        ";
    // Single-use query: it is bound here, read once, and released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, agentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Policy>>() {
      @Override
      @NonNull
      public List<Policy> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfIsDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "isDraft");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfCustomerMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "customerMobile");
          final int _cursorIndexOfCustomerNic = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNic");
          final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
          final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
          final int _cursorIndexOfAddressLine3 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine3");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfBeneficiaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryName");
          final int _cursorIndexOfBeneficiaryNic = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryNic");
          final int _cursorIndexOfBeneficiaryRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryRelationship");
          final int _cursorIndexOfNicFrontPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicFrontPath");
          final int _cursorIndexOfNicRearPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicRearPath");
          final int _cursorIndexOfVrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrcPath");
          final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRenewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "renewedAt");
          // An agent with no rows gets an empty list rather than null.
          final List<Policy> _result = new ArrayList<Policy>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Policy _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final boolean _tmpIsDraft;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDraft);
            _tmpIsDraft = _tmp != 0;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerEmail;
            _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            final String _tmpCustomerMobile;
            _tmpCustomerMobile = _cursor.getString(_cursorIndexOfCustomerMobile);
            final String _tmpCustomerNic;
            _tmpCustomerNic = _cursor.getString(_cursorIndexOfCustomerNic);
            final String _tmpAddressLine1;
            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
            final String _tmpAddressLine2;
            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
            final String _tmpAddressLine3;
            _tmpAddressLine3 = _cursor.getString(_cursorIndexOfAddressLine3);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final String _tmpBeneficiaryName;
            _tmpBeneficiaryName = _cursor.getString(_cursorIndexOfBeneficiaryName);
            final String _tmpBeneficiaryNic;
            _tmpBeneficiaryNic = _cursor.getString(_cursorIndexOfBeneficiaryNic);
            final String _tmpBeneficiaryRelationship;
            _tmpBeneficiaryRelationship = _cursor.getString(_cursorIndexOfBeneficiaryRelationship);
            final String _tmpNicFrontPath;
            if (_cursor.isNull(_cursorIndexOfNicFrontPath)) {
              _tmpNicFrontPath = null;
            } else {
              _tmpNicFrontPath = _cursor.getString(_cursorIndexOfNicFrontPath);
            }
            final String _tmpNicRearPath;
            if (_cursor.isNull(_cursorIndexOfNicRearPath)) {
              _tmpNicRearPath = null;
            } else {
              _tmpNicRearPath = _cursor.getString(_cursorIndexOfNicRearPath);
            }
            final String _tmpVrcPath;
            if (_cursor.isNull(_cursorIndexOfVrcPath)) {
              _tmpVrcPath = null;
            } else {
              _tmpVrcPath = _cursor.getString(_cursorIndexOfVrcPath);
            }
            final String _tmpIssueDate;
            _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
            final String _tmpExpiryDate;
            _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpRenewedAt;
            if (_cursor.isNull(_cursorIndexOfRenewedAt)) {
              _tmpRenewedAt = null;
            } else {
              _tmpRenewedAt = _cursor.getLong(_cursorIndexOfRenewedAt);
            }
            _item = new Policy(_tmpId,_tmpAgentId,_tmpIsDraft,_tmpTitle,_tmpCustomerName,_tmpCustomerEmail,_tmpCustomerMobile,_tmpCustomerNic,_tmpAddressLine1,_tmpAddressLine2,_tmpAddressLine3,_tmpVehicleType,_tmpVehicleNumber,_tmpBeneficiaryName,_tmpBeneficiaryNic,_tmpBeneficiaryRelationship,_tmpNicFrontPath,_tmpNicRearPath,_tmpVrcPath,_tmpIssueDate,_tmpExpiryDate,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpRenewedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read, unlike the Flow versions that keep their
          // statement for later runs.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspends until the agent's non-draft policies whose status is not RENEWED have been read once,
  // soonest expiry first.
  @Override
  public Object listActiveTracking(final String agentId,
      final Continuation<? super List<Policy>> $completion) {
    // isDraft = 0 matches the 0 the adapters write for non-drafts. Because a comparison with NULL
    // yields NULL, status != 'RENEWED' also drops any row whose status is NULL. The status text is
    // compared exactly, so a row storing "renewed" in lower case would still be listed.
    final String _sql = "\n"
            + "        SELECT * FROM policies\n"
            + "        WHERE agentId = ?\n"
            + "          AND isDraft = 0\n"
            + "          AND status != 'RENEWED'\n"
            + "        ORDER BY expiryDate ASC\n"
            + "        ";
    // One placeholder only, since the draft flag and status values are written into the SQL text
    // itself.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, agentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Policy>>() {
      @Override
      @NonNull
      public List<Policy> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfIsDraft = CursorUtil.getColumnIndexOrThrow(_cursor, "isDraft");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "customerName");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfCustomerMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "customerMobile");
          final int _cursorIndexOfCustomerNic = CursorUtil.getColumnIndexOrThrow(_cursor, "customerNic");
          final int _cursorIndexOfAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine1");
          final int _cursorIndexOfAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine2");
          final int _cursorIndexOfAddressLine3 = CursorUtil.getColumnIndexOrThrow(_cursor, "addressLine3");
          final int _cursorIndexOfVehicleType = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleType");
          final int _cursorIndexOfVehicleNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicleNumber");
          final int _cursorIndexOfBeneficiaryName = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryName");
          final int _cursorIndexOfBeneficiaryNic = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryNic");
          final int _cursorIndexOfBeneficiaryRelationship = CursorUtil.getColumnIndexOrThrow(_cursor, "beneficiaryRelationship");
          final int _cursorIndexOfNicFrontPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicFrontPath");
          final int _cursorIndexOfNicRearPath = CursorUtil.getColumnIndexOrThrow(_cursor, "nicRearPath");
          final int _cursorIndexOfVrcPath = CursorUtil.getColumnIndexOrThrow(_cursor, "vrcPath");
          final int _cursorIndexOfIssueDate = CursorUtil.getColumnIndexOrThrow(_cursor, "issueDate");
          final int _cursorIndexOfExpiryDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiryDate");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRenewedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "renewedAt");
          // Sized from the row count; when every policy is a draft or renewed, the result is an
          // empty list.
          final List<Policy> _result = new ArrayList<Policy>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Policy _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final boolean _tmpIsDraft;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsDraft);
            _tmpIsDraft = _tmp != 0;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCustomerName;
            _tmpCustomerName = _cursor.getString(_cursorIndexOfCustomerName);
            final String _tmpCustomerEmail;
            _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            final String _tmpCustomerMobile;
            _tmpCustomerMobile = _cursor.getString(_cursorIndexOfCustomerMobile);
            final String _tmpCustomerNic;
            _tmpCustomerNic = _cursor.getString(_cursorIndexOfCustomerNic);
            final String _tmpAddressLine1;
            _tmpAddressLine1 = _cursor.getString(_cursorIndexOfAddressLine1);
            final String _tmpAddressLine2;
            _tmpAddressLine2 = _cursor.getString(_cursorIndexOfAddressLine2);
            final String _tmpAddressLine3;
            _tmpAddressLine3 = _cursor.getString(_cursorIndexOfAddressLine3);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleNumber;
            _tmpVehicleNumber = _cursor.getString(_cursorIndexOfVehicleNumber);
            final String _tmpBeneficiaryName;
            _tmpBeneficiaryName = _cursor.getString(_cursorIndexOfBeneficiaryName);
            final String _tmpBeneficiaryNic;
            _tmpBeneficiaryNic = _cursor.getString(_cursorIndexOfBeneficiaryNic);
            final String _tmpBeneficiaryRelationship;
            _tmpBeneficiaryRelationship = _cursor.getString(_cursorIndexOfBeneficiaryRelationship);
            final String _tmpNicFrontPath;
            if (_cursor.isNull(_cursorIndexOfNicFrontPath)) {
              _tmpNicFrontPath = null;
            } else {
              _tmpNicFrontPath = _cursor.getString(_cursorIndexOfNicFrontPath);
            }
            final String _tmpNicRearPath;
            if (_cursor.isNull(_cursorIndexOfNicRearPath)) {
              _tmpNicRearPath = null;
            } else {
              _tmpNicRearPath = _cursor.getString(_cursorIndexOfNicRearPath);
            }
            final String _tmpVrcPath;
            if (_cursor.isNull(_cursorIndexOfVrcPath)) {
              _tmpVrcPath = null;
            } else {
              _tmpVrcPath = _cursor.getString(_cursorIndexOfVrcPath);
            }
            final String _tmpIssueDate;
            _tmpIssueDate = _cursor.getString(_cursorIndexOfIssueDate);
            final String _tmpExpiryDate;
            _tmpExpiryDate = _cursor.getString(_cursorIndexOfExpiryDate);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpRenewedAt;
            if (_cursor.isNull(_cursorIndexOfRenewedAt)) {
              _tmpRenewedAt = null;
            } else {
              _tmpRenewedAt = _cursor.getLong(_cursorIndexOfRenewedAt);
            }
            _item = new Policy(_tmpId,_tmpAgentId,_tmpIsDraft,_tmpTitle,_tmpCustomerName,_tmpCustomerEmail,_tmpCustomerMobile,_tmpCustomerNic,_tmpAddressLine1,_tmpAddressLine2,_tmpAddressLine3,_tmpVehicleType,_tmpVehicleNumber,_tmpBeneficiaryName,_tmpBeneficiaryNic,_tmpBeneficiaryRelationship,_tmpNicFrontPath,_tmpNicRearPath,_tmpVrcPath,_tmpIssueDate,_tmpExpiryDate,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpRenewedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released in the finally block so the pooled query goes back even when mapping a row
          // throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Suspends until the number of rows stored under this agent has been counted, drafts and renewed
  // policies included.
  @Override
  public Object countByAgent(final String agentId, final Continuation<? super Integer> $completion) {
    // COUNT(*) without GROUP BY always returns exactly one row, holding 0 when the agent has no
    // policies.
    final String _sql = "SELECT COUNT(*) FROM policies WHERE agentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, agentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The else branch guards against an empty cursor. With this query, the first branch is
          // the one normally taken.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position, as the first and only column of the result.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String, long, Long or boolean
  // field, so this DAO needs no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
