package com.example.bluechat

import android.content.Context
import com.example.bluechat.im.CallConcurrencyManager
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.im.VideoCallSignal
import com.example.bluechat.im.VideoCallSignalingManager
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.ChatMessageEntity
import com.example.bluechat.util.CidUtil
import kotlinx.coroutines.Dispatchers
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment

/**
 * The other side of a call, acting through stubs/server as its own app would: it pulls and sends
 * call signals on the backend routes and joins the LiveKit room with a token from the backend.
 */
class CallPeer(val account: TestAccounts.Account) {
    private val http = OkHttpClient()
    private val gson = Gson()
    private var room: Room? = null

    /** The call signals [from] sent to this user lately, oldest first. */
    fun pull(from: String): List<VideoCallSignal> =
        backend("/api/call/pull", mapOf("recvID" to account.userID, "sendID" to from)).getAsJsonArray("chatLogs").map {
            val content = JsonParser.parseString(it.asJsonObject.get("content").asString).asJsonObject
            gson.fromJson(content.get("data").asString, VideoCallSignal::class.java)
        }

    fun await(from: String, action: String): VideoCallSignal {
        var found: VideoCallSignal? = null
        waitUntil { found = pull(from).lastOrNull { it.action == action }; found != null }
        return found!!
    }

    fun send(to: String, signal: VideoCallSignal) {
        backend("/api/call/signal", mapOf("sendID" to account.userID, "recvID" to to, "data" to gson.toJson(signal)))
    }

    fun join(roomId: String, video: Boolean) {
        val grant = backend("/api/livekit/token", mapOf("roomId" to roomId, "identity" to account.userID))
        val r = LiveKit.create(RuntimeEnvironment.getApplication())
        runBlocking {
            r.connect(grant.get("wsUrl").asString, grant.get("token").asString)
            r.localParticipant.setMicrophoneEnabled(true)
            if (video) r.localParticipant.setCameraEnabled(true)
        }
        room = r
    }

    fun leave() {
        room?.disconnect()
        room = null
    }

    private fun backend(path: String, body: Any): JsonObject {
        val request = Request.Builder().url(Config.BLUECHAT_BACKEND_BASE_URL + path)
            .header("x-app-token", Config.BLUECHAT_APP_TOKEN)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()
        val reply = http.newCall(request).execute().use { gson.fromJson(it.body!!.string(), JsonObject::class.java) }
        check(reply.get("errCode").asInt == 0) { "$path: $reply" }
        return reply.getAsJsonObject("data")
    }
}

/** The user under test signs in as the app does (SDK login, IM token and user id kept); the app's start began call signalling. */
fun signInForCalls(account: TestAccounts.Account) {
    val app = RuntimeEnvironment.getApplication()
    TestAccounts.sdkLogin(account)
    app.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE).edit().putString("im_token", account.imToken).commit()
    app.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit().putString("saved_user_id", account.userID).commit()
}

/**
 * Clears what a call test leaves in the process-wide objects. The signals already handled stay
 * known (no VideoCallSignalingManager.reset), so the next test's start does not replay them.
 */
fun resetCallState() {
    BlueChatApplication.appInForeground = false
    VideoCallSignalingManager.stopSignalPolling()
    CallConcurrencyManager.reset()
    CallRingtone.stop()
    dropChatDatabase()
}

/** The call records in [owner]'s chat with [peerId] once there is one. */
fun awaitCallRecords(owner: String, peerId: String): List<ChatMessageEntity> {
    val cid = CidUtil.conversationId(peerId, 1)!!
    var rows = emptyList<ChatMessageEntity>()
    waitUntil {
        rows = runBlocking(Dispatchers.IO) {
            ChatDatabase.get(RuntimeEnvironment.getApplication()).messageDao().listByConversation(owner, cid, 20)
        }.filter { it.type == "Call" }
        rows.isNotEmpty()
    }
    return rows
}
