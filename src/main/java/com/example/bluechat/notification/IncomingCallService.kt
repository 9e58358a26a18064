/*
 * show packs the call details into an intent and starts the service in the foreground.
 * onStartCommand turns them into a call-category notification whose tap and full-screen intents
 * open the call screen with isIncoming set, plus a reject action sent as a broadcast. shownRoomId
 * records the room being shown. dismiss checks it, so dismissing a different room stops ringing
 * and removes that room's notification without stopping the service for the current call.
 */
package com.example.bluechat.notification

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.bluechat.R
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.ui.call.CallActivity

/**
 * 后台来电：前台服务（phoneCall）显示来电通知，全屏意图打开 CallActivity，"拒绝"交给 CallActionReceiver。
 * 通知 id 为 roomID.hashCode()，与 VideoCallSignalingManager 取消的 id 一致。
 */
class IncomingCallService : Service() {
    companion object {
        private const val TAG = "IncomingCallService"

        /** The room whose notification the service shows now. */
        @Volatile
        private var shownRoomId: String? = null

        fun show(
            ctx: Context,
            roomId: String,
            peerUserId: String,
            initiatorId: String,
            liveKitUrl: String,
            mediaType: String,
            peerFaceURL: String
        ) {
            val intent = Intent(ctx, IncomingCallService::class.java).apply {
                putExtra("roomID", roomId)
                putExtra("peerUserID", peerUserId)
                putExtra("initiatorID", initiatorId)
                putExtra("liveKitUrl", liveKitUrl)
                putExtra("mediaType", mediaType)
                putExtra("peerFaceURL", peerFaceURL)
            }
            runCatching { ContextCompat.startForegroundService(ctx, intent) }
                .onFailure { Log.e(TAG, "start failed roomId=$roomId", it) }
        }

        /** Ends the incoming call's ringing and notification (also after the reject action). */
        fun dismiss(ctx: Context, roomId: String) {
            CallRingtone.stop()
            NotificationManagerCompat.from(ctx).cancel(roomId.hashCode())
            // Ringing and the per-room notification are cleared for any room. The service stops
            // only when it is showing this room, so a dismiss for a stale room leaves a newer
            // incoming call up.
            if (shownRoomId != roomId) return
            shownRoomId = null
            runCatching { ctx.stopService(Intent(ctx, IncomingCallService::class.java)) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing roomID or peerUserID becomes empty, and the service then stops itself instead
        // of posting an unusable notification.
        val roomId = intent?.getStringExtra("roomID").orEmpty()
        val peerUserId = intent?.getStringExtra("peerUserID").orEmpty()
        if (roomId.isBlank() || peerUserId.isBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // mediaType defaults to video, so only the exact value "audio" gives the voice-call
        // wording below.
        val mediaType = intent?.getStringExtra("mediaType") ?: "video"
        NotificationHelper.init(this)

        val callIntent = Intent(this, CallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("roomID", roomId)
            putExtra("isIncoming", true)
            putExtra("peerUserID", peerUserId)
            putExtra("peerFaceURL", intent?.getStringExtra("peerFaceURL").orEmpty())
            putExtra("initiatorID", intent?.getStringExtra("initiatorID").orEmpty())
            putExtra("liveKitUrl", intent?.getStringExtra("liveKitUrl").orEmpty())
            putExtra("mediaType", mediaType)
        }
        val flagsImmutable = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Both pending intents use roomId.hashCode() as request code with FLAG_UPDATE_CURRENT. A
        // second start for the same room therefore replaces the extras of the existing pending
        // intents instead of adding new ones.
        val fullScreen = PendingIntent.getActivity(this, roomId.hashCode(), callIntent, flagsImmutable)
        val rejectIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = CallActionReceiver.ACTION_REJECT
            putExtra(CallActionReceiver.EXTRA_ROOM_ID, roomId)
            putExtra(CallActionReceiver.EXTRA_FROM_USER_ID, peerUserId)
            putExtra(CallActionReceiver.EXTRA_MEDIA_TYPE, mediaType)
        }
        // The reject broadcast carries peerUserId under the from-user key, so the receiver gets
        // the caller's ID along with the room and media type.
        val reject = PendingIntent.getBroadcast(this, roomId.hashCode(), rejectIntent, flagsImmutable)

        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_CALL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(peerUserId)
            .setContentText(if (mediaType == "audio") "邀请你语音通话" else "邀请你视频通话")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, "拒绝", reject)
            .build()
        // Set before going foreground, so a later dismiss for this room matches and stops the
        // service.
        shownRoomId = roomId
        startInForeground(roomId.hashCode(), notification)
        return START_NOT_STICKY
    }

    private fun startInForeground(id: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(id, notification)
        }
    }

    override fun onDestroy() {
        // Removing the foreground notification here also clears the call notification, since it
        // was posted under the room's hash ID.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
