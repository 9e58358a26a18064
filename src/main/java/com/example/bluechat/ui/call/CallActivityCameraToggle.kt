/*
 * Asks LiveKit's local participant to switch the camera to nextEnabled, then commits that value
 * and refreshes the controls and video renderers, or on failure falls back to currentEnabled,
 * refreshes the controls only and shows a short toast.
 */
package com.example.bluechat.ui.call

import android.widget.Toast

import io.livekit.android.room.Room

internal suspend fun CallActivity.applyCameraEnabled(
    room: Room,
    nextEnabled: Boolean,
    currentEnabled: Boolean
) {
    runCatching { room.localParticipant.setCameraEnabled(nextEnabled) }
        .onSuccess {
            cameraEnabled = nextEnabled
            updateCallControlStates()
            updateVideoRenderers()
        }
        .onFailure {
            cameraEnabled = currentEnabled
            updateCallControlStates()
            Toast.makeText(this, "摄像头切换失败", Toast.LENGTH_SHORT).show()
        }
}
