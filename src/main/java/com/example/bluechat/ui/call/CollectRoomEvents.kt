/*
 * Collects a LiveKit room's event stream and applies each event to a CallActivity. It marks the
 * call answered, attaches remote video and audio, and captures the local video track. It also
 * reconnects or finishes on disconnect, and sends a hangup when a remote participant leaves. The
 * function suspends for as long as the event flow is collected, so it must run inside a coroutine.
 * It reads and writes the activity's shared fields (connected, connecting, reconnectAttempts,
 * callAnswered, callTerminated, localVideoTrack) and posts UI text changes through runOnUiThread.
 */
package com.example.bluechat.ui.call

import com.example.bluechat.im.VideoCallSignalingManager

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoTrack

/** Collect LiveKit room events for CallActivity (started from connectLiveKit). */
internal suspend fun collectRoomEvents(callActivity: CallActivity, liveKitRoom: Room) {
        // Events are handled one at a time in emitted order; any event type not matched below
        // passes with no action.
        liveKitRoom.events.events.collect { event ->
            when (event) {
                is RoomEvent.TrackSubscribed -> {
                    // Remote track subscribed - call is now active
                    callActivity.markCallAnswered()
                    
                    // markCallAnswered runs for every subscribed track, while tracks that are
                    // neither video nor remote audio get no further handling.
                    when (val track = event.track) {
                        is VideoTrack -> {
                            // Remote video track subscribed (peer enabled camera)
                            callActivity.attachRemoteVideo(track)
                            // 远端有视频了，隐藏加载动画
                            callActivity.binding.videoLoadingOverlay.visibility = android.view.View.GONE
                        }
                        is RemoteAudioTrack -> {
                            // If the publication is not a RemoteTrackPublication, the safe cast
                            // yields null and activateRemoteAudio receives null.
                            val pub = event.publication as? RemoteTrackPublication
                            callActivity.activateRemoteAudio(track, pub)
                        }
                    }
                }
                is RoomEvent.TrackPublished -> {
                    // Local video track published - ensure localVideoTrack is initialized
                    val videoTrack = liveKitRoom.localParticipant.videoTrackPublications
                        .firstOrNull { it.second is LocalVideoTrack }
                        ?.second as? LocalVideoTrack
                    // Only the first capture takes effect; once localVideoTrack is set, later
                    // TrackPublished events skip the state and renderer updates.
                    if (videoTrack != null && callActivity.localVideoTrack == null) {
                        callActivity.localVideoTrack = videoTrack
                        callActivity.cameraEnabled = true
                        android.util.Log.i("CallActivity", "localVideoTrack captured via TrackPublished")
                        callActivity.updateCallControlStates()
                        callActivity.updateVideoRenderers()
                    }
                }
                is RoomEvent.Disconnected -> {
                    // 仅在已连接状态下断开才尝试重连，连接阶段断开直接关闭
                    if (callActivity.connected && !callActivity.isFinishing &&
                        callActivity.reconnectAttempts < callActivity.maxReconnectAttempts) {
                        // The counter rises before each retry, so if maxReconnectAttempts were 3,
                        // a fourth disconnect without a Reconnected in between would reach the
                        // finish branch.
                        callActivity.reconnectAttempts++
                        android.util.Log.w("CallActivity", "LiveKit disconnected, attempting reconnect ${callActivity.reconnectAttempts}/${callActivity.maxReconnectAttempts}")
                        callActivity.runOnUiThread {
                            callActivity.binding.tvInCallStatus.text = "连接断开，正在重连(${callActivity.reconnectAttempts}/${callActivity.maxReconnectAttempts})..."
                        }
                        // The old room is disconnected and the room reference and both connection
                        // flags are cleared before connectLiveKit starts a new attempt.
                        callActivity.disconnectRoom()
                        callActivity.room = null
                        callActivity.connected = false
                        callActivity.connecting = false
                        callActivity.connectLiveKit()
                    } else {
                        // This branch covers disconnects during the connecting phase, during
                        // finishing, and after retries run out; only the last two with connected
                        // true log, but every path finishes.
                        if (callActivity.connected && !callActivity.isFinishing) {
                            android.util.Log.w("CallActivity", "LiveKit disconnected, no more retries, finishing")
                        }
                        callActivity.finish()
                    }
                }
                is RoomEvent.Reconnecting -> {
                    android.util.Log.w("CallActivity", "LiveKit reconnecting...")
                    callActivity.runOnUiThread {
                        callActivity.binding.tvInCallStatus.text = "重新连接中..."
                    }
                }
                is RoomEvent.ParticipantDisconnected -> {
                    // Peer (or any remote participant) left — end the call immediately for both sides
                    if (callActivity.callAnswered && !callActivity.callTerminated) {
                        android.util.Log.w("CallActivity", "remote participant disconnected, ending call")
                        // The flag is set before the hangup is sent, so a second
                        // ParticipantDisconnected event sends nothing more.
                        callActivity.callTerminated = true
                        VideoCallSignalingManager.sendHangup(
                            callActivity.peerUserId, callActivity.roomId, callActivity.mediaType,
                            callActivity.getCallDurationSec()
                        )
                        callActivity.runOnUiThread { callActivity.finish() }
                    }
                }
                is RoomEvent.Reconnected -> {
                    android.util.Log.i("CallActivity", "LiveKit reconnected")
                    // Resetting the count gives each later outage the full number of retries.
                    callActivity.reconnectAttempts = 0
                    callActivity.runOnUiThread {
                        callActivity.binding.tvInCallStatus.text = ""
                        // The status text is cleared and the duration timer restarted on the UI
                        // thread once the room is back.
                        callActivity.startDurationTimer()
                    }
                }
            }
        }
}
