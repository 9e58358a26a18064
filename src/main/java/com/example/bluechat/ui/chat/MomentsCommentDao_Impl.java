/*
 * Stores and reads comment rows for one owner at a time. upsert writes a single entity through a
 * reusable INSERT OR REPLACE adapter, and deleteById binds two strings into a shared prepared
 * DELETE; each write runs in its own transaction. listByPost and listPreviewByPost bind their
 * arguments into a pooled RoomSQLiteQuery and hand it to __readList, which maps the rows and then
 * closes the cursor and releases the query. countByPost reads a single integer from the same kind
 * of pooled query. Every call blocks the calling thread and first runs Room's check against use
 * from inside a suspending transaction.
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
 * Room-backed implementation of MomentsCommentDao over the moments_comments table, keyed by
 * (ownerUserId, commentId). Comments of a post are read oldest first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MomentsCommentDao_Impl implements MomentsCommentDao {
  // The database that every statement and query in this class runs against, and whose transactions
  // wrap the writes.
  private final RoomDatabase __db;

  // Built once per DAO instance, so the INSERT OR REPLACE is compiled once and only rebound for
  // each entity; a row that clashes with a stored key replaces the old row instead of failing.
  private final EntityInsertionAdapter<MomentsCommentEntity> __insertionAdapterOfMomentsCommentEntity;

  // Shared DELETE statement: acquire hands out the compiled statement and release returns it, so
  // the SQL is not recompiled on every deleteById call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public MomentsCommentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMomentsCommentEntity = new EntityInsertionAdapter<MomentsCommentEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the bind positions in bind below: ownerUserId is 1,
        // commentId 2, postId 3, userId 4, userFaceUrl 5, replyToUserId 6, text 7 and createTimeMs
        // 8.
        return "INSERT OR REPLACE INTO `moments_comments` (`ownerUserId`,`commentId`,`postId`,`userId`,`userFaceUrl`,`replyToUserId`,`text`,`createTimeMs`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MomentsCommentEntity entity) {
        // Each nullable string goes in as SQL NULL rather than through bindString, and the same
        // pattern repeats for positions 2 to 7.
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getCommentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCommentId());
        }
        if (entity.getPostId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPostId());
        }
        if (entity.getUserId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserId());
        }
        if (entity.getUserFaceUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUserFaceUrl());
        }
        if (entity.getReplyToUserId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getReplyToUserId());
        }
        if (entity.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getText());
        }
        // createTimeMs is a primitive long, so it needs no null branch.
        statement.bindLong(8, entity.getCreateTimeMs());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM moments_comments WHERE ownerUserId = ? AND commentId = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsert(@NonNull final MomentsCommentEntity entity) {
    // Room throws here if this blocking call is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // rolls the write back.
      __insertionAdapterOfMomentsCommentEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(@NonNull final String ownerUserId, @NonNull final String commentId) {
    __db.assertNotSuspendingTransaction();
    // The statement is borrowed here and must be returned by release in the outer finally, even
    // when binding or execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // A null argument binds SQL NULL, and ownerUserId = NULL is never true in SQL, so the DELETE
    // then matches and removes nothing.
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (commentId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, commentId);
    }
    try {
      __db.beginTransaction();
      try {
        // The count of removed rows is ignored, so deleting an id that is not stored is a silent
        // no-op.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release sits in the outer finally so the shared statement goes back even if
      // beginTransaction itself throws.
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<MomentsCommentEntity> listByPost(@NonNull final String ownerUserId,
      @NonNull final String postId) {
    final String _sql = "SELECT * FROM moments_comments WHERE ownerUserId = ? AND postId = ? ORDER BY createTimeMs ASC";
    // The pooled query is sized for exactly two arguments, and __readList releases it after
    // reading.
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
    // Ownership of _statement passes to __readList, which closes the cursor and releases the
    // query.
    return __readList(_statement);
  }

  @Override
  @NonNull
  public List<MomentsCommentEntity> listPreviewByPost(@NonNull final String ownerUserId,
      @NonNull final String postId, final int limit) {
    // With five comments at times 10, 20, 30, 40 and 50 and limit 2, the rows returned are 10 and
    // 20. A limit of 0 gives an empty list, and in SQLite a negative LIMIT means no limit.
    final String _sql = "SELECT * FROM moments_comments WHERE ownerUserId = ? AND postId = ? ORDER BY createTimeMs ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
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
    _argIndex = 3;
    // The int limit is widened to long because SQLite parameters bind as 64-bit integers.
    _statement.bindLong(_argIndex, limit);
    return __readList(_statement);
  }

  @Override
  public int countByPost(@NonNull final String ownerUserId, @NonNull final String postId) {
    // COUNT(*) yields one row even when nothing matches, holding 0 in that case.
    final String _sql = "SELECT COUNT(*) FROM moments_comments WHERE ownerUserId = ? AND postId = ?";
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
      // moveToFirst should always succeed for COUNT(*); the else branch still returns 0 for an
      // empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the query returns the query to Room's pool only after
      // the read is finished.
      _cursor.close();
      _statement.release();
    }
  }

  // Runs a SELECT * over moments_comments and maps every row; the cursor and the pooled query are
  // released even when mapping throws.
  @NonNull
  private List<MomentsCommentEntity> __readList(@NonNull final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and getColumnIndexOrThrow
      // throws if a column is absent, so a schema mismatch fails before any row is read.
      final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
      final int _cursorIndexOfCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "commentId");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "postId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfUserFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userFaceUrl");
      final int _cursorIndexOfReplyToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyToUserId");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfCreateTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimeMs");
      // The list capacity comes from the cursor's row count, so the list does not grow while rows
      // are added.
      final List<MomentsCommentEntity> _result = new ArrayList<MomentsCommentEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // isNull is checked first so that a SQL NULL becomes a Java null; this pattern repeats for
        // every string column.
        final String _item = _cursor.isNull(_cursorIndexOfOwnerUserId) ? null : _cursor.getString(_cursorIndexOfOwnerUserId);
        final String _item_1 = _cursor.isNull(_cursorIndexOfCommentId) ? null : _cursor.getString(_cursorIndexOfCommentId);
        final String _item_2 = _cursor.isNull(_cursorIndexOfPostId) ? null : _cursor.getString(_cursorIndexOfPostId);
        final String _item_3 = _cursor.isNull(_cursorIndexOfUserId) ? null : _cursor.getString(_cursorIndexOfUserId);
        final String _item_4 = _cursor.isNull(_cursorIndexOfUserFaceUrl) ? null : _cursor.getString(_cursorIndexOfUserFaceUrl);
        final String _item_5 = _cursor.isNull(_cursorIndexOfReplyToUserId) ? null : _cursor.getString(_cursorIndexOfReplyToUserId);
        final String _item_6 = _cursor.isNull(_cursorIndexOfText) ? null : _cursor.getString(_cursorIndexOfText);
        final long _item_7 = _cursor.getLong(_cursorIndexOfCreateTimeMs);
        // The arguments are positional and must follow the entity constructor's order: owner,
        // commentId, postId, userId, userFaceUrl, replyToUserId, text, createTimeMs.
        _result.add(new MomentsCommentEntity(_item, _item_1, _item_2, _item_3, _item_4, _item_5, _item_6, _item_7));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because every column maps straight to a String or a long, so no type
    // converter is involved.
    return Collections.emptyList();
  }
}
