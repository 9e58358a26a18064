/*
 * Connects the call's LiveKit room and updates the activity's call state. The observer runs in its
 * own coroutine. The URL and token are then resolved and the room connects. Renderers and the
 * microphone are set up next, and the camera too for video calls. Renderer or camera failures only
 * degrade the call to voice, while other failures end the activity with an error message; the
 * timeout is cancelled only when every step succeeds.
 */
package com.example.bluechat.ui.call

import android.util.Log
import android.view.View
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.connectLiveKit(activity: CallActivity, room: Room) {
    launch { activity.observeLiveKitRoom(room) }

    activity.runCatching {
        val (url, token) = activity.prewarmedUrlToken ?: activity.resolveLiveKitUrlAndToken()
            ?: run {
                Log.e("CallActivity", "connectLiveKit: token resolve returned null")
                activity.failAndFinish("未配置 LiveKit Token 获取方式")
                // Because runCatching and run are inline, this returns from connectLiveKit itself,
                // so the outer onFailure does not run.
                return
            }

        Log.i("CallActivity", "connectLiveKit: connecting to $url, token=${token.take(20)}...")
        room.connect(url, token)
        Log.i("CallActivity", "connectLiveKit: connected, enabling mic")

        // 1. 初始化 renderer
        var videoReady = true
        if (!activity.isAudioOnly) {
            try {
                room.initVideoRenderer(activity.binding.remoteRenderer)
                room.initVideoRenderer(activity.binding.localRenderer)
                activity.binding.localRenderer.setZOrderMediaOverlay(true)
            } catch (e: Exception) {
                videoReady = false
                Log.e("CallActivity", "initVideoRenderer failed", e)
            }
        }

        // 2. 麦克风总要先发
        room.localParticipant.setMicrophoneEnabled(true)
        activity.micMuted = false
        // An explicit user choice wins; otherwise the speaker is on for video calls and off for
        // audio-only ones.
        activity.applyAudioRouting(activity.userSpeakerEnabled ?: !activity.isAudioOnly)

        // 3. 摄像头放在麦克风之后做,失败也只降级视频
        var cameraReady = true
        if (!activity.isAudioOnly) {
            activity.runCatching {
                Log.i("CallActivity", "connectLiveKit: enabling camera")
                room.localParticipant.setCameraEnabled(true)
                // Polls for the published local track up to 30 times, waiting 150 ms after each
                // miss, so at most 4.5 s in all.
                for (attempt in 1..30) {
                    val pub = room.localParticipant.videoTrackPublications
                        .firstOrNull { pair -> pair.second is LocalVideoTrack }
                    localVideoTrack = pub?.second as? LocalVideoTrack
                    if (localVideoTrack != null) break
                    delay(150)
                }
                Log.i("CallActivity", "localVideoTrack resolved: ${localVideoTrack != null}")
                cameraEnabled = localVideoTrack != null
                updateVideoRenderers()
            }.onFailure { e ->
                cameraReady = false
                cameraEnabled = false
                Log.e("CallActivity", "enable camera failed, keeping audio call alive: ${e.javaClass.simpleName}: ${e.message}", e)
            }.onSuccess {
                cameraReady = localVideoTrack != null
            }
        } else {
            room.localParticipant.setCameraEnabled(false)
            cameraEnabled = false
        }

        activity.connected = true
        activity.showVideoStage()
        // An outgoing call without remote video counts as answered only if someone is already in
        // the room; incoming calls, or calls with remote video, are answered at once.
        if (!activity.isIncoming && activity.remoteVideoTrack == null) {
            val hasRemoteParticipants = activity.runCatching { room.remoteParticipants.isNotEmpty() }
                .getOrDefault(false)
            if (hasRemoteParticipants) activity.markCallAnswered()
        } else {
            activity.markCallAnswered()
        }
        // Shown when a video call lost its renderers or camera but kept its audio.
        if (!activity.isAudioOnly && (!videoReady || !cameraReady)) {
            activity.binding.videoLoadingOverlay.visibility = View.VISIBLE
            activity.binding.pbConnecting.visibility = View.GONE
            activity.binding.tvInCallStatus.text = "摄像头不可用，已保持语音通话"
        }
        activity.cancelTimeout()
    }.onFailure { e ->
        Log.e("CallActivity", "LiveKit connect failed: ${e.javaClass.simpleName}: ${e.message}", e)
        activity.connecting = false
        // The message is cut to 80 characters and falls back to the exception's class name when
        // there is none.
        activity.failAndFinish("连接失败: ${e.message?.take(80) ?: e.javaClass.simpleName}")
    }
}
