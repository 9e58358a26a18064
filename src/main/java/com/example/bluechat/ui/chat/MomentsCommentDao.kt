package com.example.bluechat.ui.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentsCommentDao {
    /**
     * REPLACE makes an insert with an existing primary key overwrite the row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: MomentsCommentEntity)

    /**
     * Deletion also matches ownerUserId, so only that owner's row is removed.
     */
    @Query("DELETE FROM moments_comment WHERE ownerUserId = :ownerUserId AND id = :commentId")
    fun deleteById(ownerUserId: String, commentId: String)

    /**
     * A reply sorts under the top-level comment whose createdAt equals its replyParentBucket. The
     * parent's 0 places it first, then replies follow by replyBucketAt, then createdAt.
     */
    @Query("SELECT * FROM moments_comment WHERE ownerUserId = :ownerUserId AND postId = :postId ORDER BY CASE WHEN replyToCommentId IS NULL THEN createdAt ELSE replyParentBucket END ASC, CASE WHEN replyToCommentId IS NULL THEN 0 ELSE replyBucketAt END ASC, createdAt ASC")
    fun listByPost(ownerUserId: String, postId: String): List<MomentsCommentEntity>

    /**
     * This uses the same order as listByPost, so the preview is its prefix.
     */
    @Query("SELECT * FROM moments_comment WHERE ownerUserId = :ownerUserId AND postId = :postId ORDER BY CASE WHEN replyToCommentId IS NULL THEN createdAt ELSE replyParentBucket END ASC, CASE WHEN replyToCommentId IS NULL THEN 0 ELSE replyBucketAt END ASC, createdAt ASC LIMIT :limit")
    fun listPreviewByPost(ownerUserId: String, postId: String, limit: Int): List<MomentsCommentEntity>

    @Query("SELECT COUNT(*) FROM moments_comment WHERE ownerUserId = :ownerUserId AND postId = :postId")
    fun countByPost(ownerUserId: String, postId: String): Int
}
