// Stand-in for the IM SDK's transport (an IM SDK stand-in talking to stubs/server): REST calls to
// the IM address, a long poll on the push address that replaces the socket, and callbacks and
// listener events handed over on the main thread.
package io.openim.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.RevokedInfo
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** An error the server (or the transport) reported, with the code handed to OnBase.onError. */
internal class ImException(val code: Int, message: String?) : Exception(message)

internal object Im {
    const val ERR_NETWORK = 10000
    const val ERR_NOT_INIT = 10005
    const val ERR_FILE = 10004
    /** The server's code for an unknown or expired token. */
    const val ERR_TOKEN = 1501

    private const val TAG = "OpenIMStub"

    val gson = Gson()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val io = Executors.newCachedThreadPool { r -> Thread(r, "openim-io").apply { isDaemon = true } }
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    @Volatile var apiAddr: String? = null
    @Volatile var pushAddr: String? = null
    @Volatile var token: String? = null
    /** The token of the session in which the call running on this thread was made. */
    private val callToken = ThreadLocal<String?>()

    @Volatile var connListener: OnConnListener? = null
    @Volatile var msgListener: OnAdvanceMsgListener? = null
    @Volatile var convListener: OnConversationListener? = null
    @Volatile var friendListener: OnFriendshipListener? = null

    /** Runs on the main thread. */
    fun ui(block: () -> Unit) {
        main.post(block)
    }

    /**
     * Runs [work] off the main thread and hands its result or error to [cb] on the main thread.
     * Its requests carry the token of the session in which the call was made.
     */
    fun <T> run(cb: OnBase<T>, work: () -> T?) {
        val sessionToken = token
        io.execute {
            callToken.set(sessionToken)
            val result = runCatching(work)
            ui {
                result.fold(
                    { cb.onSuccess(it) },
                    { e -> cb.onError((e as? ImException)?.code ?: ERR_NETWORK, e.message ?: e.javaClass.simpleName) },
                )
            }
        }
    }

    /** A POST of [body] as JSON to the IM address; returns the envelope's data. */
    fun post(path: String, body: Any): JsonElement? =
        send(Request.Builder().url(base(apiAddr) + path).post(gson.toJson(body).toRequestBody(jsonType)))

    /** Uploads a file to the IM server's object route and returns its public URL; null when there is no file to send. */
    fun upload(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val file = File(path.removePrefix("file://"))
        if (!file.isFile) throw ImException(ERR_FILE, "file not found: $path")
        val name = UUID.randomUUID().toString().replace("-", "") + file.extension.let { if (it.isBlank()) "" else ".$it" }
        val type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        val body: RequestBody = file.asRequestBody(type.toMediaType())
        val data = send(Request.Builder().url(base(apiAddr) + "/object/sdk/" + name).put(body))
        return data?.asJsonObject?.get("url")?.asString ?: throw ImException(ERR_NETWORK, "upload returned no url")
    }

    private fun base(addr: String?): String =
        addr?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: throw ImException(ERR_NOT_INIT, "sdk not initialized")

    private fun send(builder: Request.Builder): JsonElement? {
        builder.header("operationID", UUID.randomUUID().toString())
        callToken.get()?.let { builder.header("token", it) }
        return envelope(http.newCall(builder.build()))
    }

    private fun envelope(call: Call): JsonElement? {
        val raw = try {
            call.execute().use { it.body?.string().orEmpty() }
        } catch (e: IOException) {
            throw ImException(ERR_NETWORK, e.message ?: e.javaClass.simpleName)
        }
        val obj = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
            ?: throw ImException(ERR_NETWORK, "bad reply: ${raw.take(80)}")
        val code = obj.get("errCode")?.asInt ?: 0
        if (code != 0) throw ImException(code, obj.get("errMsg")?.asString)
        return obj.get("data")
    }

    inline fun <reified T> item(data: JsonElement?, key: String): T? =
        data?.asJsonObject?.get(key)?.let { gson.fromJson(it, T::class.java) }

    inline fun <reified T> list(data: JsonElement?, key: String): List<T> =
        data?.asJsonObject?.getAsJsonArray(key)?.map { gson.fromJson(it, T::class.java) } ?: emptyList()

    // ---- the push link: one long poll per login session ----

    @Volatile private var session = 0
    @Volatile private var pollCall: Call? = null

    fun startSession(cursor: Long) {
        val s = ++session
        Thread({ pollLoop(s, cursor) }, "openim-poll").apply { isDaemon = true }.start()
    }

    fun endSession() {
        session++
        pollCall?.cancel()
        token = null
    }

    private fun pollLoop(s: Int, start: Long) {
        var cursor = start
        var online = true
        while (s == session) {
            try {
                val push = base(pushAddr).replaceFirst("ws://", "http://").replaceFirst("wss://", "https://")
                val builder = Request.Builder().url("$push/sdk/poll")
                    .post(gson.toJson(mapOf("cursor" to cursor)).toRequestBody(jsonType))
                token?.let { builder.header("token", it) }
                val call = http.newCall(builder.build())
                pollCall = call
                if (s != session) break
                val data = envelope(call)?.asJsonObject
                if (s != session) break
                if (!online) {
                    online = true
                    ui { connListener?.onConnectSuccess() }
                }
                data?.getAsJsonArray("events")?.forEach { e ->
                    val ev = e.asJsonObject
                    cursor = maxOf(cursor, ev.get("seq").asLong)
                    ui { if (s == session) dispatch(ev.get("type").asString, ev.get("data")) }
                }
            } catch (e: ImException) {
                if (s != session) break
                if (e.code == ERR_TOKEN) {
                    ui { if (s == session) connListener?.onUserTokenExpired() }
                    break
                }
                if (online) {
                    online = false
                    ui { connListener?.onConnectFailed(e.code, e.message) }
                }
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Only the event types listed below reach a listener, and any other type is dropped without a
     * callback. Nothing in this stub ever calls onKickedOffline, while the OpenIM SDK can call it
     * when the same user is logged in from elsewhere.
     */
    private fun dispatch(type: String, d: JsonElement?) {
        Log.d(TAG, "event $type")
        when (type) {
            "newMessage" -> msgListener?.onRecvNewMessage(gson.fromJson(d, Message::class.java))
            "revoked" -> msgListener?.onRecvMessageRevokedV2(gson.fromJson(d, RevokedInfo::class.java))
            "c2cReadReceipt" -> msgListener?.onRecvC2CReadReceipt(d?.asJsonArray?.map { gson.fromJson(it, C2CReadReceiptInfo::class.java) }.orEmpty())
            "newConversation" -> convListener?.onNewConversation(conversations(d))
            "conversationChanged" -> convListener?.onConversationChanged(conversations(d))
            "totalUnread" -> convListener?.onTotalUnreadMessageCountChanged(d?.asInt ?: 0)
            "friendApplicationAdded" -> friendListener?.onFriendApplicationAdded(gson.fromJson(d, FriendApplicationInfo::class.java))
            "friendApplicationAccepted" -> friendListener?.onFriendApplicationAccepted(gson.fromJson(d, FriendApplicationInfo::class.java))
            "friendAdded" -> friendListener?.onFriendAdded(gson.fromJson(d, FriendInfo::class.java))
            "friendDeleted" -> friendListener?.onFriendDeleted(gson.fromJson(d, FriendInfo::class.java))
        }
    }

    private fun conversations(d: JsonElement?): List<ConversationInfo> =
        d?.asJsonArray?.map { gson.fromJson(it, ConversationInfo::class.java) } ?: emptyList()
}
