/*
 * Room access to moments posts stored per ownerUserId. Upserts write posts, and listLatest and
 * listBefore page through non-deleted posts newest first. Posts leave the feed by the isDeleted
 * flag or by row deletion.
 */
package com.example.bluechat.ui.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentsPostDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(entities: List<MomentsPostEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MomentsPostEntity)

    @Query("SELECT * FROM moments_posts WHERE ownerUserId = :ownerUserId AND isDeleted = 0 ORDER BY createTimeMs DESC LIMIT :limit")
    fun listLatest(ownerUserId: String, limit: Int): List<MomentsPostEntity>

    /**
     * For the next page, pass the createTimeMs of the last post loaded; the strict less-than skips
     * posts sharing that exact time.
     */
    @Query("SELECT * FROM moments_posts WHERE ownerUserId = :ownerUserId AND isDeleted = 0 AND createTimeMs < :beforeTimeMs ORDER BY createTimeMs DESC LIMIT :limit")
    fun listBefore(ownerUserId: String, beforeTimeMs: Long, limit: Int): List<MomentsPostEntity>

    /**
     * Unlike the list queries, this ignores isDeleted, so it still returns soft-deleted posts.
     */
    @Query("SELECT * FROM moments_posts WHERE ownerUserId = :ownerUserId AND postId = :postId LIMIT 1")
    fun get(ownerUserId: String, postId: String): MomentsPostEntity?

    @Query("UPDATE moments_posts SET isDeleted = 1 WHERE ownerUserId = :ownerUserId AND postId = :postId")
    fun markDeleted(ownerUserId: String, postId: String)

    @Query("DELETE FROM moments_posts WHERE ownerUserId = :ownerUserId AND postId = :postId")
    fun deleteById(ownerUserId: String, postId: String)
}
