/*
 * Room row for one moments post under ownerUserId. isDeleted marks soft deletion, and the
 * ownerUserId-plus-createTimeMs index matches the per-owner time-ordered listing queries.
 */
package com.example.bluechat.ui.chat

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "moments_posts",
    primaryKeys = ["ownerUserId", "postId"],
    indices = [Index(value = ["ownerUserId", "createTimeMs"])],
)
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
