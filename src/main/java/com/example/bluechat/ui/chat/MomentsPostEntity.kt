package com.example.bluechat.ui.chat

/**
 * Defaults to public and not deleted; mediaUri is nullable, mediaType is not.
 */
data class MomentsPostEntity(
    val ownerUserId: String,
    val postId: String,
    val authorId: String,
    val authorFaceUrl: String?,
    val text: String,
    val mediaType: String,
    val mediaUri: String?,
    val createTimeMs: Long,
    val visibility: String = "public",
    val isDeleted: Boolean = false,
)
