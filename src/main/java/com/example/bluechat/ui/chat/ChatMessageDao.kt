/*
 * Room data access for the chat_messages table. Every read, update and delete is scoped to one
 * ownerUserId, so several local accounts can share the table without seeing each other's rows.
 * Paging works by calling listByConversation for the newest page, then listBefore with the oldest
 * loaded sendTimeMs. backfillOwnerUserId assigns an owner to rows stored with an empty owner;
 * until it runs, owner-scoped queries do not match those rows.
 */
package com.example.bluechat.ui.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ChatMessageDao {
    /**
     * The key is (ownerUserId, id), so REPLACE swaps in the whole row, and any field left out of
     * the new entity is lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: ChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(entities: List<ChatMessageEntity>)

    /**
     * Matches no rows, and changes nothing, when the pair is absent. The status should be a
     * SendStatus name, because toUiMessage turns any other string into Sent.
     */
    @Query("UPDATE chat_messages SET sendStatus = :status WHERE ownerUserId = :ownerUserId AND id = :id")
    fun updateStatus(ownerUserId: String, id: String, status: String)

    @Query("UPDATE chat_messages SET isRead = :isRead WHERE ownerUserId = :ownerUserId AND id = :id")
    fun updateRead(ownerUserId: String, id: String, isRead: Boolean)

    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId AND id = :id")
    fun deleteById(ownerUserId: String, id: String)

    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId")
    fun deleteAllForOwner(ownerUserId: String)

    @Query("DELETE FROM chat_messages WHERE ownerUserId = :ownerUserId AND conversationId = :conversationId")
    fun deleteByConversation(ownerUserId: String, conversationId: String)

    /**
     * Returns rows newest first, at most limit of them.
     */
    @Query("SELECT * FROM chat_messages WHERE ownerUserId = :ownerUserId AND conversationId = :conversationId ORDER BY sendTimeMs DESC LIMIT :limit")
    fun listByConversation(ownerUserId: String, conversationId: String, limit: Int): List<ChatMessageEntity>

    /**
     * The comparison is strict, so rows whose sendTimeMs equals beforeTimeMs are excluded. With an
     * oldest loaded row at 1000, another row at 1000 is not returned.
     */
    @Query("SELECT * FROM chat_messages WHERE ownerUserId = :ownerUserId AND conversationId = :conversationId AND sendTimeMs < :beforeTimeMs ORDER BY sendTimeMs DESC LIMIT :limit")
    fun listBefore(ownerUserId: String, conversationId: String, beforeTimeMs: Long, limit: Int): List<ChatMessageEntity>

    /**
     * Touches only incoming rows of this owner and conversation; the owner's own rows keep the
     * peer's read state.
     */
    @Query("UPDATE chat_messages SET isRead = 1 WHERE ownerUserId = :ownerUserId AND conversationId = :conversationId AND (senderId IS NULL OR senderId != :ownerUserId)")
    fun markConversationRead(ownerUserId: String, conversationId: String)

    @Query("UPDATE chat_messages SET ownerUserId = :ownerUserId WHERE ownerUserId = ''")
    fun backfillOwnerUserId(ownerUserId: String)
}
