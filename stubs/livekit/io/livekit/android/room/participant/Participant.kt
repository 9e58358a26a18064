// Stand-in for the LiveKit Android SDK's participants (see io/livekit/android/LiveKit.kt for why).
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Participant internal constructor() {
    /** Given by the server when the participant joins. */
    @Volatile
    var sid: String = ""
        internal set

    /** The user id the room token names. */
    @Volatile
    var identity: String = ""
        internal set
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    private val publications = CopyOnWriteArrayList<LocalTrackPublication>()

    val videoTrackPublications: List<Pair<LocalTrackPublication, Track?>>
        get() = publications.filter { it.kind == Track.Kind.VIDEO }.map { it to it.track }

    /** The first enable publishes a (placeholder) microphone track; later calls switch it on or off. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) = setEnabled(Track.Kind.AUDIO, enabled)

    /** The first enable publishes a (placeholder) camera track; later calls switch it on or off. */
    suspend fun setCameraEnabled(enabled: Boolean) = setEnabled(Track.Kind.VIDEO, enabled)

    private suspend fun setEnabled(kind: Track.Kind, enabled: Boolean) {
        val pub = publications.firstOrNull { it.kind == kind }
            ?: if (enabled) room.publish(kind) else return
        pub.track.enabled = enabled
        if (publications.addIfAbsent(pub)) room.emit(RoomEvent.TrackPublished(room, pub, this))
    }
}

class RemoteParticipant internal constructor(sid: String, identity: String) : Participant() {
    init {
        this.sid = sid
        this.identity = identity
    }

    /** Received tracks by track sid. */
    internal val trackPublications = ConcurrentHashMap<String, RemoteTrackPublication>()
}
