package com.example.bluechat.ui.chat

/**
 * Keyed by owner as well as comment id; replyToUserId defaults to null.
 */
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
