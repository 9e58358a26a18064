/*
 * Room row for one comment on a moments post, keyed by ownerUserId plus commentId, so the same
 * commentId can be stored once under each ownerUserId.
 */
package com.example.bluechat.ui.chat

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "moments_comments",
    primaryKeys = ["ownerUserId", "commentId"],
    indices = [Index(value = ["ownerUserId", "postId", "createTimeMs"])],
)
data class MomentsCommentEntity(
    val ownerUserId: String,
    val commentId: String,
    val postId: String,
    val userId: String,
    val userFaceUrl: String?,
    val replyToUserId: String? = null,
    val text: String,
    val createTimeMs: Long,
)
