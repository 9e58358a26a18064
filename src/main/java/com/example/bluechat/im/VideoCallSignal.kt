/*
 * Holds one call-signaling message: room, action, media type and initiator, plus optional server
 * URL, duration, reason and avatar.
 */
package com.example.bluechat.im

data class VideoCallSignal(
    val roomID: String,
    val action: String,
    val mediaType: String,
    val initiatorID: String,
    val liveKitUrl: String? = null,
    val durationSec: Int? = null,
    val reason: String? = null,
    /**
     * 头像 URL。
     */
    val faceURL: String? = null
)
