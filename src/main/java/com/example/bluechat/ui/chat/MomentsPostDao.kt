package com.example.bluechat.ui.chat

interface MomentsPostDao {
    fun upsertAll(entities: List<MomentsPostEntity>)

    fun upsert(entity: MomentsPostEntity)

    fun listLatest(ownerUserId: String, limit: Int): List<MomentsPostEntity>

    /**
     * Takes a cutoff time where listLatest takes none; both need a limit.
     */
    fun listBefore(ownerUserId: String, beforeTimeMs: Long, limit: Int): List<MomentsPostEntity>

    /**
     * Returns null when no post matches this owner and postId.
     */
    fun get(ownerUserId: String, postId: String): MomentsPostEntity?

    fun markDeleted(ownerUserId: String, postId: String)

    fun deleteById(ownerUserId: String, postId: String)
}
