package com.example.bluechat.im

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hands the call signals VideoCallSignalingManager receives to the open call screen, and keeps the
 * rooms that have a call ringing or running, so a repeated invite for one of them is dropped.
 */
object CallSignalBus {
    /** Called on the thread that received the signal (main or IO). */
    private val listeners = CopyOnWriteArraySet<(VideoCallSignal, String?) -> Unit>()
    private val activeRooms = ConcurrentHashMap.newKeySet<String>()

    fun addListener(listener: (VideoCallSignal, String?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (VideoCallSignal, String?) -> Unit) {
        listeners.remove(listener)
    }

    fun emit(signal: VideoCallSignal, fromUserId: String?) {
        listeners.forEach { runCatching { it(signal, fromUserId) } }
    }

    fun markRoomActive(roomId: String) {
        if (roomId.isNotBlank()) activeRooms.add(roomId)
    }

    fun unmarkRoomActive(roomId: String) {
        activeRooms.remove(roomId)
    }

    fun isRoomActive(roomId: String): Boolean = activeRooms.contains(roomId)

    fun reset() {
        activeRooms.clear()
    }
}
