/*
 * Tracks ongoing calls by room ID against a limit of six, storing each room's last activity time
 * in wall-clock milliseconds. Entries not refreshed within three minutes are pruned before most
 * reads, so calls that never report an end stop holding a slot.
 */
package com.example.bluechat.im

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object CallConcurrencyManager {
    private const val MAX_CONCURRENT_CALLS = 6
    private const val STALE_MS = 3 * 60 * 1000L
    private const val TAG = "CallConcurrency"
    private val activeCalls = ConcurrentHashMap<String, Long>()

    private fun prune() {
        val now = System.currentTimeMillis()
        val iterator = activeCalls.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (now - entry.value > STALE_MS) {
                iterator.remove()
                Log.w(TAG, "prune 清理泄漏/过期通话 roomId=${entry.key}")
            }
        }
    }

    /**
     * Example: six rooms, one last touched 181 s ago; prune drops it, leaving 5 < 6, so this
     * returns true.
     */
    fun canStartCall(): Boolean {
        prune()
        return activeCalls.size < MAX_CONCURRENT_CALLS
    }

    fun onCallStarted(roomId: String?) {
        prune()
        if (roomId.isNullOrBlank()) return
        activeCalls[roomId] = System.currentTimeMillis()
        Log.i(TAG, "onCallStarted roomId=$roomId active=${activeCalls.size}")
    }

    /**
     * Refreshes only rooms already tracked; an unknown room is not added.
     */
    fun touch(roomId: String?) {
        if (roomId.isNullOrBlank()) return
        if (activeCalls.containsKey(roomId)) activeCalls[roomId] = System.currentTimeMillis()
    }

    fun onCallEnded(roomId: String?) {
        if (!roomId.isNullOrBlank()) activeCalls.remove(roomId)
        prune()
        Log.i(TAG, "onCallEnded roomId=$roomId active=${activeCalls.size}")
    }

    fun getActiveCallCount(): Int { prune(); return activeCalls.size }
    fun getAvailableSlots(): Int { prune(); return (MAX_CONCURRENT_CALLS - activeCalls.size).coerceAtLeast(0) }
    fun reset() { activeCalls.clear() }
}
