package com.example.bluechat.ui.chat

/**
 * Carries no id of its own; owner, post and user identify it.
 */
data class MomentsLikeEntity(
    val ownerUserId: String,
    val postId: String,
    val userId: String,
    val userFaceUrl: String?,
    val createTimeMs: Long,
)
