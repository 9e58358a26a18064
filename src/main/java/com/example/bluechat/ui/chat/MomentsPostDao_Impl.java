/*
 * Maintains the per-owner post feed. Writes go through one reusable INSERT OR REPLACE adapter,
 * either one entity or a whole list, and each call runs in its own transaction. Removal comes in
 * two forms: markDeleted only sets the isDeleted flag, while deleteById drops the row. listLatest
 * returns the newest page and listBefore the next older one, both filtered to isDeleted = 0. Those
 * two readers and get map their rows through the shared __readList helper, which closes the cursor
 * and releases the pooled query when it is done.
 */
package com.example.bluechat.ui.chat;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Room-backed implementation of MomentsPostDao over the moments_posts table, keyed by
 * (ownerUserId, postId). The feed reads skip rows marked deleted; get does not.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MomentsPostDao_Impl implements MomentsPostDao {
  // The database every statement here runs against; each write method opens and ends its own
  // transaction on it.
  private final RoomDatabase __db;

  // Compiled once and rebound per post; a row whose key is already stored is replaced as a whole,
  // including its isDeleted flag.
  private final EntityInsertionAdapter<MomentsPostEntity> __insertionAdapterOfMomentsPostEntity;

  // Shared UPDATE statement that sets the soft-delete flag, reused across markDeleted calls
  // through acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  // Shared DELETE statement that removes the row outright.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public MomentsPostDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMomentsPostEntity = new EntityInsertionAdapter<MomentsPostEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Bind positions follow this list: ownerUserId 1, postId 2, authorId 3, authorFaceUrl 4,
        // text 5, mediaType 6, mediaUri 7, createTimeMs 8, visibility 9, isDeleted 10.
        return "INSERT OR REPLACE INTO `moments_posts` (`ownerUserId`,`postId`,`authorId`,`authorFaceUrl`,`text`,`mediaType`,`mediaUri`,`createTimeMs`,`visibility`,`isDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MomentsPostEntity entity) {
        // Nullable strings bind as SQL NULL; the same branch repeats for each string column.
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
        if (entity.getAuthorId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getAuthorId());
        }
        if (entity.getAuthorFaceUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAuthorFaceUrl());
        }
        if (entity.getText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getText());
        }
        if (entity.getMediaType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getMediaType());
        }
        if (entity.getMediaUri() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getMediaUri());
        }
        statement.bindLong(8, entity.getCreateTimeMs());
        if (entity.getVisibility() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getVisibility());
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false, which
        // is what the isDeleted = 0 filters and __readList expect.
        final int _tmp = entity.isDeleted() ? 1 : 0;
        statement.bindLong(10, _tmp);
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Soft delete: the row stays, so a later upsert of the same post with isDeleted false
        // brings it back into the feed.
        final String _query = "UPDATE moments_posts SET isDeleted = 1 WHERE ownerUserId = ? AND postId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Hard delete: once this runs, get no longer finds the post.
        final String _query = "DELETE FROM moments_posts WHERE ownerUserId = ? AND postId = ?";
        return _query;
      }
    };
  }

  @Override
  public void upsertAll(@NonNull final List<MomentsPostEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so if any row fails, none of the batch is
      // kept; an empty list commits with no rows written.
      __insertionAdapterOfMomentsPostEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(@NonNull final MomentsPostEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, endTransaction runs without setTransactionSuccessful and the write is
      // rolled back.
      __insertionAdapterOfMomentsPostEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markDeleted(@NonNull final String ownerUserId, @NonNull final String postId) {
    // Room's guard throws if this blocking write is called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    // A null argument binds SQL NULL, and comparisons with NULL are never true, so no row is
    // updated.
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
    try {
      __db.beginTransaction();
      try {
        // The number of updated rows is ignored, so marking an unknown post is a silent no-op.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released in the outer finally so the shared statement is returned even if opening the
      // transaction throws.
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public void deleteById(@NonNull final String ownerUserId, @NonNull final String postId) {
    // Same sequence as markDeleted: check, borrow the statement, bind, run it in a transaction,
    // then release.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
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
    try {
      __db.beginTransaction();
      try {
        // Removes the row whether or not it was marked deleted first.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  @NonNull
  public List<MomentsPostEntity> listLatest(@NonNull final String ownerUserId, final int limit) {
    // Newest first. For example, with posts at times 100, 200 and 300 and limit 2, the result is
    // 300 then 200, and a marked-deleted post never fills a slot.
    final String _sql = "SELECT * FROM moments_posts WHERE ownerUserId = ? AND isDeleted = 0 ORDER BY createTimeMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    // A limit of 0 returns an empty list; in SQLite a negative LIMIT removes the cap.
    _statement.bindLong(_argIndex, limit);
    return __readList(_statement);
  }

  @Override
  @NonNull
  public List<MomentsPostEntity> listBefore(@NonNull final String ownerUserId,
      final long beforeTimeMs, final int limit) {
    // Strict bound, as in ChatMessageDao.listBefore: the oldest time already shown gives the next
    // older page.
    final String _sql = "SELECT * FROM moments_posts WHERE ownerUserId = ? AND isDeleted = 0 AND createTimeMs < ? ORDER BY createTimeMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    // For example, with posts at 500, 400, 300 and 200, a beforeTimeMs of 400 and a limit of 2,
    // the rows returned are 300 and 200.
    _statement.bindLong(_argIndex, beforeTimeMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    return __readList(_statement);
  }

  @Override
  @Nullable
  public MomentsPostEntity get(@NonNull final String ownerUserId, @NonNull final String postId) {
    // LIMIT 1 means at most one row comes back from __readList.
    final String _sql = "SELECT * FROM moments_posts WHERE ownerUserId = ? AND postId = ? LIMIT 1";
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
    final List<MomentsPostEntity> _rows = __readList(_statement);
    // No matching row gives null rather than an exception.
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  // Runs a SELECT * over moments_posts and maps every row; the cursor and the pooled query are
  // released even when mapping throws.
  @NonNull
  private List<MomentsPostEntity> __readList(@NonNull final RoomSQLiteQuery _statement) {
    // Room's guard throws if this blocking read runs inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once by name before looping, and a missing column throws
      // before any row is read.
      final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "postId");
      final int _cursorIndexOfAuthorId = CursorUtil.getColumnIndexOrThrow(_cursor, "authorId");
      final int _cursorIndexOfAuthorFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "authorFaceUrl");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUri");
      final int _cursorIndexOfCreateTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createTimeMs");
      final int _cursorIndexOfVisibility = CursorUtil.getColumnIndexOrThrow(_cursor, "visibility");
      final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeleted");
      // The list capacity is taken from the cursor's row count, so no growth happens while rows
      // are added.
      final List<MomentsPostEntity> _result = new ArrayList<MomentsPostEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // isNull is checked first so that a SQL NULL becomes a Java null; the same pattern applies
        // to each string column.
        final String _item = _cursor.isNull(_cursorIndexOfOwnerUserId) ? null : _cursor.getString(_cursorIndexOfOwnerUserId);
        final String _item_1 = _cursor.isNull(_cursorIndexOfPostId) ? null : _cursor.getString(_cursorIndexOfPostId);
        final String _item_2 = _cursor.isNull(_cursorIndexOfAuthorId) ? null : _cursor.getString(_cursorIndexOfAuthorId);
        final String _item_3 = _cursor.isNull(_cursorIndexOfAuthorFaceUrl) ? null : _cursor.getString(_cursorIndexOfAuthorFaceUrl);
        final String _item_4 = _cursor.isNull(_cursorIndexOfText) ? null : _cursor.getString(_cursorIndexOfText);
        final String _item_5 = _cursor.isNull(_cursorIndexOfMediaType) ? null : _cursor.getString(_cursorIndexOfMediaType);
        final String _item_6 = _cursor.isNull(_cursorIndexOfMediaUri) ? null : _cursor.getString(_cursorIndexOfMediaUri);
        final long _item_7 = _cursor.getLong(_cursorIndexOfCreateTimeMs);
        final String _item_8 = _cursor.isNull(_cursorIndexOfVisibility) ? null : _cursor.getString(_cursorIndexOfVisibility);
        // Any nonzero stored value reads as deleted, so 1 and 2 are both true and only 0 is false.
        final boolean _item_9 = _cursor.getInt(_cursorIndexOfIsDeleted) != 0;
        // The arguments are positional and must match the entity constructor: owner, postId,
        // authorId, authorFaceUrl, text, mediaType, mediaUri, createTimeMs, visibility, isDeleted.
        _result.add(new MomentsPostEntity(_item, _item_1, _item_2, _item_3, _item_4, _item_5, _item_6, _item_7, _item_8, _item_9));
      }
      return _result;
    } finally {
      // The close and release in the finally run even when a column lookup or a row mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list because every column maps to a String, a long or an int-backed
    // boolean, so no converter is needed.
    return Collections.emptyList();
  }
}
