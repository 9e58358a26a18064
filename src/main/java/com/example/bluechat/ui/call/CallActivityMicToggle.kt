/*
 * Sets the microphone to the opposite of micMuted; only on failure does it flip micMuted, refresh
 * controls and toast.
 */
package com.example.bluechat.ui.call

import android.widget.Toast

import io.livekit.android.room.Room

internal suspend fun CallActivity.toggleMicrophone(room: Room) {
    runCatching { room.localParticipant.setMicrophoneEnabled(!micMuted) }
        .onFailure {
            micMuted = !micMuted
            updateCallControlStates()
            Toast.makeText(this, "麦克风切换失败", Toast.LENGTH_SHORT).show()
        }
}
