/*
 * Room row recording that userId liked postId under ownerUserId; the three-column key allows one
 * like per user, post and owner.
 */
package com.example.bluechat.ui.chat

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "moments_likes",
    primaryKeys = ["ownerUserId", "postId", "userId"],
    indices = [Index(value = ["ownerUserId", "postId", "createTimeMs"])],
)
data class MomentsLikeEntity(
    val ownerUserId: String,
    val postId: String,
    val userId: String,
    val userFaceUrl: String?,
    val createTimeMs: Long,
)
