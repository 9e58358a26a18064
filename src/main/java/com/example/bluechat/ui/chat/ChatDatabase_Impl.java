/*
 * Builds the SQLite file behind ChatDatabase and hands out its four DAO implementations.
 * createOpenHelper wraps a RoomOpenHelper delegate whose callbacks create, drop, open and validate
 * the schema, and the configured factory produces the helper that opens the file. On open, the
 * delegate stores the database and starts the invalidation tracker, which watches the four tables
 * named in createInvalidationTracker. Each DAO is created lazily, at most once per instance, and
 * every DAO receives this same database object. clearAllTables empties all four tables in one
 * transaction, then checkpoints and vacuums the file.
 */
package com.example.bluechat.ui.chat;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of ChatDatabase at version 6: the four tables as ChatDatabase's migrations
 * leave them. A fresh file gets them from createAllTables; an older file is migrated and then
 * checked against the same shape by onValidateSchema. The identity hash is the MD5 of the
 * createAllTables statements (tables and indices, in order), so it changes with the schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDatabase_Impl extends ChatDatabase {
  // Set once by messageDao(). It is volatile so a thread on the unlocked fast path sees a fully
  // built DAO after another thread has assigned it.
  private volatile ChatMessageDao _chatMessageDao;

  // Set once by momentsPostDao(), with the same volatile publication as _chatMessageDao.
  private volatile MomentsPostDao _momentsPostDao;

  // Set once by momentsLikeDao(), with the same volatile publication as _chatMessageDao.
  private volatile MomentsLikeDao _momentsLikeDao;

  // Set once by momentsCommentDao(), with the same volatile publication as _chatMessageDao.
  private volatile MomentsCommentDao _momentsCommentDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration configuration) {
    // RoomOpenHelper compares the 6 given to the Delegate with the file's stored version to choose
    // between creating and migrating. It compares the hash string passed after the delegate with
    // the row in room_master_table, and a mismatch makes opening fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      // Runs for a file with no schema yet, or after dropAllTables. Every statement uses IF NOT
      // EXISTS, so running it again over tables that already exist does not fail.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase _db) {
        // The primary key is the pair (ownerUserId, id), so the same message id can be stored once
        // under each owner. A second insert with the same pair conflicts with the existing row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_messages` (`ownerUserId` TEXT NOT NULL, `id` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `senderId` TEXT, `senderFaceUrl` TEXT, `type` TEXT NOT NULL, `text` TEXT NOT NULL, `imageLocalPath` TEXT, `imageUrl` TEXT, `audioLocalPath` TEXT, `audioUrl` TEXT, `audioDurationSec` INTEGER NOT NULL, `videoLocalPath` TEXT, `videoUrl` TEXT, `videoSnapshotPath` TEXT, `videoSnapshotUrl` TEXT, `videoDurationSec` INTEGER NOT NULL, `sendTimeMs` INTEGER NOT NULL, `sendStatus` TEXT NOT NULL, `isRead` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `id`))");
        // The column order is owner, then conversation, then time. A query that filters on owner
        // and conversation and sorts by sendTimeMs can use this index, but a filter on
        // conversationId alone cannot use its leading column.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_messages_ownerUserId_conversationId_sendTimeMs` ON `chat_messages` (`ownerUserId`, `conversationId`, `sendTimeMs`)");
        // Posts are keyed per owner by postId. isDeleted is a NOT NULL integer kept on the row, so
        // a post flagged deleted still occupies its key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `moments_posts` (`ownerUserId` TEXT NOT NULL, `postId` TEXT NOT NULL, `authorId` TEXT NOT NULL, `authorFaceUrl` TEXT, `text` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `mediaUri` TEXT, `createTimeMs` INTEGER NOT NULL, `visibility` TEXT NOT NULL, `isDeleted` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `postId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_posts_ownerUserId_createTimeMs` ON `moments_posts` (`ownerUserId`, `createTimeMs`)");
        // The three-column key allows at most one like row per owner, post and liking user. A
        // repeated like by the same user on the same post conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `moments_likes` (`ownerUserId` TEXT NOT NULL, `postId` TEXT NOT NULL, `userId` TEXT NOT NULL, `userFaceUrl` TEXT, `createTimeMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `postId`, `userId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_likes_ownerUserId_postId_createTimeMs` ON `moments_likes` (`ownerUserId`, `postId`, `createTimeMs`)");
        // The key uses commentId rather than postId, so one user may leave many comments on a
        // post. Lookups by post go through the index created next.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `moments_comments` (`ownerUserId` TEXT NOT NULL, `commentId` TEXT NOT NULL, `postId` TEXT NOT NULL, `userId` TEXT NOT NULL, `userFaceUrl` TEXT, `replyToUserId` TEXT, `text` TEXT NOT NULL, `createTimeMs` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `commentId`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_moments_comments_ownerUserId_postId_createTimeMs` ON `moments_comments` (`ownerUserId`, `postId`, `createTimeMs`)");
        // This table holds the single row that stores the schema hash Room checks each time the
        // file opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps the table at one row when createAllTables runs again. This
        // string must equal the one passed to RoomOpenHelper below, or an existing file fails the
        // identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20623db90f64eb9afcf975a0f40cb393')");
      }

      // Drops only the four entity tables, not room_master_table, whose row createAllTables
      // rewrites afterwards. Callbacks hear onDestructiveMigration after the tables are gone.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `chat_messages`");
        _db.execSQL("DROP TABLE IF EXISTS `moments_posts`");
        _db.execSQL("DROP TABLE IF EXISTS `moments_likes`");
        _db.execSQL("DROP TABLE IF EXISTS `moments_comments`");
        // mCallbacks is null when the builder registered no callbacks, so each hook checks for
        // null before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables on a new file, so callbacks see the tables already created.
      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase _db) {
        // The database is stored before the tracker and the user callbacks run, so calls they make
        // through this instance find it open.
        mDatabase = _db;
        // Starts change tracking on this connection for the tables listed in
        // createInvalidationTracker. Without this step, observers of those tables would get no
        // notices.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase _db) {
        // Runs before any migration step and removes FTS sync triggers that Room may have left in
        // the file.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing runs between the last migration and onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase _db) {
      }

      // Column defaults the migrations add (isRead 1, videoDurationSec 0) are not compared: the
      // entities declare none, and Room checks a default only when the entity names one.
      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase _db) {
        // These entries describe the expected chat_messages shape. The boolean means NOT NULL, and
        // the number is the 1-based position in the primary key, with 0 for non-key columns. For
        // example, ownerUserId is 1 and id is 2, matching PRIMARY KEY(ownerUserId, id). The map's
        // capacity matches the 20 columns.
        final HashMap<String, TableInfo.Column> _columnsChatMessages = new HashMap<String, TableInfo.Column>(20);
        _columnsChatMessages.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("id", new TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("conversationId", new TableInfo.Column("conversationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderId", new TableInfo.Column("senderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("senderFaceUrl", new TableInfo.Column("senderFaceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("imageLocalPath", new TableInfo.Column("imageLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("audioLocalPath", new TableInfo.Column("audioLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("audioUrl", new TableInfo.Column("audioUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("audioDurationSec", new TableInfo.Column("audioDurationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("videoLocalPath", new TableInfo.Column("videoLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("videoSnapshotPath", new TableInfo.Column("videoSnapshotPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("videoSnapshotUrl", new TableInfo.Column("videoSnapshotUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("videoDurationSec", new TableInfo.Column("videoDurationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sendTimeMs", new TableInfo.Column("sendTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("sendStatus", new TableInfo.Column("sendStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChatMessages.put("isRead", new TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected, so a file whose table carries one fails the equality
        // check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessages = new HashSet<TableInfo.Index>(1);
        // The index is compared by name, uniqueness (false), column order and ASC ordering.
        // Renaming the index or reordering its columns in a migration makes validation fail.
        _indicesChatMessages.add(new TableInfo.Index("index_chat_messages_ownerUserId_conversationId_sendTimeMs", false, Arrays.asList("ownerUserId","conversationId","sendTimeMs"), Arrays.asList("ASC","ASC","ASC")));
        final TableInfo _infoChatMessages = new TableInfo("chat_messages", _columnsChatMessages, _foreignKeysChatMessages, _indicesChatMessages);
        // Reads the table's actual columns, keys and indices from the open file. A missing table
        // reads as having no columns, so it fails the comparison too.
        final TableInfo _existingChatMessages = TableInfo.read(_db, "chat_messages");
        // Validation stops at the first table that differs, and later tables are not checked. The
        // message names the entity class and prints both shapes, and RoomOpenHelper turns the
        // failed result into an exception on open.
        if (! _infoChatMessages.equals(_existingChatMessages)) {
          return new RoomOpenHelper.ValidationResult(false, "chat_messages(com.example.bluechat.ui.chat.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoChatMessages + "\n"
                  + " Found:\n" + _existingChatMessages);
        }
        // For moments_posts, ownerUserId is key position 1 and postId is position 2, matching
        // PRIMARY KEY(ownerUserId, postId). The table has 10 columns.
        final HashMap<String, TableInfo.Column> _columnsMomentsPosts = new HashMap<String, TableInfo.Column>(10);
        _columnsMomentsPosts.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("postId", new TableInfo.Column("postId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("authorId", new TableInfo.Column("authorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("authorFaceUrl", new TableInfo.Column("authorFaceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("createTimeMs", new TableInfo.Column("createTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("visibility", new TableInfo.Column("visibility", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsPosts.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMomentsPosts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMomentsPosts = new HashSet<TableInfo.Index>(1);
        _indicesMomentsPosts.add(new TableInfo.Index("index_moments_posts_ownerUserId_createTimeMs", false, Arrays.asList("ownerUserId","createTimeMs"), Arrays.asList("ASC","ASC")));
        final TableInfo _infoMomentsPosts = new TableInfo("moments_posts", _columnsMomentsPosts, _foreignKeysMomentsPosts, _indicesMomentsPosts);
        final TableInfo _existingMomentsPosts = TableInfo.read(_db, "moments_posts");
        if (! _infoMomentsPosts.equals(_existingMomentsPosts)) {
          return new RoomOpenHelper.ValidationResult(false, "moments_posts(com.example.bluechat.ui.chat.MomentsPostEntity).\n"
                  + " Expected:\n" + _infoMomentsPosts + "\n"
                  + " Found:\n" + _existingMomentsPosts);
        }
        // The three key columns are numbered 1 to 3 in the order of PRIMARY KEY(ownerUserId,
        // postId, userId). A file whose key has the same columns in another order still fails.
        final HashMap<String, TableInfo.Column> _columnsMomentsLikes = new HashMap<String, TableInfo.Column>(5);
        _columnsMomentsLikes.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsLikes.put("postId", new TableInfo.Column("postId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsLikes.put("userId", new TableInfo.Column("userId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsLikes.put("userFaceUrl", new TableInfo.Column("userFaceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsLikes.put("createTimeMs", new TableInfo.Column("createTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMomentsLikes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMomentsLikes = new HashSet<TableInfo.Index>(1);
        _indicesMomentsLikes.add(new TableInfo.Index("index_moments_likes_ownerUserId_postId_createTimeMs", false, Arrays.asList("ownerUserId","postId","createTimeMs"), Arrays.asList("ASC","ASC","ASC")));
        final TableInfo _infoMomentsLikes = new TableInfo("moments_likes", _columnsMomentsLikes, _foreignKeysMomentsLikes, _indicesMomentsLikes);
        final TableInfo _existingMomentsLikes = TableInfo.read(_db, "moments_likes");
        if (! _infoMomentsLikes.equals(_existingMomentsLikes)) {
          return new RoomOpenHelper.ValidationResult(false, "moments_likes(com.example.bluechat.ui.chat.MomentsLikeEntity).\n"
                  + " Expected:\n" + _infoMomentsLikes + "\n"
                  + " Found:\n" + _existingMomentsLikes);
        }
        // Only ownerUserId (1) and commentId (2) are key columns. postId and userId are plain NOT
        // NULL columns with position 0.
        final HashMap<String, TableInfo.Column> _columnsMomentsComments = new HashMap<String, TableInfo.Column>(8);
        _columnsMomentsComments.put("ownerUserId", new TableInfo.Column("ownerUserId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("commentId", new TableInfo.Column("commentId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("postId", new TableInfo.Column("postId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("userFaceUrl", new TableInfo.Column("userFaceUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("replyToUserId", new TableInfo.Column("replyToUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMomentsComments.put("createTimeMs", new TableInfo.Column("createTimeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMomentsComments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMomentsComments = new HashSet<TableInfo.Index>(1);
        _indicesMomentsComments.add(new TableInfo.Index("index_moments_comments_ownerUserId_postId_createTimeMs", false, Arrays.asList("ownerUserId","postId","createTimeMs"), Arrays.asList("ASC","ASC","ASC")));
        final TableInfo _infoMomentsComments = new TableInfo("moments_comments", _columnsMomentsComments, _foreignKeysMomentsComments, _indicesMomentsComments);
        final TableInfo _existingMomentsComments = TableInfo.read(_db, "moments_comments");
        if (! _infoMomentsComments.equals(_existingMomentsComments)) {
          return new RoomOpenHelper.ValidationResult(false, "moments_comments(com.example.bluechat.ui.chat.MomentsCommentEntity).\n"
                  + " Expected:\n" + _infoMomentsComments + "\n"
                  + " Found:\n" + _existingMomentsComments);
        }
        // Reached only when all four tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "20623db90f64eb9afcf975a0f40cb393");
    // Reuses the database name from the Room configuration. A null name gives SQLite an in-memory
    // database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides which SQLite implementation opens the file. This
    // class supplies only the name and the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS tables and no views, so the shadow-table and view maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these four tables can be observed. A new entity table must be added here, or queries
    // observing it will never refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_messages","moments_posts","moments_likes","moments_comments");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs share one transaction, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `chat_messages`");
      _db.execSQL("DELETE FROM `moments_posts`");
      _db.execSQL("DELETE FROM `moments_likes`");
      _db.execSQL("DELETE FROM `moments_comments`");
      // The success flag must be set before endTransaction. Without it, endTransaction rolls back
      // all four deletes.
      super.setTransactionSuccessful();
    } finally {
      // Running in finally means an exception from a DELETE still closes the transaction, which is
      // then rolled back.
      super.endTransaction();
      // The checkpoint copies the write-ahead log into the main file before VACUUM, and the
      // returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when a caller's outer transaction
      // is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports needing. Room uses
  // this map to check the converters registered on the builder.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ChatMessageDao.class, ChatMessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MomentsPostDao.class, MomentsPostDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MomentsLikeDao.class, MomentsLikeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MomentsCommentDao.class, MomentsCommentDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // The set is empty because the schema has no auto-migration specs.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The list is empty, so every version upgrade must come from Migration objects given to the
    // builder.
    return Arrays.asList();
  }

  // Uses double-checked locking. The volatile read skips the lock once the DAO exists, and on a
  // miss the lock on this instance lets only one thread construct it.
  @Override
  @NonNull
  public ChatMessageDao messageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        // A second check inside the lock is needed because another thread may have assigned the
        // field between the first check and taking the lock.
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  // Uses the same double-checked creation as messageDao(), guarding _momentsPostDao.
  @Override
  @NonNull
  public MomentsPostDao momentsPostDao() {
    if (_momentsPostDao != null) {
      return _momentsPostDao;
    } else {
      synchronized(this) {
        if(_momentsPostDao == null) {
          _momentsPostDao = new MomentsPostDao_Impl(this);
        }
        return _momentsPostDao;
      }
    }
  }

  // Uses the same double-checked creation as messageDao(), guarding _momentsLikeDao.
  @Override
  @NonNull
  public MomentsLikeDao momentsLikeDao() {
    if (_momentsLikeDao != null) {
      return _momentsLikeDao;
    } else {
      synchronized(this) {
        if(_momentsLikeDao == null) {
          _momentsLikeDao = new MomentsLikeDao_Impl(this);
        }
        return _momentsLikeDao;
      }
    }
  }

  // Uses the same double-checked creation as messageDao(), guarding _momentsCommentDao.
  @Override
  @NonNull
  public MomentsCommentDao momentsCommentDao() {
    if (_momentsCommentDao != null) {
      return _momentsCommentDao;
    } else {
      synchronized(this) {
        if(_momentsCommentDao == null) {
          _momentsCommentDao = new MomentsCommentDao_Impl(this);
        }
        return _momentsCommentDao;
      }
    }
  }
}
