/*
 * Writes, removes, lists and counts like rows, always scoped to one owner. upsert sends a single
 * entity through a reusable INSERT OR REPLACE adapter inside its own transaction. delete binds
 * owner, post and user into a shared prepared DELETE, also inside a transaction. listByPost and
 * countByPost bind the owner and post into a pooled query, read the cursor inline, and close the
 * cursor and release the query in finally blocks. All SQL text is fixed, and every caller value
 * reaches SQLite as a bound parameter.
 */
package com.example.bluechat.ui.chat;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room-backed implementation of MomentsLikeDao over the moments_likes table, keyed by
 * (ownerUserId, postId, userId): a second like by the same user replaces the first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MomentsLikeDao_Impl implements MomentsLikeDao {
  // The database every statement here runs against; its transactions wrap upsert and delete.
  private final RoomDatabase __db;

  // Compiled once per DAO, then rebound for each like; a clash with a stored key replaces the
  // earlier row.
  private final EntityInsertionAdapter<MomentsLikeEntity> __insertionAdapterOfMomentsLikeEntity;

  // Shared DELETE statement, borrowed by acquire and returned by release for each delete call.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public MomentsLikeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMomentsLikeEntity = new EntityInsertionAdapter<MomentsLikeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Bind positions follow this column list: ownerUserId 1, postId 2, userId 3, userFaceUrl
        // 4, createTimeMs 5.
        return "INSERT OR REPLACE INTO `moments_likes` (`ownerUserId`,`postId`,`userId`,`userFaceUrl`,`createTimeMs`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MomentsLikeEntity entity) {
        // Null strings are bound as SQL NULL; positions 2 to 4 use the same pattern.
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getPostId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPostId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUserId());
        }
        if (entity.getUserFaceUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserFaceUrl());
        }
        // createTimeMs is a primitive long, so it is bound directly without a null branch.
        statement.bindLong(5, entity.getCreateTimeMs());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM moments_likes WHERE ownerUserId = ? AND postId = ? AND userId = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsert(@NonNull final MomentsLikeEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, the transaction is never marked successful and endTransaction rolls it
      // back.
      __insertionAdapterOfMomentsLikeEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(@NonNull final String ownerUserId, @NonNull final String postId,
      @NonNull final String userId) {
    // Room's guard throws if this blocking write is called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null argument binds SQL NULL, which never equals anything in the WHERE clause, so the
    // DELETE removes no rows.
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (postId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, postId);
    }
    _argIndex = 3;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    try {
      __db.beginTransaction();
      try {
        // All three columns must match. For example, owner "a", post "p" and user "u" removes only
        // u's like on p, and leaves other users' likes on p alone.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the shared statement is returned even if the transaction
      // cannot be opened.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<MomentsLikeEntity> listByPost(@NonNull final String ownerUserId,
      @NonNull final String postId) {
    // Results come oldest first; likes with equal createTimeMs have no defined order relative to
    // each other.
    final String _sql = "SELECT * FROM moments_likes WHERE ownerUserId = ? AND postId = ? ORDER BY createTimeMs ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (postId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, postId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read in place, and the finally below closes it and releases the pooled query
    // even if mapping throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is resolved once by name; a missing column throws before any row is
      // read.
      final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "postId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfUserFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userFaceUrl");
      final int _cursorIndexOfCreateTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimeMs");
      final List<MomentsLikeEntity> _result = new ArrayList<MomentsLikeEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item = _cursor.isNull(_cursorIndexOfOwnerUserId) ? null : _cursor.getString(_cursorIndexOfOwnerUserId);
        final String _item_1 = _cursor.isNull(_cursorIndexOfPostId) ? null : _cursor.getString(_cursorIndexOfPostId);
        final String _item_2 = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
        final String _item_3 = _cursor.isNull(_cursorIndexOfUserFaceUrl) ? null : _cursor.getString(_cursorIndexOfUserFaceUrl);
        final long _item_4 = _cursor.getLong(_cursorIndexOfCreateTimeMs);
        // The arguments follow the entity constructor's positional order: owner, postId, userId,
        // userFaceUrl, createTimeMs.
        _result.add(new MomentsLikeEntity(_item, _item_1, _item_2, _item_3, _item_4));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByPost(@NonNull final String ownerUserId, @NonNull final String postId) {
    // COUNT(*) always returns one row, holding 0 when the post has no likes.
    final String _sql = "SELECT COUNT(*) FROM moments_likes WHERE ownerUserId = ? AND postId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (postId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, postId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // This else branch covers an empty cursor, which COUNT(*) should not produce, by returning
      // 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed; every column maps to a String or a long.
    return Collections.emptyList();
  }
}
