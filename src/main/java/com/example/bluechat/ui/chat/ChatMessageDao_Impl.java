/*
 * Stores and retrieves chat messages for each local account in the chat_messages SQLite table
 * through Room. The constructor prepares one insert-or-replace adapter and seven reusable update
 * and delete statements on the shared RoomDatabase. Each write method acquires its statement,
 * binds arguments, runs it in its own transaction and then releases it. The two list methods build
 * one-off paged queries and turn each cursor row back into a ChatMessageEntity, using the same
 * twenty columns the insert binds. Every update, delete and select has ownerUserId in its WHERE
 * clause, so a call made for one account leaves other accounts' rows alone.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatMessageDao_Impl implements ChatMessageDao {
  // Shared database handle. Every statement, transaction and query in this class goes through it,
  // so all calls here take part in Room's transaction and invalidation handling for that database.
  private final RoomDatabase __db;

  // Writes whole entities using the INSERT OR REPLACE statement built in the constructor. Both
  // upsert and upsertAll go through this single adapter.
  private final EntityInsertionAdapter<ChatMessageEntity> __insertionAdapterOfChatMessageEntity;

  // Each SharedSQLiteStatement below holds one compiled SQL statement that is reused across calls.
  // A method must acquire it, bind all placeholders and release it afterwards so the next caller
  // can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRead;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllForOwner;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByConversation;

  private final SharedSQLiteStatement __preparedStmtOfMarkConversationRead;

  private final SharedSQLiteStatement __preparedStmtOfBackfillOwnerUserId;

  // Only builds the statement objects here; their SQL is compiled when a statement is first
  // acquired. Building them eagerly keeps each write method down to bind, execute and release.
  public ChatMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatMessageEntity = new EntityInsertionAdapter<ChatMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, SQLite deletes any existing row that collides on a uniqueness
        // constraint and then inserts the new one. Calling upsert twice for the same message
        // therefore leaves one row holding the later values, not a conflict error. The twenty
        // placeholders are positional and must stay in the same order as the indices used in bind
        // below.
        return "INSERT OR REPLACE INTO `chat_messages` (`ownerUserId`,`id`,`conversationId`,`senderId`,`senderFaceUrl`,`type`,`text`,`imageLocalPath`,`imageUrl`,`audioLocalPath`,`audioUrl`,`audioDurationSec`,`videoLocalPath`,`videoUrl`,`videoSnapshotPath`,`videoSnapshotUrl`,`videoDurationSec`,`sendTimeMs`,`sendStatus`,`isRead`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ChatMessageEntity entity) {
        // Each nullable String field binds SQL NULL when it is absent and the text otherwise.
        // Positions 1 to 20 follow the column list in createQuery, so reordering columns there
        // means renumbering every bind here.
        if (entity.getOwnerUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerUserId());
        }
        if (entity.getId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getId());
        }
        if (entity.getConversationId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getConversationId());
        }
        if (entity.getSenderId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSenderId());
        }
        if (entity.getSenderFaceUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getSenderFaceUrl());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        if (entity.getText() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getText());
        }
        if (entity.getImageLocalPath() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getImageLocalPath());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getImageUrl());
        }
        if (entity.getAudioLocalPath() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getAudioLocalPath());
        }
        if (entity.getAudioUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getAudioUrl());
        }
        // Primitive fields cannot be null, so they bind directly as integers with no null branch.
        // The int durations widen to long for bindLong without loss.
        statement.bindLong(12, entity.getAudioDurationSec());
        if (entity.getVideoLocalPath() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getVideoLocalPath());
        }
        if (entity.getVideoUrl() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getVideoUrl());
        }
        if (entity.getVideoSnapshotPath() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getVideoSnapshotPath());
        }
        if (entity.getVideoSnapshotUrl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getVideoSnapshotUrl());
        }
        statement.bindLong(17, entity.getVideoDurationSec());
        statement.bindLong(18, entity.getSendTimeMs());
        if (entity.getSendStatus() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getSendStatus());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. listByConversation and
        // listBefore read it back as true for any nonzero value.
        final int _tmp = entity.isRead() ? 1 : 0;
        statement.bindLong(20, _tmp);
      }
    };
    // Sets the send status of a single message. The message is identified by both owner and id, so
    // the same id stored under another account is not changed.
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE chat_messages SET sendStatus = ? WHERE ownerUserId = ? AND id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE chat_messages SET isRead = ? WHERE ownerUserId = ? AND id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM chat_messages WHERE ownerUserId = ? AND id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllForOwner = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM chat_messages WHERE ownerUserId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByConversation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM chat_messages WHERE ownerUserId = ? AND conversationId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkConversationRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks incoming messages in one conversation as read. The third placeholder is bound to
        // the owner's own id, so messages the owner sent stay as they are. Rows with a NULL
        // senderId are included explicitly, because in SQL NULL != x is unknown rather than true
        // and such rows would otherwise be skipped. For example, with owner u1, messages from u2
        // and sender-less rows become read, while u1's own messages keep their isRead value.
        final String _query = "UPDATE chat_messages SET isRead = 1 WHERE ownerUserId = ? AND conversationId = ? AND (senderId IS NULL OR senderId != ?)";
        return _query;
      }
    };
    this.__preparedStmtOfBackfillOwnerUserId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only the owner value is a placeholder. The match is against the fixed literal in the
        // WHERE clause, so rows holding any other owner, including NULL, are not matched. Once
        // rewritten, those rows no longer match, so a second call changes nothing they already
        // received.
        final String _query = "UPDATE chat_messages SET ownerUserId = ? WHERE ownerUserId = ''";
        return _query;
      }
    };
  }

  // Runs the single insert inside an explicit transaction. If the insert throws,
  // setTransactionSuccessful is never reached and endTransaction rolls the write back.
  @Override
  public void upsert(@NonNull final ChatMessageEntity entity) {
    // Room's guard that throws if this blocking call is made while a coroutine-based transaction
    // is active, where it could deadlock against that transaction's connection.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatMessageEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // All entities are written in one transaction. If one insert fails, every earlier row from this
  // call is rolled back too, so the list is stored entirely or not at all. An empty list inserts
  // nothing and simply commits.
  @Override
  public void upsertAll(@NonNull final List<ChatMessageEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatMessageEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Parameters are bound before the transaction begins. Binding only fills in the acquired
  // statement and does not touch the database.
  @Override
  public void updateStatus(@NonNull final String ownerUserId, @NonNull final String id,
      @NonNull final String status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    int _argIndex = 1;
    // If a null slips through despite the annotations, SQL NULL is bound. A comparison such as id
    // = NULL is never true in SQL, so a null owner or id matches no rows and the update silently
    // changes nothing.
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 3;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    // The outer try exists only to release the statement. The inner try commits only when
    // executeUpdateDelete returns normally, and endTransaction runs either way, rolling back on
    // failure.
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Releasing in finally returns the shared statement for reuse even when the update throws.
      // Without this step, later callers would compile and use a new statement each time instead
      // of sharing this one.
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  // Same flow as updateStatus, but the flag is converted to 1 or 0 first because the column stores
  // the boolean as an integer.
  @Override
  public void updateRead(@NonNull final String ownerUserId, @NonNull final String id,
      final boolean isRead) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRead.acquire();
    int _argIndex = 1;
    final int _tmp = isRead ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 3;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateRead.release(_stmt);
    }
  }

  // Removes at most the one message matching both owner and id. The affected-row count from
  // executeUpdateDelete is discarded, so deleting a missing message is silent.
  @Override
  public void deleteById(@NonNull final String ownerUserId, @NonNull final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Removes every message stored under one owner, across all conversations, in a single statement.
  // Rows of other owners remain.
  @Override
  public void deleteAllForOwner(@NonNull final String ownerUserId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllForOwner.acquire();
    int _argIndex = 1;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllForOwner.release(_stmt);
    }
  }

  // Removes all of one owner's messages in a single conversation. The same conversation id under
  // another owner is not affected.
  @Override
  public void deleteByConversation(@NonNull final String ownerUserId,
      @NonNull final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByConversation.acquire();
    int _argIndex = 1;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByConversation.release(_stmt);
    }
  }

  // Runs the bulk read-marking statement. The owner is bound twice, once to scope the rows and
  // once to exclude the owner's own sent messages.
  @Override
  public void markConversationRead(@NonNull final String ownerUserId,
      @NonNull final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkConversationRead.acquire();
    int _argIndex = 1;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    // The same owner value fills the senderId != ? slot. This is how the statement leaves the
    // current user's outgoing messages out of the update.
    _argIndex = 3;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfMarkConversationRead.release(_stmt);
    }
  }

  // Assigns the given owner to every row whose owner column holds the fixed literal from the
  // statement. All matching rows are updated in one statement within one transaction.
  @Override
  public void backfillOwnerUserId(@NonNull final String ownerUserId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfBackfillOwnerUserId.acquire();
    int _argIndex = 1;
    if (ownerUserId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ownerUserId);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfBackfillOwnerUserId.release(_stmt);
    }
  }

  // Returns up to limit messages of one conversation, newest first by sendTimeMs. The result is
  // fully read into a list before the cursor closes, so callers get no live view. If nothing
  // matches, an empty list is returned rather than null.
  @Override
  @NonNull
  public List<ChatMessageEntity> listByConversation(@NonNull final String ownerUserId,
      @NonNull final String conversationId, final int limit) {
    // Ordering DESC together with LIMIT returns the most recent messages. For example, with 50
    // stored messages and limit 20, the 20 newest come back, newest at index 0. Callers that
    // display oldest-first must reverse the list themselves.
    final String _sql = "SELECT * FROM chat_messages WHERE ownerUserId = ? AND conversationId = ? ORDER BY sendTimeMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 3;
    // A limit of 0 returns no rows. In SQLite a negative LIMIT means no upper bound, so every
    // matching row would be returned.
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // The query runs outside an explicit transaction. The false argument disables Room's
    // cancellation-signal path, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. The lookup throws if a
      // column is missing, which can happen if the table lacks a column the entity expects, rather
      // than reading the wrong data.
      final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
      final int _cursorIndexOfSenderFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "senderFaceUrl");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfImageLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLocalPath");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfAudioLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audioLocalPath");
      final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
      final int _cursorIndexOfAudioDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "audioDurationSec");
      final int _cursorIndexOfVideoLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoLocalPath");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfVideoSnapshotPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSnapshotPath");
      final int _cursorIndexOfVideoSnapshotUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSnapshotUrl");
      final int _cursorIndexOfVideoDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDurationSec");
      final int _cursorIndexOfSendTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTimeMs");
      final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
      final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
      // The list is presized to the cursor's row count, which is at most limit.
      final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
      // Each step converts one row. Nullable text columns are checked with isNull first, because
      // getString on a NULL column gives null in Android's cursor, but the explicit check keeps
      // the mapping uniform.
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(_cursorIndexOfOwnerUserId)) {
          _item = null;
        } else {
          _item = _cursor.getString(_cursorIndexOfOwnerUserId);
        }
        final String _item_1;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getString(_cursorIndexOfId);
        }
        final String _item_2;
        if (_cursor.isNull(_cursorIndexOfConversationId)) {
          _item_2 = null;
        } else {
          _item_2 = _cursor.getString(_cursorIndexOfConversationId);
        }
        final String _item_3;
        if (_cursor.isNull(_cursorIndexOfSenderId)) {
          _item_3 = null;
        } else {
          _item_3 = _cursor.getString(_cursorIndexOfSenderId);
        }
        final String _item_4;
        if (_cursor.isNull(_cursorIndexOfSenderFaceUrl)) {
          _item_4 = null;
        } else {
          _item_4 = _cursor.getString(_cursorIndexOfSenderFaceUrl);
        }
        final String _item_5;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item_5 = null;
        } else {
          _item_5 = _cursor.getString(_cursorIndexOfType);
        }
        final String _item_6;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _item_6 = null;
        } else {
          _item_6 = _cursor.getString(_cursorIndexOfText);
        }
        final String _item_7;
        if (_cursor.isNull(_cursorIndexOfImageLocalPath)) {
          _item_7 = null;
        } else {
          _item_7 = _cursor.getString(_cursorIndexOfImageLocalPath);
        }
        final String _item_8;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _item_8 = null;
        } else {
          _item_8 = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _item_9;
        if (_cursor.isNull(_cursorIndexOfAudioLocalPath)) {
          _item_9 = null;
        } else {
          _item_9 = _cursor.getString(_cursorIndexOfAudioLocalPath);
        }
        final String _item_10;
        if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
          _item_10 = null;
        } else {
          _item_10 = _cursor.getString(_cursorIndexOfAudioUrl);
        }
        final int _item_11;
        // Integer columns are read directly with no null check, so they rely on the insert always
        // writing a value. The bind method always writes a number for these columns.
        _item_11 = _cursor.getInt(_cursorIndexOfAudioDurationSec);
        final String _item_12;
        if (_cursor.isNull(_cursorIndexOfVideoLocalPath)) {
          _item_12 = null;
        } else {
          _item_12 = _cursor.getString(_cursorIndexOfVideoLocalPath);
        }
        final String _item_13;
        if (_cursor.isNull(_cursorIndexOfVideoUrl)) {
          _item_13 = null;
        } else {
          _item_13 = _cursor.getString(_cursorIndexOfVideoUrl);
        }
        final String _item_14;
        if (_cursor.isNull(_cursorIndexOfVideoSnapshotPath)) {
          _item_14 = null;
        } else {
          _item_14 = _cursor.getString(_cursorIndexOfVideoSnapshotPath);
        }
        final String _item_15;
        if (_cursor.isNull(_cursorIndexOfVideoSnapshotUrl)) {
          _item_15 = null;
        } else {
          _item_15 = _cursor.getString(_cursorIndexOfVideoSnapshotUrl);
        }
        final int _item_16;
        _item_16 = _cursor.getInt(_cursorIndexOfVideoDurationSec);
        final long _item_17;
        _item_17 = _cursor.getLong(_cursorIndexOfSendTimeMs);
        final String _item_18;
        if (_cursor.isNull(_cursorIndexOfSendStatus)) {
          _item_18 = null;
        } else {
          _item_18 = _cursor.getString(_cursorIndexOfSendStatus);
        }
        final boolean _item_19;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRead);
        // Reverses the 1 or 0 encoding from bind, treating any nonzero stored value as read.
        _item_19 = _tmp != 0;
        // The constructor arguments are positional in the same twenty-column order used for
        // inserts. Adding or moving a field means updating the constructor, the insert query, bind
        // and both row mappers together.
        final ChatMessageEntity _entity = new ChatMessageEntity(_item, _item_1, _item_2, _item_3, _item_4, _item_5, _item_6, _item_7, _item_8, _item_9, _item_10, _item_11, _item_12, _item_13, _item_14, _item_15, _item_16, _item_17, _item_18, _item_19);
        _result.add(_entity);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the pooled query object in finally, so both are released
      // even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches the page of older messages that comes before beforeTimeMs, newest of that page first.
  // Passing the oldest sendTimeMs from the previous page pages backwards through the history.
  @Override
  @NonNull
  public List<ChatMessageEntity> listBefore(@NonNull final String ownerUserId,
      @NonNull final String conversationId, final long beforeTimeMs, final int limit) {
    // The comparison is strict. For example, if the previous page's oldest message has sendTimeMs
    // 1000, this returns messages with times below 1000, so rows sharing exactly 1000 are not
    // returned on either page. With limit 20, at most 20 of those older messages come back.
    final String _sql = "SELECT * FROM chat_messages WHERE ownerUserId = ? AND conversationId = ? AND sendTimeMs < ? ORDER BY sendTimeMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (ownerUserId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUserId);
    }
    _argIndex = 2;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 3;
    // The time is bound as a long, matching the millisecond values stored in the sendTimeMs column
    // by bind.
    _statement.bindLong(_argIndex, beforeTimeMs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // Reads the rows with the same mapping as listByConversation, so both methods return entities
    // in the same shape.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfOwnerUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "senderId");
      final int _cursorIndexOfSenderFaceUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "senderFaceUrl");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfImageLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "imageLocalPath");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
      final int _cursorIndexOfAudioLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audioLocalPath");
      final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audioUrl");
      final int _cursorIndexOfAudioDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "audioDurationSec");
      final int _cursorIndexOfVideoLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoLocalPath");
      final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoUrl");
      final int _cursorIndexOfVideoSnapshotPath = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSnapshotPath");
      final int _cursorIndexOfVideoSnapshotUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "videoSnapshotUrl");
      final int _cursorIndexOfVideoDurationSec = CursorUtil.getColumnIndexOrThrow(_cursor, "videoDurationSec");
      final int _cursorIndexOfSendTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTimeMs");
      final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sendStatus");
      final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
      // Returns an empty list when no older messages exist, which callers can take as the start of
      // the conversation having been reached.
      final List<ChatMessageEntity> _result = new ArrayList<ChatMessageEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(_cursorIndexOfOwnerUserId)) {
          _item = null;
        } else {
          _item = _cursor.getString(_cursorIndexOfOwnerUserId);
        }
        final String _item_1;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item_1 = null;
        } else {
          _item_1 = _cursor.getString(_cursorIndexOfId);
        }
        final String _item_2;
        if (_cursor.isNull(_cursorIndexOfConversationId)) {
          _item_2 = null;
        } else {
          _item_2 = _cursor.getString(_cursorIndexOfConversationId);
        }
        final String _item_3;
        if (_cursor.isNull(_cursorIndexOfSenderId)) {
          _item_3 = null;
        } else {
          _item_3 = _cursor.getString(_cursorIndexOfSenderId);
        }
        final String _item_4;
        if (_cursor.isNull(_cursorIndexOfSenderFaceUrl)) {
          _item_4 = null;
        } else {
          _item_4 = _cursor.getString(_cursorIndexOfSenderFaceUrl);
        }
        final String _item_5;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _item_5 = null;
        } else {
          _item_5 = _cursor.getString(_cursorIndexOfType);
        }
        final String _item_6;
        if (_cursor.isNull(_cursorIndexOfText)) {
          _item_6 = null;
        } else {
          _item_6 = _cursor.getString(_cursorIndexOfText);
        }
        final String _item_7;
        if (_cursor.isNull(_cursorIndexOfImageLocalPath)) {
          _item_7 = null;
        } else {
          _item_7 = _cursor.getString(_cursorIndexOfImageLocalPath);
        }
        final String _item_8;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _item_8 = null;
        } else {
          _item_8 = _cursor.getString(_cursorIndexOfImageUrl);
        }
        final String _item_9;
        if (_cursor.isNull(_cursorIndexOfAudioLocalPath)) {
          _item_9 = null;
        } else {
          _item_9 = _cursor.getString(_cursorIndexOfAudioLocalPath);
        }
        final String _item_10;
        if (_cursor.isNull(_cursorIndexOfAudioUrl)) {
          _item_10 = null;
        } else {
          _item_10 = _cursor.getString(_cursorIndexOfAudioUrl);
        }
        final int _item_11;
        _item_11 = _cursor.getInt(_cursorIndexOfAudioDurationSec);
        final String _item_12;
        if (_cursor.isNull(_cursorIndexOfVideoLocalPath)) {
          _item_12 = null;
        } else {
          _item_12 = _cursor.getString(_cursorIndexOfVideoLocalPath);
        }
        final String _item_13;
        if (_cursor.isNull(_cursorIndexOfVideoUrl)) {
          _item_13 = null;
        } else {
          _item_13 = _cursor.getString(_cursorIndexOfVideoUrl);
        }
        final String _item_14;
        if (_cursor.isNull(_cursorIndexOfVideoSnapshotPath)) {
          _item_14 = null;
        } else {
          _item_14 = _cursor.getString(_cursorIndexOfVideoSnapshotPath);
        }
        final String _item_15;
        if (_cursor.isNull(_cursorIndexOfVideoSnapshotUrl)) {
          _item_15 = null;
        } else {
          _item_15 = _cursor.getString(_cursorIndexOfVideoSnapshotUrl);
        }
        final int _item_16;
        _item_16 = _cursor.getInt(_cursorIndexOfVideoDurationSec);
        final long _item_17;
        _item_17 = _cursor.getLong(_cursorIndexOfSendTimeMs);
        final String _item_18;
        if (_cursor.isNull(_cursorIndexOfSendStatus)) {
          _item_18 = null;
        } else {
          _item_18 = _cursor.getString(_cursorIndexOfSendStatus);
        }
        final boolean _item_19;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsRead);
        _item_19 = _tmp != 0;
        final ChatMessageEntity _entity = new ChatMessageEntity(_item, _item_1, _item_2, _item_3, _item_4, _item_5, _item_6, _item_7, _item_8, _item_9, _item_10, _item_11, _item_12, _item_13, _item_14, _item_15, _item_16, _item_17, _item_18, _item_19);
        _result.add(_entity);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query for reuse by Room whether the mapping succeeded
      // or failed.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps straight to a String, int, long or boolean
  // stored as an integer, so Room needs no type converter for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
