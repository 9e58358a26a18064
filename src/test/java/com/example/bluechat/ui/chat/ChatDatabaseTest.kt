/*
 * Hand-builds bluechat.db files at schema versions 1 and 3, then opens them through
 * ChatDatabase.get so that Room runs its migrations, and checks which rows and values come
 * through. Every test calls dropChatDatabase before and after it runs, and one test also calls it
 * partway through so the file is reopened. All Room calls go through the io helper, which keeps
 * them off the main thread. The last two tests check the DAO rules: each owner sees only its own
 * rows, messages are listed newest first, cursors are strict, rows are replaced on their key, and
 * deletes and read marking stay within one owner.
 */
package com.example.bluechat.ui.chat

import com.example.bluechat.dropChatDatabase
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** bluechat.db opened through ChatDatabase.get, as the app does: migrations from old files and the DAO rules. */
@RunWith(RobolectricTestRunner::class)
class ChatDatabaseTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    @After
    fun dropInstance() = dropChatDatabase()

    // Room refuses the main thread, as the app's callers run on IO.
    private fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Writes a raw SQLite file at the path Room will open and stamps its user_version, which Room
     * reads to choose the starting migration. mkdirs is needed because a fresh test app may not
     * have a databases directory yet.
     */
    private fun oldFile(version: Int, vararg sql: String) {
        val file = app.getDatabasePath("bluechat.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach(db::execSQL)
            db.version = version
        }
    }

    /**
     * Builds an unread, Sent text message with every media field null and every duration zero. The
     * text defaults to the id, so edits can be told apart.
     */
    private fun msg(owner: String, id: String, conv: String, sender: String?, t: Long, text: String = id) =
        ChatMessageEntity(owner, id, conv, sender, null, "Text", text, null, null, null, null, 0,
            sendTimeMs = t, sendStatus = "Sent", isRead = false)

    @Test
    fun version1FileMigratesWithRowsUnderEmptyOwnerMarkedRead() {
        // A version 1 table has no ownerUserId, isRead or video columns. m1 has sendTimeMs 100,
        // and m2 is an audio row with sendTimeMs 200 and a duration of 3.
        oldFile(
            1,
            "CREATE TABLE chat_messages (id TEXT NOT NULL PRIMARY KEY, conversationId TEXT NOT NULL, senderId TEXT, " +
                "senderFaceUrl TEXT, type TEXT NOT NULL, text TEXT NOT NULL, imageLocalPath TEXT, imageUrl TEXT, " +
                "audioLocalPath TEXT, audioUrl TEXT, audioDurationSec INTEGER NOT NULL, sendTimeMs INTEGER NOT NULL, " +
                "sendStatus TEXT NOT NULL)",
            "INSERT INTO chat_messages VALUES ('m1','c1','peer',NULL,'Text','hi',NULL,NULL,NULL,NULL,0,100,'Sent')",
            "INSERT INTO chat_messages VALUES ('m2','c1','peer',NULL,'Audio','',NULL,NULL,NULL,'http://a',3,200,'Sent')",
        )
        io {
            val db = ChatDatabase.get(app)
            val rows = db.messageDao().listByConversation("", "c1", 10)
            // m2 (200) comes before m1 (100), so listing is newest first.
            assertEquals(listOf("m2", "m1"), rows.map { it.id })
            // Rows migrated from version 1 get an ownerless owner, are marked read and get a zero
            // video duration.
            assertTrue(rows.all { it.isRead && it.ownerUserId == "" && it.videoDurationSec == 0 })
            assertEquals(3, rows[0].audioDurationSec)
            // LoginActivity hands the ownerless rows to the user who logs in.
            db.messageDao().backfillOwnerUserId("u1")
            // After the backfill, both rows are listed under u1.
            assertEquals(2, db.messageDao().listByConversation("u1", "c1", 10).size)
            // A version 1 file has no moments tables, so this write only works if the migration
            // created them.
            db.momentsPostDao().upsert(MomentsPostEntity("u1", "p1", "u1", null, "t", "none", null, 1))
            assertEquals("p1", db.momentsPostDao().get("u1", "p1")?.postId)
        }
    }

    @Test
    fun version3FileMigratesKeepingRowsAndStrippingQuotedConversationIds() {
        // Shared column list. Each statement below appends one values tuple.
        val v3 = "INSERT INTO chat_messages (ownerUserId,id,conversationId,senderId,senderFaceUrl,type,text,imageLocalPath," +
            "imageUrl,audioLocalPath,audioUrl,audioDurationSec,sendTimeMs,sendStatus,isRead) VALUES "
        // The conversation ids here are wrapped in double quotes: once for m1, twice for m2. m3's
        // id is a single quote character.
        oldFile(
            3,
            "CREATE TABLE chat_messages (ownerUserId TEXT NOT NULL, id TEXT NOT NULL, conversationId TEXT NOT NULL, " +
                "senderId TEXT, senderFaceUrl TEXT, type TEXT NOT NULL, text TEXT NOT NULL, imageLocalPath TEXT, " +
                "imageUrl TEXT, audioLocalPath TEXT, audioUrl TEXT, audioDurationSec INTEGER NOT NULL, " +
                "sendTimeMs INTEGER NOT NULL, sendStatus TEXT NOT NULL, isRead INTEGER NOT NULL DEFAULT 1, " +
                "PRIMARY KEY(ownerUserId, id))",
            "CREATE INDEX index_chat_messages_ownerUserId_conversationId_sendTimeMs ON chat_messages(ownerUserId, conversationId, sendTimeMs)",
            "$v3('u1','m1','\"si_a_b\"','b',NULL,'Text','x',NULL,NULL,NULL,NULL,0,100,'Sent',0)",
            "$v3('u1','m2','\"\"si_a_b\"\"','u1',NULL,'Text','y',NULL,NULL,NULL,NULL,0,200,'Failed',1)",
            "$v3('u1','m3','\"','b',NULL,'Text','z',NULL,NULL,NULL,NULL,0,300,'Sent',1)",
        )
        io {
            val dao = ChatDatabase.get(app).messageDao()
            // After stripping, both quoted ids land under si_a_b. m2 (200) is listed before m1
            // (100).
            val rows = dao.listByConversation("u1", "si_a_b", 10)
            assertEquals(listOf("m2", "m1"), rows.map { it.id })
            // Stored isRead values survive the migration: m2 had 1 and m1 had 0.
            assertEquals(listOf(true, false), rows.map { it.isRead })
            assertEquals("Failed", rows[0].sendStatus)
            // A lone quote is left as it is and is not stripped to nothing.
            assertEquals(listOf("m3"), dao.listByConversation("u1", "\"", 10).map { it.id })
            // The video columns added by the migration must round-trip. The entity is compared as
            // a whole.
            val video = msg("u1", "v1", "si_a_b", "b", 400).copy(type = "Video", videoUrl = "http://v", videoDurationSec = 7)
            dao.upsert(video)
            // With a limit of 1, the newest row comes back, which is v1 at 400.
            assertEquals(video, dao.listByConversation("u1", "si_a_b", 1).single())
            assertEquals(0, ChatDatabase.get(app).momentsCommentDao().countByPost("u1", "p1"))
        }
    }

    @Test
    fun chatMessagesAreOwnerScopedPagedNewestFirstAndReplacedOnKey() {
        io {
            val dao = ChatDatabase.get(app).messageDao()
            // m1 to m5 are sent at 100 to 500. Even ids are from u1, the owner's own, and odd ids
            // are from u2.
            dao.upsertAll((1..5).map { msg("u1", "m$it", "c", if (it % 2 == 0) "u1" else "u2", it * 100L) })
            // The key includes the owner, so u9's m1 is a separate row.
            dao.upsert(msg("u9", "m1", "c", "u2", 100))
            // Same owner and id, so this replaces m3 rather than adding a second row.
            dao.upsert(msg("u1", "m3", "c", "u2", 300, text = "edited"))

            assertEquals(listOf("m5", "m4", "m3"), dao.listByConversation("u1", "c", 3).map { it.id })
            assertEquals("edited", dao.listByConversation("u1", "c", 5).single { it.id == "m3" }.text)
            // The cursor is strict: m3, at exactly 300, is left out.
            assertEquals(listOf("m2", "m1"), dao.listBefore("u1", "c", 300, 5).map { it.id })

            // Reading the chat marks incoming messages only; the owner's own keep the peer's state.
            dao.markConversationRead("u1", "c")
            val read = dao.listByConversation("u1", "c", 5).associate { it.id to it.isRead }
            // u2's m1, m3 and m5 become read, while u1's own m2 and m4 stay false.
            assertEquals(mapOf("m1" to true, "m2" to false, "m3" to true, "m4" to false, "m5" to true), read)
            // u9's copy is untouched, so marking is limited to one owner.
            assertEquals(false, dao.listByConversation("u9", "c", 5).single().isRead)

            dao.deleteById("u1", "m1")
            dao.deleteByConversation("u1", "c")
            // Both deletes are limited to u1, so u9's m1 remains.
            assertEquals(listOf("m1"), dao.listByConversation("u9", "c", 5).map { it.id })
        }
        // Reopening the file passes Room's identity check.
        dropInstance()
        // The u9 row is still there after the reopen.
        io { assertEquals(1, ChatDatabase.get(app).messageDao().listByConversation("u9", "c", 5).size) }
    }

    @Test
    fun momentsFeedLikesAndCommentsFollowTheirOrderAndKeys() {
        io {
            val db = ChatDatabase.get(app)
            val posts = db.momentsPostDao()
            // p1 to p4 are timed 10 to 40.
            posts.upsertAll((1..4).map { MomentsPostEntity("u1", "p$it", "a", null, "t$it", "none", null, it * 10L) })
            posts.upsert(MomentsPostEntity("u2", "p9", "a", null, "other", "none", null, 99))
            // The soft delete hides p3 from the feed, but get still returns it with the flag set.
            posts.markDeleted("u1", "p3")
            assertEquals(listOf("p4", "p2", "p1"), posts.listLatest("u1", 10).map { it.postId })
            // Before 40 with a limit of 1, p3 (30) is skipped because it is hidden, which leaves
            // p2 (20).
            assertEquals(listOf("p2"), posts.listBefore("u1", 40, 1).map { it.postId })
            assertTrue(posts.get("u1", "p3")!!.isDeleted)
            posts.deleteById("u1", "p3")
            assertNull(posts.get("u1", "p3"))

            val likes = db.momentsLikeDao()
            likes.upsert(MomentsLikeEntity("u1", "p1", "a", null, 5))
            // The same owner, post and user replaces the earlier like, updating the face URL and
            // the time to 6.
            likes.upsert(MomentsLikeEntity("u1", "p1", "a", "http://f", 6))
            likes.upsert(MomentsLikeEntity("u1", "p1", "b", null, 1))
            likes.upsert(MomentsLikeEntity("u2", "p1", "a", null, 1))
            // b (1) comes before a (6), which is oldest first.
            assertEquals(listOf("b" to null, "a" to "http://f"), likes.listByPost("u1", "p1").map { it.userId to it.userFaceUrl })
            likes.delete("u1", "p1", "a")
            assertEquals(1, likes.countByPost("u1", "p1"))
            // u2's like on the same post is counted separately.
            assertEquals(1, likes.countByPost("u2", "p1"))

            val comments = db.momentsCommentDao()
            // Inserted out of order. Listing returns k1, k2 and k3 by time 10, 20 and 30.
            comments.upsert(MomentsCommentEntity("u1", "k2", "p1", "b", null, "a", "reply", 20))
            comments.upsert(MomentsCommentEntity("u1", "k1", "p1", "a", null, null, "first", 10))
            comments.upsert(MomentsCommentEntity("u1", "k3", "p1", "c", null, null, "third", 30))
            comments.upsert(MomentsCommentEntity("u2", "k4", "p1", "c", null, null, "elsewhere", 5))
            assertEquals(listOf("k1", "k2", "k3"), comments.listByPost("u1", "p1").map { it.commentId })
            // The preview keeps that order and cuts it at the limit.
            assertEquals(listOf("k1", "k2"), comments.listPreviewByPost("u1", "p1", 2).map { it.commentId })
            comments.deleteById("u1", "k2")
            assertEquals(2, comments.countByPost("u1", "p1"))

            // The clear spans every owner, so even u2's comments, likes and posts are gone.
            db.clearAllTables()
            assertEquals(0, comments.countByPost("u2", "p1") + likes.countByPost("u2", "p1"))
            assertTrue(posts.listLatest("u2", 10).isEmpty())
        }
    }
}
