// Stand-in for the LiveKit Android SDK's tracks and publications (see io/livekit/android/LiveKit.kt
// for why). A track here is a placeholder named by the server: it carries no media.
package io.livekit.android.room.track

import io.livekit.android.renderer.SurfaceViewRenderer

abstract class Track internal constructor(val sid: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }

    /** False while its sender has it switched off (mic muted, camera off). */
    @Volatile
    var enabled: Boolean = true
        internal set
}

abstract class VideoTrack internal constructor(sid: String) : Track(sid, Kind.VIDEO) {
    private val renderers = LinkedHashSet<SurfaceViewRenderer>()

    /** The views this track is shown in. */
    val attachedRenderers: List<SurfaceViewRenderer>
        get() = synchronized(renderers) { renderers.toList() }

    fun addRenderer(renderer: SurfaceViewRenderer) {
        synchronized(renderers) { renderers.add(renderer) }
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        synchronized(renderers) { renderers.remove(renderer) }
    }
}

abstract class AudioTrack internal constructor(sid: String) : Track(sid, Kind.AUDIO)

class LocalAudioTrack internal constructor(sid: String) : AudioTrack(sid)

class LocalVideoTrack internal constructor(sid: String) : VideoTrack(sid) {
    /** The camera in use, as named by a [livekit.org.webrtc.CameraEnumerator]; null until one is chosen. */
    @Volatile
    var deviceId: String? = null
        private set

    fun switchCamera(deviceId: String) {
        this.deviceId = deviceId
    }
}

class RemoteAudioTrack internal constructor(sid: String) : AudioTrack(sid)

class RemoteVideoTrack internal constructor(sid: String) : VideoTrack(sid)

abstract class TrackPublication internal constructor(val sid: String, val kind: Track.Kind) {
    abstract val track: Track?
}

class LocalTrackPublication internal constructor(override val track: Track) : TrackPublication(track.sid, track.kind)

class RemoteTrackPublication internal constructor(override val track: Track) : TrackPublication(track.sid, track.kind)
