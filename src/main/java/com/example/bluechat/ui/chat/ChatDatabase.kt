package com.example.bluechat.ui.chat

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version requires a new Migration registered in get(); without one, an upgrade from
 * version 6 has no path.
 */
@Database(
    entities = [ChatMessageEntity::class, MomentsPostEntity::class, MomentsLikeEntity::class, MomentsCommentEntity::class],
    version = 6,
    exportSchema = true
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun messageDao(): ChatMessageDao
    abstract fun momentsPostDao(): MomentsPostDao
    abstract fun momentsLikeDao(): MomentsLikeDao
    abstract fun momentsCommentDao(): MomentsCommentDao

    companion object {
        @Volatile
        private var instance: ChatDatabase? = null

        fun get(context: Context): ChatDatabase {
            // With the @Volatile instance, the first check skips locking once the database is
            // built; the second check inside synchronized stops two threads that both saw null
            // from building two databases.
            return instance ?: synchronized(this) {
                // Only downgrades fall back to wiping the database; an upgrade that no registered
                // migration chain covers makes Room fail when the database is opened.
                instance ?: Room.databaseBuilder(
                    context,
                    ChatDatabase::class.java,
                    "bluechat.db"
                )
                    .addMigrations(MIGRATION_1_3, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build().also { instance = it }
            }
        }

        /**
         * There is no 1→2 migration, so a version-1 database goes straight to 3 here.
         */
        private val MIGRATION_1_3 = object : Migration(1, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No message table means nothing to carry over, so the v3 table and index are
                // created directly.
                if (!tableExists(db, "chat_messages")) {
                    createV3TableAndIndex(db)
                    return
                }

                // SQLite's ALTER TABLE cannot change the primary key, so the table is rebuilt:
                // rename, create the composite-key table, copy, drop.
                db.execSQL("ALTER TABLE chat_messages RENAME TO chat_messages_old")
                createV3TableAndIndex(db)
                // Every copied row gets the same literal ownerUserId and isRead 1, so old messages
                // count as read; any old rows sharing an id now collide on (ownerUserId, id), and
                // REPLACE keeps the last one inserted.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO chat_messages(
                        ownerUserId,id,conversationId,senderId,senderFaceUrl,type,text,imageLocalPath,imageUrl,
                        audioLocalPath,audioUrl,audioDurationSec,sendTimeMs,sendStatus,isRead
                    )
                    SELECT
                        '' as ownerUserId,id,conversationId,senderId,senderFaceUrl,type,text,imageLocalPath,imageUrl,
                        audioLocalPath,audioUrl,audioDurationSec,sendTimeMs,sendStatus,1 as isRead
                    FROM chat_messages_old
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE chat_messages_old")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!tableExists(db, "chat_messages")) {
                    createV3TableAndIndex(db)
                    return
                }
                // The hasColumn guard lets this run on a version-2 table that already has isRead;
                // the default 1 marks existing rows read.
                if (!hasColumn(db, "chat_messages", "isRead")) {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN isRead INTEGER NOT NULL DEFAULT 1")
                }
                // The index names ownerUserId, so this step relies on the version-2 table already
                // having that column; the index name matches the one createV3TableAndIndex uses.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_chat_messages_ownerUserId_conversationId_sendTimeMs " +
                        "ON chat_messages(ownerUserId, conversationId, sendTimeMs)"
                )
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each moments table is keyed by ownerUserId first, so the same postId can exist
                // once per owner; IF NOT EXISTS keeps a rerun harmless.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS moments_posts (
                        ownerUserId TEXT NOT NULL,
                        postId TEXT NOT NULL,
                        authorId TEXT NOT NULL,
                        authorFaceUrl TEXT,
                        text TEXT NOT NULL,
                        mediaType TEXT NOT NULL,
                        mediaUri TEXT,
                        createTimeMs INTEGER NOT NULL,
                        visibility TEXT NOT NULL,
                        isDeleted INTEGER NOT NULL,
                        PRIMARY KEY(ownerUserId, postId)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_moments_posts_ownerUserId_createTimeMs " +
                        "ON moments_posts(ownerUserId, createTimeMs)"
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS moments_likes (
                        ownerUserId TEXT NOT NULL,
                        postId TEXT NOT NULL,
                        userId TEXT NOT NULL,
                        userFaceUrl TEXT,
                        createTimeMs INTEGER NOT NULL,
                        PRIMARY KEY(ownerUserId, postId, userId)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_moments_likes_ownerUserId_postId_createTimeMs " +
                        "ON moments_likes(ownerUserId, postId, createTimeMs)"
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS moments_comments (
                        ownerUserId TEXT NOT NULL,
                        commentId TEXT NOT NULL,
                        postId TEXT NOT NULL,
                        userId TEXT NOT NULL,
                        userFaceUrl TEXT,
                        replyToUserId TEXT,
                        text TEXT NOT NULL,
                        createTimeMs INTEGER NOT NULL,
                        PRIMARY KEY(ownerUserId, commentId)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_moments_comments_ownerUserId_postId_createTimeMs " +
                        "ON moments_comments(ownerUserId, postId, createTimeMs)"
                )
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each video column is added only if missing, so a partly upgraded table does not
                // make ALTER TABLE fail on a duplicate column.
                if (!hasColumn(db, "chat_messages", "videoLocalPath")) {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN videoLocalPath TEXT")
                }
                if (!hasColumn(db, "chat_messages", "videoUrl")) {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN videoUrl TEXT")
                }
                if (!hasColumn(db, "chat_messages", "videoSnapshotPath")) {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN videoSnapshotPath TEXT")
                }
                if (!hasColumn(db, "chat_messages", "videoSnapshotUrl")) {
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN videoSnapshotUrl TEXT")
                }
                if (!hasColumn(db, "chat_messages", "videoDurationSec")) {
                    // SQLite needs a non-null default to add a NOT NULL column to existing rows,
                    // so old messages get videoDurationSec 0.
                    db.execSQL("ALTER TABLE chat_messages ADD COLUMN videoDurationSec INTEGER NOT NULL DEFAULT 0")
                }
            }
        }
        
        // 迁移版本5->6
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // LIKE '"%"' matches values at least two characters long that start and end with a
            // double quote; TRIM then strips every leading and trailing quote, so "c1" becomes c1
            // and ""c1"" also becomes c1.
            override fun migrate(db: SupportSQLiteDatabase) {
                // 去掉被双引号包裹的conversationId两端的引号
                db.execSQL(
                    """
                    UPDATE chat_messages 
                    SET conversationId = TRIM(conversationId, '"')
                    WHERE conversationId LIKE '"%"'
                    """.trimIndent()
                )
            }
        }

        /**
         * Builds the version-3 message table without video columns, which MIGRATION_4_5 adds
         * later; the table and index names must match what Room generates from the entity, since
         * Room validates the final schema after migrating.
         */
        private fun createV3TableAndIndex(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS chat_messages (
                    ownerUserId TEXT NOT NULL,
                    id TEXT NOT NULL,
                    conversationId TEXT NOT NULL,
                    senderId TEXT,
                    senderFaceUrl TEXT,
                    type TEXT NOT NULL,
                    text TEXT NOT NULL,
                    imageLocalPath TEXT,
                    imageUrl TEXT,
                    audioLocalPath TEXT,
                    audioUrl TEXT,
                    audioDurationSec INTEGER NOT NULL,
                    sendTimeMs INTEGER NOT NULL,
                    sendStatus TEXT NOT NULL,
                    isRead INTEGER NOT NULL DEFAULT 1,
                    PRIMARY KEY(ownerUserId, id)
                )
                """.trimIndent()
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS index_chat_messages_ownerUserId_conversationId_sendTimeMs " +
                    "ON chat_messages(ownerUserId, conversationId, sendTimeMs)"
            )
        }

        private fun tableExists(db: SupportSQLiteDatabase, table: String): Boolean {
            // A parameterized lookup in sqlite_master; any returned row means the table exists,
            // and use closes the cursor.
            db.query("SELECT name FROM sqlite_master WHERE type='table' AND name=?", arrayOf(table)).use { c ->
                return c.moveToFirst()
            }
        }

        private fun hasColumn(db: SupportSQLiteDatabase, table: String, column: String): Boolean {
            db.query("PRAGMA table_info($table)").use { c ->
                val nameIdx = c.getColumnIndex("name")
                while (c.moveToNext()) {
                    val col = if (nameIdx >= 0) c.getString(nameIdx) else c.getString(1)
                    if (col == column) return true
                }
            }
            return false
        }
    }
}
