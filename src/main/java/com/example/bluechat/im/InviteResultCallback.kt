package com.example.bluechat.im

/**
 * Wraps the invite's result callback: a delivered invite is kept in outgoingInvites (so a later
 * hangup or reject knows this side placed the call) before the caller hears of it.
 */
internal fun inviteResultCallback(
    roomId: String,
    peerUserId: String,
    mediaType: String,
    onResult: ((Boolean, String) -> Unit)?
): ((Boolean, String) -> Unit)? = { success, error ->
    if (success) {
        VideoCallSignalingManager.outgoingInvites[roomId] =
            VideoCallSignalingManager.CallInviteInfo(roomId, peerUserId, mediaType, System.currentTimeMillis())
    }
    onResult?.invoke(success, error)
}
