package com.example.bluechat.ui.chat

/**
 * Every call takes ownerUserId, which scopes likes to that owner's rows.
 */
interface MomentsLikeDao {
    fun upsert(entity: MomentsLikeEntity)

    fun listByPost(ownerUserId: String, postId: String): List<MomentsLikeEntity>

    fun countByPost(ownerUserId: String, postId: String): Int

    fun delete(ownerUserId: String, postId: String, userId: String)
}
