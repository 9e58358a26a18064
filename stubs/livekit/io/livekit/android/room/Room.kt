// Stand-in for the LiveKit Android SDK's room (see io/livekit/android/LiveKit.kt for why).
// connect() joins the room on stubs/server (area livekit: the LiveKit URL with ws -> http),
// presenting the token the backend issued; a poll then turns the other participants and their
// published tracks into events: TrackSubscribed for each new track, ParticipantDisconnected for
// each participant gone. No media: tracks are placeholders and renderers draw nothing.
package io.livekit.android.room

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEvents
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Room internal constructor() {
    private class Session(val baseUrl: String, val token: String, val sid: String)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val channel = Channel<RoomEvent>(Channel.UNLIMITED)
    private val remotes = ConcurrentHashMap<String, RemoteParticipant>()

    @Volatile
    private var session: Session? = null

    @Volatile
    private var closed = false

    /** Events until the room is disconnected (by either side) or released. */
    val events = RoomEvents(channel.receiveAsFlow())

    val localParticipant = LocalParticipant(this)

    /** The other participants now in the room, by identity. */
    val remoteParticipants: Map<String, RemoteParticipant>
        get() = LinkedHashMap(remotes)

    /** Joins the room the token names; throws when the server refuses or cannot be reached. */
    suspend fun connect(url: String, token: String) {
        check(!closed && session == null) { "room already used" }
        val base = url.trim().trimEnd('/').replaceFirst(Regex("^ws(s?)://"), "http$1://")
        val (code, body) = withContext(Dispatchers.IO) { call(base, token, "/room/join", JsonObject()) }
        if (code != 200 || body == null) throw IOException("join refused: $code ${body?.get("errMsg")?.asString.orEmpty()}")
        val s = Session(base, token, body.get("sid").asString)
        localParticipant.sid = s.sid
        localParticipant.identity = body.get("identity").asString
        if (closed) return
        session = s
        applyRemotes(s, body.getAsJsonArray("participants"))
        scope.launch { poll(s) }
    }

    /** Leaves the room; its event flow ends. */
    fun disconnect() {
        closed = true
        val s = session
        session = null
        scope.cancel()
        remotes.clear()
        channel.close()
        if (s != null) {
            // The leave outlives this room's scope.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { call(s.baseUrl, s.token, "/room/leave", sidBody(s)) }
            }
        }
    }

    fun release() = disconnect()

    /** Nothing to set up: there is no video pipeline here. */
    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = Unit

    internal fun emit(event: RoomEvent) {
        channel.trySend(event)
    }

    internal suspend fun publish(kind: Track.Kind): LocalTrackPublication {
        val s = session ?: throw IllegalStateException("not connected")
        val body = sidBody(s).apply { addProperty("kind", kind.name.lowercase()) }
        val (code, res) = withContext(Dispatchers.IO) { call(s.baseUrl, s.token, "/room/publish", body) }
        if (code != 200 || res == null) throw IOException("publish refused: $code")
        val sid = res.get("trackSid").asString
        return LocalTrackPublication(if (kind == Track.Kind.VIDEO) LocalVideoTrack(sid) else LocalAudioTrack(sid))
    }

    private suspend fun poll(s: Session) {
        var failingSince = 0L
        while (scope.isActive && session === s) {
            delay(POLL_MS)
            val result = runCatching { call(s.baseUrl, s.token, "/room/poll", sidBody(s)) }.getOrNull()
            if (session !== s) return
            val code = result?.first
            when {
                code == 200 -> {
                    if (failingSince != 0L) {
                        failingSince = 0L
                        emit(RoomEvent.Reconnected(this))
                    }
                    applyRemotes(s, result.second?.getAsJsonArray("participants"))
                }
                // The server no longer has this participant in the room.
                code != null && code in 400..499 -> return dropped("removed from room ($code)")
                failingSince == 0L -> {
                    failingSince = System.currentTimeMillis()
                    emit(RoomEvent.Reconnecting(this))
                }
                System.currentTimeMillis() - failingSince > GIVE_UP_MS -> return dropped("server unreachable")
            }
        }
    }

    private fun dropped(reason: String) {
        session = null
        closed = true
        remotes.clear()
        emit(RoomEvent.Disconnected(this, reason))
        channel.close()
        scope.cancel()
    }

    @Synchronized
    private fun applyRemotes(s: Session, list: JsonArray?) {
        if (session !== s) return
        val seen = HashSet<String>()
        for (el in list ?: JsonArray()) {
            val p = el.asJsonObject
            val identity = p.get("identity").asString
            val sid = p.get("sid").asString
            seen += identity
            // The same user joining again (a reconnect) is a new participant with new tracks.
            val rp = remotes[identity]?.takeIf { it.sid == sid }
                ?: RemoteParticipant(sid, identity).also { remotes[identity] = it }
            for (t in p.getAsJsonArray("tracks") ?: JsonArray()) {
                val trackSid = t.asJsonObject.get("sid").asString
                if (rp.trackPublications.containsKey(trackSid)) continue
                val track = if (t.asJsonObject.get("kind").asString == "video") RemoteVideoTrack(trackSid) else RemoteAudioTrack(trackSid)
                val pub = RemoteTrackPublication(track)
                rp.trackPublications[trackSid] = pub
                emit(RoomEvent.TrackSubscribed(this, track, pub, rp))
            }
        }
        for (identity in remotes.keys - seen) {
            remotes.remove(identity)?.let { emit(RoomEvent.ParticipantDisconnected(this, it)) }
        }
    }

    private fun sidBody(s: Session) = JsonObject().apply { addProperty("sid", s.sid) }

    /** One request to the room server: (status, JSON body or null). */
    private fun call(base: String, token: String, path: String, body: JsonObject): Pair<Int, JsonObject?> {
        val request = Request.Builder()
            .url(base + path)
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            return response.code to json
        }
    }

    private companion object {
        const val POLL_MS = 500L
        const val GIVE_UP_MS = 10_000L
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }
}
