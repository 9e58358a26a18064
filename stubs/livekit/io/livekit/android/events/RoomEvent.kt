// Stand-in for the LiveKit Android SDK's room events (see io/livekit/android/LiveKit.kt for why).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.Flow

/** What happened in a room, in the order it happened. */
abstract class RoomEvent(val room: Room) {
    /** A remote participant's track is now received. */
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)

    /** A track of this room's own participant was published. */
    class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)

    /** A remote participant left the room. */
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)

    /** The server lost this participant (it left the room, or stayed unreachable); the room is closed. */
    class Disconnected(room: Room, val reason: String) : RoomEvent(room)

    /** The server stopped answering; the room keeps trying. */
    class Reconnecting(room: Room) : RoomEvent(room)

    /** The server answers again after [Reconnecting]. */
    class Reconnected(room: Room) : RoomEvent(room)
}

/** A room's events: [events] ends when the room is disconnected or released. */
class RoomEvents internal constructor(val events: Flow<RoomEvent>)
