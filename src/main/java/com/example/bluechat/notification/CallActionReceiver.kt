/*
 * Handles the reject broadcast: reads room, caller and media type from the intent, passes them to
 * VideoCallSignalingManager.sendReject, then calls IncomingCallService.dismiss for that room. Each
 * call has its own try, so a failed send still lets the dismiss run.
 */
package com.example.bluechat.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.bluechat.im.VideoCallSignalingManager

class CallActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_REJECT = "com.bluechat.app.action.CALL_REJECT"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_FROM_USER_ID = "from_user_id"
        const val EXTRA_MEDIA_TYPE = "media_type"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_REJECT) return

        val roomId = intent.getStringExtra(EXTRA_ROOM_ID).orEmpty()
        val fromUserId = intent.getStringExtra(EXTRA_FROM_USER_ID).orEmpty()
        // Media type falls back to "video" when the extra is absent.
        val mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "video"

        // A missing room or caller extra becomes empty through orEmpty, and the broadcast is then
        // ignored without logging.
        if (roomId.isBlank() || fromUserId.isBlank()) return

        Log.i("CallActionReceiver", "通知拒接 roomId=$roomId from=$fromUserId media=$mediaType")

        // --- 发送 reject 信令 ---
        try {
            VideoCallSignalingManager.sendReject(fromUserId, roomId, mediaType)
        } catch (t: Throwable) {
            Log.w("CallActionReceiver", "sendReject failed", t)
        }

        // --- 关闭来电 ---
        try {
            // Any failure here is swallowed without a log entry.
            IncomingCallService.dismiss(context, roomId)
        } catch (_: Throwable) {
        }
    }
}
