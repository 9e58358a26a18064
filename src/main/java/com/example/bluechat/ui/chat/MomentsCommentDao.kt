/*
 * Room DAO for cached moments comments, with every query filtered by ownerUserId so that different
 * users' rows never mix. upsert replaces any row it conflicts with. listPreviewByPost returns the
 * first limit rows of the same oldest-first order that listByPost uses, and countByPost gives the
 * total for the post.
 */
package com.example.bluechat.ui.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentsCommentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MomentsCommentEntity)

    /**
     * Matches on both owner and commentId, so it removes only that owner's copy of the comment.
     */
    @Query("DELETE FROM moments_comments WHERE ownerUserId = :ownerUserId AND commentId = :commentId")
    fun deleteById(ownerUserId: String, commentId: String)

    /**
     * Oldest first by createTimeMs; replies sort among the comments by their own time.
     */
    @Query("SELECT * FROM moments_comments WHERE ownerUserId = :ownerUserId AND postId = :postId ORDER BY createTimeMs ASC")
    fun listByPost(ownerUserId: String, postId: String): List<MomentsCommentEntity>

    @Query("SELECT * FROM moments_comments WHERE ownerUserId = :ownerUserId AND postId = :postId ORDER BY createTimeMs ASC LIMIT :limit")
    fun listPreviewByPost(ownerUserId: String, postId: String, limit: Int): List<MomentsCommentEntity>

    @Query("SELECT COUNT(*) FROM moments_comments WHERE ownerUserId = :ownerUserId AND postId = :postId")
    fun countByPost(ownerUserId: String, postId: String): Int
}
