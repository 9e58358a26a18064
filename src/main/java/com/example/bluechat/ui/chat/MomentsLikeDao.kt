/*
 * Room access to likes on moments posts, with every query limited to one ownerUserId and postId.
 */
package com.example.bluechat.ui.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentsLikeDao {
    /**
     * REPLACE on the ownerUserId, postId and userId key means a repeat like overwrites the earlier
     * row, including createTimeMs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MomentsLikeEntity)

    @Query("SELECT * FROM moments_likes WHERE ownerUserId = :ownerUserId AND postId = :postId ORDER BY createTimeMs ASC")
    fun listByPost(ownerUserId: String, postId: String): List<MomentsLikeEntity>

    @Query("SELECT COUNT(*) FROM moments_likes WHERE ownerUserId = :ownerUserId AND postId = :postId")
    fun countByPost(ownerUserId: String, postId: String): Int

    /**
     * The three filters form the primary key, so this removes at most one row.
     */
    @Query("DELETE FROM moments_likes WHERE ownerUserId = :ownerUserId AND postId = :postId AND userId = :userId")
    fun delete(ownerUserId: String, postId: String, userId: String)
}
