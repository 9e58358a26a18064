/*
 * Coordinates one-to-one call signaling. It builds invite, accept, reject and hangup signals and
 * posts them over REST, and it takes in peer signals from three routes: a global pull loop, a
 * per-peer search loop, and the IM SDK's new-message callback. All three routes share
 * processedSignalIds to drop repeated messages. Hangup and reject stop the ringtone, dismiss the
 * incoming-call UI, release the room placeholder and mark the room ended in memory and in
 * SharedPreferences. Invites must pass age, ended-room, active-room and busy checks before ringing
 * through CallActivity in the foreground or IncomingCallService in the background. Call records
 * are written at most once per room ID, and init must run first because most paths return early
 * while appContext is null.
 */
package com.example.bluechat.im

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.Config
import com.example.bluechat.notification.IncomingCallService
import com.example.bluechat.notification.NotificationHelper
import com.example.bluechat.ui.call.CallActivity
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.CidUtil
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * A process-wide singleton, so the dedupe maps, ended-room table and polling flags are shared by
 * every caller and every receive route.
 */
object VideoCallSignalingManager : OnAdvanceMsgListener {
    /**
     * Compared against the extension field of a custom message; any message carrying another value
     * is skipped by all three receive routes.
     */
    private const val EXTENSION_TYPE = "201"
    /**
     * An invite whose send time is more than 90 s old is dropped, both when it arrives and again
     * just before ringing. In the SDK route the same age also marks hangup and reject as stale, so
     * they write no record.
     */
    private const val INVITE_EXPIRE_MS = 90_000L
    /**
     * In-memory ended-room entries older than 5 minutes are pruned. Persisted entries are kept six
     * times as long, which is 30 minutes, measured from the newest end time written.
     */
    private const val ENDED_ROOM_TTL_MS = 5 * 60_000L
    /**
     * SharedPreferences file whose keys are room IDs and whose values are end times in
     * milliseconds; isRoomEnded only checks whether a key exists.
     */
    private const val ENDED_ROOMS_PREFS = "call_ended_rooms"
    private const val MEDIA_TYPE_VIDEO = "video"
    private const val MEDIA_TYPE_AUDIO = "audio"
    const val CHANNEL_ID = "lieying_call_v15"
    const val MSG_TYPE_VIDEO_CALL_SIGNAL = 201

    /** 简易回执模型：记录我发出去的本地邀请 */
    data class CallInviteInfo(
        val roomId: String,
        val peerUserId: String,
        val mediaType: String,
        val timestamp: Long
    )

    /**
     * Serializes outgoing VideoCallSignal objects and parses the inner data string of incoming
     * ones.
     */
    private val gson = Gson()
    /**
     * Result callbacks, toasts, ringing, activity launches and the final invite re-check all run
     * through this main-thread handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Maps room ID to end time in milliseconds. It is the fast in-memory layer in front of the
     * persisted ENDED_ROOMS_PREFS copy.
     */
    private val endedRooms = ConcurrentHashMap<String, Long>()
    /**
     * Set by init. Until then, polling, ringing, record writing and ended-room persistence return
     * early or do nothing.
     */
    @Volatile private var appContext: Context? = null

    // REST 轮询状态
    @Volatile private var signalPollRunning = false
    @Volatile private var signalPollPeerUserId: String? = null
    // Each start begins a new round; a loop from an earlier round ends instead of polling on.
    @Volatile private var signalPollRound = 0
    /**
     * SupervisorJob keeps a failed polling or send job from cancelling the other jobs launched in
     * this scope. IO dispatch fits the blocking OkHttp execute calls.
     */
    private val ioScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )
    /**
     * Keyed by room ID. When a hangup or reject removes an entry, its presence tells the record
     * logic that this side placed the call and it was still pending.
     */
    internal val outgoingInvites = ConcurrentHashMap<String, CallInviteInfo>()
    /**
     * Shared dedupe set for the pull loop, the per-peer loop and the SDK callback. putIfAbsent
     * returning non-null means another route already took the message. Only reset clears it.
     */
    private val processedSignalIds = ConcurrentHashMap<String, Boolean>()

    // 记录已写入通话记录的 roomID，防止重复写入
    private val recordedCallRooms = ConcurrentHashMap<String, Boolean>()

    // REST 请求用 OkHttpClient
    internal val restClient by lazy {
        // Created on first use and shared by both polling loops and REST sends.
        OkHttpClient()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 初始化
    // ─────────────────────────────────────────────────────────────────────────

    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so the singleton holds no
        // activity.
        appContext = context.applicationContext
        NotificationHelper.init(context.applicationContext)
        // The dispatcher is installed first and this object is then registered, so
        // onRecvNewMessage receives SDK messages.
        AdvancedMsgDispatcher.installIfNeeded()
        AdvancedMsgDispatcher.addListener(this)
        // Starting the global invite poll here means incoming calls are watched from init onward.
        // A second start is ignored while the loop flag is set.
        startIncomingSignalPolling()
    }

    /**
     * Random UUID string used as the shared room identifier in every signal of one call.
     */
    fun newRoomId(): String = UUID.randomUUID().toString()

    // ─────────────────────────────────────────────────────────────────────────
    // 发送信令（通过 REST API）
    // ─────────────────────────────────────────────────────────────────────────

    fun sendInvite(
        peerUserId: String,
        roomId: String,
        mediaType: String = MEDIA_TYPE_VIDEO,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        // Requires a logged-in SDK user; `!!` throws if loginUserID is null, as in the other send
        // methods.
        val myId      = OpenIMClient.getInstance().loginUserID!!
        // An unrecognised media type falls back to video instead of failing the send.
        val normalizedMediaType = normalizeMediaType(mediaType) ?: MEDIA_TYPE_VIDEO

        // 从 AvatarCache 或 SharedPreferences 获取自己的头像 URL，一并发给对方
        val myFaceURL  = AvatarCache.get(myId)
            ?: appContext?.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
                ?.getString("avatar_url_$myId", null)

        // The LiveKit URL is included only when configured and non-blank, and faceURL only when
        // non-blank. The receiver keeps the URL only if it equals its own configured URL.
        val signal = VideoCallSignal(
            roomID     = roomId,
            action     = "invite",
            mediaType  = normalizedMediaType,
            initiatorID = myId,
            liveKitUrl = Config.LIVEKIT_URL.takeIf { it.isNotBlank() },
            faceURL    = myFaceURL?.takeIf { it.isNotBlank() }  // 携带自己头像
        )

        // The caller's onResult is wrapped by inviteResultCallback for this room, peer and media
        // type before being passed to sendSignal.
        sendSignal(
            peerUserId,
            signal,
            inviteResultCallback(roomId, peerUserId, normalizedMediaType, onResult)
        )
    }

    /**
     * Sends only; unlike reject and hangup it leaves polling, invites and call records untouched.
     */
    fun sendAccept(peerUserId: String, roomId: String, mediaType: String = MEDIA_TYPE_VIDEO) {
        val myId = OpenIMClient.getInstance().loginUserID!!
        val normalizedMediaType = normalizeMediaType(mediaType) ?: MEDIA_TYPE_VIDEO
        val signal = VideoCallSignal(
            roomID    = roomId,
            action    = "accept",
            mediaType = normalizedMediaType,
            initiatorID = myId
        )
        sendSignal(peerUserId, signal)
    }

    /**
     * Sends a reject and, unless reason is "busy", ends per-peer polling and writes a record. A
     * "timeout" reason is recorded as missed and any other reason as rejected, both with the peer
     * as the record party.
     */
    fun sendReject(peerUserId: String, roomId: String, mediaType: String = MEDIA_TYPE_VIDEO, reason: String? = null) {
        val myId = OpenIMClient.getInstance().loginUserID!!
        val normalizedMediaType = normalizeMediaType(mediaType) ?: MEDIA_TYPE_VIDEO
        val signal = VideoCallSignal(
            roomID    = roomId,
            action    = "reject",
            mediaType = normalizedMediaType,
            initiatorID = myId,
            reason    = reason
        )
        // The signal is launched asynchronously, so polling stops and the record is written
        // without waiting for the REST result.
        sendSignal(peerUserId, signal)
        // A busy reject answers a second caller; polling stays with the ongoing call's peer.
        if (reason != "busy") stopSignalPolling()

        // busy 场景不写记录
        if (reason == "busy") return

        // 写入本方记录：超时未接记为 missed，主动拒绝记为 rejected
        val status = if (reason == "timeout") "missed" else "rejected"
        insertCallRecord(peerUserId, normalizedMediaType, status, isIncoming = true, roomId = roomId)
    }

    /**
     * Sends a hangup, stops per-peer polling and picks a record from duration and the pending
     * invite. Duration 45 gives "ended"; no duration with a pending invite gives "unanswered" for
     * timeout or "cancelled" otherwise; null duration with no invite gives "rejected". Duration 0
     * with no invite writes nothing.
     */
    fun sendHangup(
        peerUserId: String,
        roomId: String,
        mediaType: String = MEDIA_TYPE_VIDEO,
        durationSec: Int? = null,
        reason: String? = null
    ) {
        val myId = OpenIMClient.getInstance().loginUserID!!
        val normalizedMediaType = normalizeMediaType(mediaType) ?: MEDIA_TYPE_VIDEO
        val signal = VideoCallSignal(
            roomID      = roomId,
            action      = "hangup",
            mediaType   = normalizedMediaType,
            initiatorID = myId,
            durationSec = durationSec,
            reason      = reason
        )
        sendSignal(peerUserId, signal)
        stopSignalPolling()
        // remove returns the entry, which both clears the pending invite and decides below whether
        // this side was the caller.
        val inviteInfo = outgoingInvites.remove(roomId)

        // ✅ 正常挂断（有 durationSec）：写已接/已拨
        if (durationSec != null && durationSec > 0) {
            // isIncoming is true only when no local invite was pending, which makes the peer the
            // record party. Otherwise the record party is this user.
            insertCallRecord(peerUserId, normalizedMediaType, "ended", durationSec, isIncoming = inviteInfo == null, roomId = roomId)
            return
        }

        // ✅ 取消拨出：本地有 outgoingInvites（还没收到 accept）
        //    reason=timeout 记为未应答，否则记为取消
        if (inviteInfo != null) {
            val status = if (reason == "timeout") "unanswered" else "cancelled"
            insertCallRecord(peerUserId, normalizedMediaType, status, roomId = roomId)
            return
        }

        // ✅ 本地无 pending invite 且没有时长：记为拒绝
        if (durationSec == null) {
            insertCallRecord(peerUserId, normalizedMediaType, "rejected", isIncoming = true, roomId = roomId)
        }
    }

    /**
     * 通过 REST API 发送信令
     */
    private fun sendSignal(
        peerUserId: String,
        signal: VideoCallSignal,
        onResult: ((Boolean, String) -> Unit)? = null
    ) {
        val myId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull() ?: ""
        val content = gson.toJson(signal)

        Log.d(
            "VideoCallSignaling",
            "sendSignal via REST to=$peerUserId action=${signal.action} roomId=${signal.roomID}"
        )

        ioScope.launch {
            // postSignalOverRest receives the optional callback, so results reach the caller only
            // through that path.
            postSignalOverRest(onResult, myId, peerUserId, content, signal)
        }
    }

    /**
     * Posts the callback to the main thread so callers may touch UI. A null callback does nothing.
     */
    internal fun dispatchResult(
        callback: ((Boolean, String) -> Unit)?,
        success: Boolean,
        error: String
    ) {
        if (callback == null) return
        mainHandler.post { callback(success, error) }
    }

    /**
     * Does nothing before init, because there is no context for the toast.
     */
    internal fun showError(msg: String) {
        val ctx = appContext ?: return
        mainHandler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 全局来电信令轮询（App 在前台/后台都需要这个）
    // 即使没有活跃通话，也要持续监听新的来电 invite 信令
    // ─────────────────────────────────────────────────────────────────────────

    @Volatile private var incomingSignalPollRunning = false

    /**
     * Once the loop flag is set, repeated calls return. reset clears the flag, which ends the loop
     * at its next check.
     */
    fun startIncomingSignalPolling() {
        if (incomingSignalPollRunning) return
        incomingSignalPollRunning = true
        ioScope.launch { pollIncomingSignalsLoop() }
    }

    /**
     * Pulls queued call messages for this user every 3 s, whatever the app's foreground state. It
     * exits when the flag is cleared or appContext is null.
     */
    private suspend fun pollIncomingSignalsLoop() {
        while (incomingSignalPollRunning) {
            val ctx = appContext ?: break
            try {
                // Falls back to the user ID saved in the user_session preferences when the SDK has
                // no logged-in user, so invites can still be pulled before SDK login completes.
                val myId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
                    .ifBlank {
                        ctx.getSharedPreferences("user_session", Context.MODE_PRIVATE)
                            .getString("saved_user_id", "").orEmpty().trim()
                    }

                if (myId.isNotBlank()) {
                    // 去重由本地 processedSignalIds 控制
                    val body = JsonObject().apply {
                        addProperty("recvID", myId)
                        addProperty("sendID", "")
                    }
                    // This route uses the app backend and the x-app-token header, not the IM API
                    // URL and IM token used by pollSignalsLoop.
                    val req = Request.Builder()
                        .url("${Config.BLUECHAT_BACKEND_BASE_URL.trim().trimEnd('/')}/api/call/pull")
                        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .addHeader("x-app-token", Config.BLUECHAT_APP_TOKEN)
                        .build()
                    // A blocking call on the IO thread; use closes the response. A non-2xx reply
                    // is ignored and retried on the next tick.
                    restClient.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            processPulledSignals(resp.body?.string().orEmpty())
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w("VideoCallSignaling", "incoming signal poll failed", e)
            }
            // The 3 s wait runs after every attempt, including failures and the no-user case;
            // there is no backoff.
            delay(3000)
        }
    }

    /**
     * 处理来电轮询拉到的信令列表（/api/call/pull 格式）
     * 每条 chatLog.content 为 JSON：
     * { extension:"201", data:"{VideoCallSignal JSON}" }
     */
    private fun processPulledSignals(raw: String) {
        // A body that is not a JSON object, or that lacks data.chatLogs, is ignored without
        // logging.
        val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: return
        val chatLogs = root.getAsJsonObject("data")
            ?.getAsJsonArray("chatLogs") ?: return

        for (rawItem in chatLogs) {
            // 兼容两种格式：直接是 chatLog 对象，或含 chatLog 字段的包装对象
            val itemObj = rawItem.asJsonObject
            val item    = itemObj.getAsJsonObject("chatLog") ?: itemObj
            // Prefers the server message ID over the client ID. An item with neither is skipped
            // and never marked as processed.
            val msgId = item.get("serverMsgID")?.asString
                ?: item.get("clientMsgID")?.asString
                ?: continue
            // 利用本地Map原子判断是否重复
            if (processedSignalIds.putIfAbsent(msgId, true) != null) continue

            // A missing contentType reads as 0 and is skipped like any type other than 110.
            val contentType = item.get("contentType")?.asInt ?: 0
            if (contentType != 110) continue  // 只处理 CUSTOM_MSG

            val contentObj = runCatching {
                // The content field is a JSON string whose data member is itself another JSON
                // string holding the VideoCallSignal, so it is parsed twice.
                JsonParser.parseString(item.get("content")?.asString ?: "").asJsonObject
            }.getOrNull() ?: continue
            val ext = contentObj.get("extension")?.asString
            if (ext != EXTENSION_TYPE) continue  // 只处理通话信令

            val signal    = runCatching {
                gson.fromJson(contentObj.get("data")?.asString ?: "", VideoCallSignal::class.java)
            }.getOrNull() ?: continue

            val sendID   = item.get("sendID")?.asString ?: ""
            // A missing sendTime falls back to now, which makes an invite pass the 90 s age check.
            val sendTime = item.get("sendTime")?.asLong ?: System.currentTimeMillis()

            // The bus is given the signal before local handling; handleRestSignal then decides
            // separately whether to act on it.
            CallSignalBus.emit(signal, sendID)
            handleRestSignal(signal, sendID, sendTime)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // REST 轮询
    // ─────────────────────────────────────────────────────────────────────────

    fun startSignalPolling(peerUserId: String) {
        if (signalPollRunning) return
        signalPollRunning = true
        signalPollPeerUserId = peerUserId
        // Each start takes a new round number, and the loop stops as soon as signalPollRound moves
        // past it.
        val round = ++signalPollRound
        Log.i("VideoCallSignaling", "startSignalPolling for peer=$peerUserId")
        ioScope.launch { pollSignalsLoop(peerUserId, round) }
    }

    /**
     * Only clears flags; a running loop notices on its next condition check, after its current
     * request or delay.
     */
    fun stopSignalPolling() {
        signalPollRunning = false
        signalPollPeerUserId = null
        Log.i("VideoCallSignaling", "stopSignalPolling")
    }

    /**
     * 全量清空信令状态，退出登录时调用
     */
    fun reset() {
        // Clearing incomingSignalPollRunning ends the global pull loop; it restarts only through
        // startIncomingSignalPolling, which init calls.
        stopSignalPolling()
        incomingSignalPollRunning = false
        outgoingInvites.clear()
        endedRooms.clear()
        processedSignalIds.clear()
        recordedCallRooms.clear()
        CallSignalBus.reset()
        Log.i("VideoCallSignaling", "reset(): 信令状态已清空（退出登录）")
    }

    /**
     * Searches the peer's recent custom messages to this user every 2 s, as a second route for
     * hangup, reject and other signals during a call. It needs a context and a user ID, otherwise
     * it returns immediately.
     */
    private suspend fun pollSignalsLoop(peerUserId: String, round: Int) {
        val ctx = appContext ?: return
        val myId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()
            ?: ctx.getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("saved_user_id", null) ?: return

        // Backoff used only while no IM token is stored. Waits go 1 s, 2 s, 4 s and so on, capped
        // at 30 s, and reset to 1 s after a request completes.
        var intervalMs = 1000L
        try {
            while (signalPollRunning && round == signalPollRound) {
                try {
                    val token = ctx.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE)
                        .getString("im_token", null)?.trim()
                    if (token.isNullOrBlank()) {
                        // 没有 token 时退避等待，间隔翻倍，最长 30 秒
                        delay(intervalMs)
                        intervalMs = minOf(intervalMs * 2, 30_000L)
                        // continue jumps back to the loop condition and skips the 2 s delay, so
                        // the backoff wait alone paces the no-token case.
                        continue
                    }
                    val baseUrl = Config.API_URL.trim().trimEnd('/')
                    // 使用 /msg/search_msg
                    val body = JsonObject().apply {
                        // Restricts the search to messages from the peer to this user with content
                        // type 110 and session type 1, first page, up to 10 items.
                        addProperty("sendID", peerUserId)
                        addProperty("recvID", myId)
                        addProperty("contentType", 110)
                        addProperty("sendTime", "")
                        addProperty("sessionType", 1)
                        add("pagination", JsonObject().apply {
                            addProperty("pageNumber", 1)
                            addProperty("showNumber", 10)
                        })
                    }
                    val req = Request.Builder()
                        .url("$baseUrl/msg/search_msg")
                        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .addHeader("operationID", System.currentTimeMillis().toString())
                        .addHeader("token", token)
                        .build()
                    // The body is read whatever the HTTP status; an unparseable body becomes an
                    // empty array, so the tick does nothing.
                    val raw = restClient.newCall(req).execute().use { it.body?.string().orEmpty() }
                    val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                    val chatLogs = root?.getAsJsonObject("data")
                        ?.getAsJsonArray("chatLogs") ?: JsonArray()

                    for (rawItem in chatLogs) {
                        val itemObj = rawItem.asJsonObject
                        // Unlike the pull route, an item without a chatLog wrapper is skipped
                        // here.
                        val item = itemObj.getAsJsonObject("chatLog") ?: continue
                        val msgId = item.get("serverMsgID")?.asString
                            ?: item.get("clientMsgID")?.asString
                            ?: continue
                        // This cheap pre-check does not mark anything; the ID is claimed
                        // atomically only after the item proves to be a call signal, so non-signal
                        // messages stay unmarked.
                        if (processedSignalIds.containsKey(msgId)) continue

                        val contentType = item.get("contentType")?.asInt ?: 0
                        if (contentType != 110) continue

                        val contentStr = item.get("content")?.asString ?: ""
                        val contentObj = runCatching { JsonParser.parseString(contentStr).asJsonObject }.getOrNull()
                            ?: continue
                        val ext = contentObj.get("extension")?.asString
                        if (ext != EXTENSION_TYPE) continue

                        // 标记已处理（原子判断，另一轮询已处理则跳过）
                        if (processedSignalIds.putIfAbsent(msgId, true) != null) continue

                        val dataStr = contentObj.get("data")?.asString ?: ""
                        val signal = runCatching { gson.fromJson(dataStr, VideoCallSignal::class.java) }.getOrNull() ?: continue
                        val sendTime = item.get("sendTime")?.asLong ?: System.currentTimeMillis()
                        val sendId = item.get("sendID")?.asString ?: ""

                        Log.i("VideoCallSignaling", "pollSignal: action=${signal.action} from=$sendId msgId=$msgId")
                        CallSignalBus.emit(signal, sendId)
                        handleRestSignal(signal, sendId, sendTime)
                    }
                    intervalMs = 1000L
                } catch (e: Exception) {
                    Log.e("VideoCallSignaling", "pollSignals error", e)
                }
                delay(2000)
            }
        } finally {
            // 轮询循环结束，释放标志（已有新一轮时标志属于新一轮）
            if (round == signalPollRound) signalPollRunning = false
        }
    }

    /**
     * Handles signals from both REST loops. An unknown media type or a signal from this user is
     * ignored. Hangup and reject tear down the ringing state; invites pass the checks and then
     * ring. This method writes no call record itself.
     */
    fun handleRestSignal(signal: VideoCallSignal, fromUserId: String, sendTimeMs: Long) {
        val normalizedMediaType = normalizeMediaType(signal.mediaType) ?: return
        // 忽略自己发出的信令
        val myId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()
            ?: appContext?.getSharedPreferences("user_session", Context.MODE_PRIVATE)
                ?.getString("saved_user_id", null)
        if (fromUserId == myId) return

        Log.d("VideoCallSignaling", "handleRestSignal from=$fromUserId action=${signal.action} roomId=${signal.roomID}")

        val nowMs = System.currentTimeMillis()
        // Prunes the in-memory table before any ended-room check; persisted entries are
        // unaffected.
        pruneEndedRooms(nowMs)
        if (signal.action == "hangup") {
            // The room's end time is the sender's send time, not the local receive time.
            markRoomEnded(signal.roomID, sendTimeMs)
            CallRingtone.stop()
            CallSignalBus.unmarkRoomActive(signal.roomID)  // hangup 时清除 roomID 占位
            stopSignalPolling()
            val ctx = appContext
            if (ctx != null) {
                IncomingCallService.dismiss(ctx, signal.roomID)
                // Cancels the notification whose ID is the room ID's hashCode.
                NotificationManagerCompat.from(ctx).cancel(signal.roomID.hashCode())
            }
            outgoingInvites.remove(signal.roomID)
        } else if (signal.action == "reject") {
            markRoomEnded(signal.roomID, sendTimeMs)
            CallRingtone.stop()
            CallSignalBus.unmarkRoomActive(signal.roomID)  // reject 时清除 roomID 占位
            stopSignalPolling()
            val ctx = appContext
            if (ctx != null) {
                IncomingCallService.dismiss(ctx, signal.roomID)
                NotificationManagerCompat.from(ctx).cancel(signal.roomID.hashCode())
            }
            outgoingInvites.remove(signal.roomID)
        } else if (signal.action == "invite") {
            // Checks run in this order: active room, age, ended room, then busy. The first that
            // matches drops the invite.
            val ctx = appContext ?: return
            // 去重：如果该 roomID 已有通话进行中，跳过
            if (CallSignalBus.isRoomActive(signal.roomID)) return
            // 超时：如果消息发送时间已超过 90 秒，跳过（覆盖离线场景）
            if (nowMs - sendTimeMs > INVITE_EXPIRE_MS) return
            if (isRoomEnded(signal.roomID, sendTimeMs)) return

            // 先通过并发管理器拦截
            if (CallConcurrencyManager.getActiveCallCount() > 0) {
                markRoomEnded(signal.roomID, System.currentTimeMillis())
                if (fromUserId.isNotBlank()) {
                    sendReject(fromUserId, signal.roomID, normalizedMediaType, reason = "busy")
                }
                return
            }
            // Claimed before posting to the main thread, so a second copy that arrives before the
            // post runs is dropped by isRoomActive.
            CallSignalBus.markRoomActive(signal.roomID)  // 占位这个 roomID
            // Polls the caller so their hangup or reject is seen while this device rings.
            startSignalPolling(fromUserId)

            // A hangup may arrive between the checks above and this post, so ended and age are
            // checked again and the placeholder is released if either fails.
            mainHandler.post {
                // 二次校验：弹窗前再查一次
                if (isRoomEnded(signal.roomID, sendTimeMs) || System.currentTimeMillis() - sendTimeMs > INVITE_EXPIRE_MS) {
                    CallSignalBus.unmarkRoomActive(signal.roomID)
                    IncomingCallService.dismiss(ctx, signal.roomID)
                    return@post
                }
                CallRingtone.start(ctx)
                // In the foreground the call screen opens directly; in the background
                // IncomingCallService shows the call instead.
                if (BlueChatApplication.appInForeground) {
                    // 优先用信令里携带的 faceURL（对方最新头像），再用本地缓存兜底
                    val peerFaceURL = signal.faceURL?.takeIf { it.isNotBlank() }
                        ?: AvatarCache.get(fromUserId)
                    val intent = Intent(ctx, CallActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("roomID", signal.roomID)
                        putExtra("isIncoming", true)
                        putExtra("peerUserID", fromUserId)
                        putExtra("peerFaceURL", peerFaceURL ?: "")
                        putExtra("initiatorID", signal.initiatorID)
                        putExtra("liveKitUrl", configuredLiveKitUrlOrEmpty(signal.liveKitUrl))
                        putExtra("mediaType", normalizedMediaType)
                    }
                    // A failed activity start is swallowed without logging; the ringtone has
                    // already started.
                    runCatching { ctx.startActivity(intent) }
                } else {
                    val initiatorId = signal.initiatorID ?: ""
                    val liveKitUrl  = configuredLiveKitUrlOrEmpty(signal.liveKitUrl)
                    val peerFaceURL = signal.faceURL?.takeIf { it.isNotBlank() }
                        ?: AvatarCache.get(fromUserId) ?: ""
                    IncomingCallService.show(ctx, signal.roomID, fromUserId, initiatorId, liveKitUrl, normalizedMediaType, peerFaceURL)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // AdvancedMsgDispatcher 回调
    // ─────────────────────────────────────────────────────────────────────────

    override fun onRecvNewMessage(msg: Message?) {
        if (msg == null) return

        // Messages without a customElem property, including every non-custom message, stop here.
        val customElem = getAnyProperty(msg, "customElem") ?: return
        // The extension value is taken from the first present of extension, description or type
        // and trimmed before it is compared.
        val extensionType = (getStringProperty(customElem, "extension")
            ?: getStringProperty(customElem, "description")
            ?: getStringProperty(customElem, "type"))?.trim()
        if (extensionType != EXTENSION_TYPE) return

        // 去重检查：利用本地Map原子判断
        val clientMsgId = getStringProperty(msg, "serverMsgID")
            ?: getStringProperty(msg, "clientMsgID")
            ?: getStringProperty(msg, "clientMsgId")

        // Dedupe applies only when some message ID is found; a message without one is handled
        // every time it arrives.
        if (!clientMsgId.isNullOrBlank() && processedSignalIds.putIfAbsent(clientMsgId, true) != null) {
            Log.d("VideoCallSignaling", "onRecvNewMessage 重复信令，跳过 msgId=$clientMsgId")
            return
        }

        // The signal JSON is taken from the first present of data, content or customData.
        val payload = getStringProperty(customElem, "data")
            ?: getStringProperty(customElem, "content")
            ?: getStringProperty(customElem, "customData")
            ?: return

        val signal = runCatching { gson.fromJson(payload, VideoCallSignal::class.java) }.getOrNull() ?: return
        val normalizedMediaType = normalizeMediaType(signal.mediaType) ?: return
        val sendId = getStringProperty(msg, "sendID") ?: getStringProperty(msg, "sendId")
        val myId  = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull()

        Log.d("VideoCallSignaling", "onRecvNewMessage from=$sendId action=${signal.action} mediaType=${signal.mediaType} roomId=${signal.roomID}")
        // A null sender still differs from myId and is emitted; only signals from this user are
        // held back.
        if (sendId != myId) {
            CallSignalBus.emit(signal, sendId)
        }

        // Uses the message's own send time when any candidate field is positive, otherwise now.
        val msgTimeMs = extractMessageTimeMs(msg)
        pruneEndedRooms(System.currentTimeMillis())
        val currentUserId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull() ?: ""
        // Computed before this signal marks the room ended, so the first hangup for a room counts
        // as fresh and a repeat after it does not.
        val alreadyEnded = isRoomEnded(signal.roomID)
        // The 90 s age also applies to hangup and reject, so an old replayed terminal signal still
        // tears down but writes no record.
        val inviteExpired = System.currentTimeMillis() - msgTimeMs > INVITE_EXPIRE_MS
        val isFreshSignal = !alreadyEnded && !inviteExpired   // 非重放才写记录

        if (signal.action == "hangup") {
            val ctx = appContext
            markRoomEnded(signal.roomID, msgTimeMs)
            CallRingtone.stop()
            CallSignalBus.unmarkRoomActive(signal.roomID)
            if (ctx != null) {
                IncomingCallService.dismiss(ctx, signal.roomID)
                NotificationManagerCompat.from(ctx).cancel(signal.roomID.hashCode())
            }
            val inviteInfo = outgoingInvites.remove(signal.roomID)
            // 只有新信令才写记录，防止旧 hangup 消息重放双写
            if (sendId != null && sendId != currentUserId && isFreshSignal) {
                val durationSec = signal.durationSec
                if (durationSec != null && durationSec > 0) {
                    insertCallRecord(sendId, normalizedMediaType, "ended", durationSec, isIncoming = inviteInfo == null, roomId = signal.roomID)
                } else if (inviteInfo != null) {
                    insertCallRecord(sendId, normalizedMediaType, "unanswered", roomId = signal.roomID)
                } else {
                    // 本地无 outgoingInvites：对方取消了拨出，写 peer_cancelled
                    insertCallRecord(sendId, normalizedMediaType, "peer_cancelled", isIncoming = true, roomId = signal.roomID)
                }
            } else if (!isFreshSignal) {
                Log.d("VideoCallSignaling", "跳过重放终态信令(hangup) roomId=${signal.roomID} alreadyEnded=$alreadyEnded stale=$inviteExpired")
            }
            return
        }

        if (signal.action == "reject") {
            val ctx = appContext
            markRoomEnded(signal.roomID, msgTimeMs)
            CallRingtone.stop()
            CallSignalBus.unmarkRoomActive(signal.roomID)  // reject 时清除 roomID 占位
            if (ctx != null) {
                IncomingCallService.dismiss(ctx, signal.roomID)
                NotificationManagerCompat.from(ctx).cancel(signal.roomID.hashCode())
            }
            outgoingInvites.remove(signal.roomID)
            // 防重放双写
            if (sendId != null && sendId != currentUserId && isFreshSignal) {
                // reason=busy 表示对方忙线拒绝
                // reason=timeout 表示对方超时未接
                // 其他 reason 表示对方主动点了拒绝
                val recordStatus = when (signal.reason) {
                    "timeout" -> "unanswered"
                    "busy"    -> "peer_busy"
                    else      -> "rejected_by_peer"
                }
                // isIncoming keeps its default of false, so this user is the record party for
                // every reject outcome.
                insertCallRecord(sendId, normalizedMediaType, recordStatus, roomId = signal.roomID)
            } else if (!isFreshSignal) {
                Log.d("VideoCallSignaling", "跳过重放终态信令(reject) roomId=${signal.roomID} alreadyEnded=$alreadyEnded stale=$inviteExpired")
            }
            return
        }

        if (signal.action != "invite") return
        val ctx = appContext ?: return
        // Falls back to the saved session user ID so self-sent invites are still filtered before
        // the SDK login is known.
        val effectiveUserId = if (currentUserId.isNotBlank()) currentUserId
            else ctx.getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("saved_user_id", null).orEmpty()
        // 过滤自己发出的 invite：sendID 或 initiatorID 是自己
        if (effectiveUserId.isNotBlank() && (sendId == effectiveUserId || signal.initiatorID == effectiveUserId)) {
            Log.w("VideoCallSignaling", "🚫 忽略自己发出的 invite：roomID=${signal.roomID} from=$sendId initiator=${signal.initiatorID} self=$effectiveUserId")
            return
        }

        Log.d("VideoCallSignaling", "📞 收到来电邀请：roomID=${signal.roomID}, from=$sendId, mediaType=$normalizedMediaType")

        // 去重：如果该 roomID 已有通话进行中，跳过
        if (CallSignalBus.isRoomActive(signal.roomID)) {
            Log.w("VideoCallSignaling", "" + signal.roomID)
            return
        }
        // 超时检查：邀请消息时间超过 90 秒视为过期，跳过（覆盖重放场景）
        val inviteAge = System.currentTimeMillis() - msgTimeMs
        if (inviteAge > INVITE_EXPIRE_MS) {
            Log.w("VideoCallSignaling", "" + inviteAge + "" + signal.roomID)
            return
        }
        if (isRoomEnded(signal.roomID, msgTimeMs)) {
            Log.w("VideoCallSignaling", "" + signal.roomID)
            return
        }

        // 先通过并发管理器拦截
        if (CallConcurrencyManager.getActiveCallCount() > 0) {
            Log.w("VideoCallSignaling", "☎️ 忙线中，自动拒绝来电 roomID=${signal.roomID} from=$sendId")
            markRoomEnded(signal.roomID, System.currentTimeMillis())
            if (sendId != null && sendId.isNotBlank()) {
                sendReject(sendId, signal.roomID, normalizedMediaType, reason = "busy")
            }
            return
        }
        // Claimed before the settings check and released below if notifications are off.
        CallSignalBus.markRoomActive(signal.roomID)  // 占位

        // 根据当前用户设置过滤通知
        val accountSettings = ctx.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        val userId = (runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull() ?: "").trim()
        // Reads the per-user key first and falls back to the shared key, then to true.
        val showCallNotification = readBool(userId, accountSettings, "call_notification", true)
        Log.d("VideoCallSignaling", "" + (if (showCallNotification) "" else "") + "" + userId)
        // With call notifications off the invite is dropped silently: no reject is sent and the
        // room is not marked ended.
        if (!showCallNotification) {
            Log.w("VideoCallSignaling", "" + signal.roomID)
            CallSignalBus.unmarkRoomActive(signal.roomID)
            return
        }

        // Runs on the main thread; the re-check covers a hangup or expiry that arrived after the
        // checks above.
        mainHandler.post {
            // 二次检查：弹窗前再检查是否已结束/过期
            if (isRoomEnded(signal.roomID, msgTimeMs) || System.currentTimeMillis() - msgTimeMs > INVITE_EXPIRE_MS) {
                Log.w("VideoCallSignaling", "🚪 弹窗前复检：房间已结束/过期，取消来电 roomID=${signal.roomID}")
                CallSignalBus.unmarkRoomActive(signal.roomID)
                // Uses the current appContext rather than the captured ctx for dismissing and for
                // the ringtone.
                appContext?.let { current -> IncomingCallService.dismiss(current, signal.roomID) }
                return@post
            }
            appContext?.let { current -> CallRingtone.start(current) }
            if (BlueChatApplication.appInForeground) {
                Log.i("VideoCallSignaling", "✅ APP在前台，启动 CallActivity：roomID=${signal.roomID}, from=$sendId")
                // 优先用信令里的 faceURL（最新），再用本地 AvatarCache
                val peerFaceURL = signal.faceURL?.takeIf { it.isNotBlank() }
                    ?: AvatarCache.get(sendId ?: "")
                val intent = Intent(ctx, CallActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("roomID", signal.roomID)
                    putExtra("isIncoming", true)
                    putExtra("peerUserID", sendId ?: "")
                    putExtra("peerFaceURL", peerFaceURL ?: "")
                    putExtra("initiatorID", signal.initiatorID)
                    putExtra("liveKitUrl", configuredLiveKitUrlOrEmpty(signal.liveKitUrl))
                    putExtra("mediaType", normalizedMediaType)
                }
                // Unlike the REST route, a failed activity start is logged.
                runCatching { ctx.startActivity(intent) }
                    .onFailure { th -> Log.e("VideoCallSignaling", "", th) }
            } else {
                Log.i("VideoCallSignaling", "✅ APP在后台，显示来电通知：roomID=${signal.roomID}, from=$sendId")
                val peerFaceURL = signal.faceURL?.takeIf { it.isNotBlank() }
                    ?: AvatarCache.get(sendId ?: "") ?: ""
                IncomingCallService.show(ctx, signal.roomID, sendId ?: "", signal.initiatorID ?: "", configuredLiveKitUrlOrEmpty(signal.liveKitUrl), normalizedMediaType, peerFaceURL)
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 工具函数
    // ─────────────────────────────────────────────────────────────────────────

    private fun readBool(userId: String, prefs: SharedPreferences, baseKey: String, default: Boolean): Boolean {
        val key = if (userId.isNotBlank()) "$baseKey" +"_" + userId else baseKey
        return if (key != baseKey) {
            prefs.getBoolean(key, prefs.getBoolean(baseKey, default))
        } else {
            prefs.getBoolean(baseKey, default)
        }
    }

    /** 仅接受与本地配置一致的 LiveKit 地址，其余情况返回空串 */
    private fun configuredLiveKitUrlOrEmpty(url: String?): String {
        // Both sides ignore trailing slashes when compared, but the candidate is returned with its
        // own slash. A blank configured URL rejects every candidate.
        val configured = Config.LIVEKIT_URL.trim().trimEnd('/')
        val candidate = url?.trim() ?: return ""
        if (configured.isBlank() || candidate.trimEnd('/') != configured) return ""
        return candidate
    }

    /**
     * Trims and lowercases, so " Video " becomes "video". Null or any other value gives null,
     * which receive paths treat as "ignore".
     */
    private fun normalizeMediaType(value: String?): String? {
        return when (value?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
            MEDIA_TYPE_VIDEO -> MEDIA_TYPE_VIDEO
            MEDIA_TYPE_AUDIO -> MEDIA_TYPE_AUDIO
            else -> null
        }
    }

    /**
     * Ignores blank IDs. Writes memory first, then persistence. Persistence failures are
     * swallowed, so the in-memory mark always stands.
     */
    private fun markRoomEnded(roomId: String, endedTimeMs: Long) {
        if (roomId.isBlank()) return
        endedRooms[roomId] = endedTimeMs
        runCatching {
            val prefs = appContext?.getSharedPreferences(ENDED_ROOMS_PREFS, Context.MODE_PRIVATE) ?: return@runCatching
            val editor = prefs.edit()
            editor.putLong(roomId, endedTimeMs)
            // Example: endedTimeMs T removes persisted entries with times below T − 1 800 000.
            // Non-Long values are left in place.
            val expireBefore = endedTimeMs - (ENDED_ROOM_TTL_MS * 6)
            prefs.all.forEach { (key, value) ->
                val ts = (value as? Long) ?: return@forEach
                if (ts < expireBefore) editor.remove(key)
            }
            // apply commits asynchronously, so this call does not block on disk.
            editor.apply()
        }
    }

    /**
     * Returns true when the room is in memory or has any persisted key. Persisted entries outlive
     * in-memory pruning and survive restarts until pruned by a later markRoomEnded.
     */
    fun isRoomEnded(roomId: String, inviteTimeMs: Long = 0L): Boolean {
        if (roomId.isBlank()) return false
        if (endedRooms.containsKey(roomId)) return true
        return runCatching {
            appContext
                ?.getSharedPreferences(ENDED_ROOMS_PREFS, Context.MODE_PRIVATE)
                ?.contains(roomId) == true
        }.getOrDefault(false)
    }

    /**
     * Prunes only the in-memory map; the persisted copy is pruned in markRoomEnded.
     */
    private fun pruneEndedRooms(nowMs: Long) {
        val iterator = endedRooms.entries.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (nowMs - item.value > ENDED_ROOM_TTL_MS) {
                iterator.remove()
            }
        }
    }

    /**
     * Returns the first positive value among the candidate field names and falls back to now,
     * which treats the message as fresh.
     */
    private fun extractMessageTimeMs(message: Message): Long {
        val candidates = listOf("sendTime", "sendTimeMs", "sendTimeMills", "sendTimeMill")
        for (name in candidates) {
            val value = getLongProperty(message, name)
            if (value > 0L) return value
        }
        return System.currentTimeMillis()
    }

    /**
     * Reads a public no-argument getter, and only if it is absent or returns null, a field
     * declared on the object's own class. Numbers convert, strings are parsed, and anything else
     * gives 0.
     */
    private fun getLongProperty(target: Any?, propertyName: String): Long {
        val value = when (target) {
            null -> null
            else -> {
                // Example: "sendTime" becomes the getter name "getSendTime".
                val getterName = "get" + propertyName.replaceFirstChar { c -> c.uppercaseChar() }
                target.javaClass.methods.firstOrNull { it.name == getterName && it.parameterCount == 0 }?.invoke(target)
                    ?: target.javaClass.declaredFields.firstOrNull { it.name == propertyName }?.let { field ->
                        field.isAccessible = true
                        // Makes private fields readable; fields inherited from superclasses are
                        // not searched.
                        field.get(target)
                    }
            }
        }
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Same lookup as getLongProperty; Long and other numbers are narrowed with toInt, and
     * unparseable strings give 0.
     */
    private fun getIntProperty(target: Any?, propertyName: String): Int {
        val value = when (target) {
            null -> null
            else -> {
                val getterName = "get" + propertyName.replaceFirstChar { c -> c.uppercaseChar() }
                target.javaClass.methods.firstOrNull { it.name == getterName && it.parameterCount == 0 }?.invoke(target)
                    ?: target.javaClass.declaredFields.firstOrNull { it.name == propertyName }?.let { field ->
                        field.isAccessible = true
                        field.get(target)
                    }
            }
        }
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }

    /**
     * Any found value is turned into a string with toString, so numeric IDs or times come back as
     * text. A missing property gives null.
     */
    private fun getStringProperty(target: Any?, propertyName: String): String? {
        return when (target) {
            null -> null
            else -> {
                val getterName = "get" + propertyName.replaceFirstChar { c -> c.uppercaseChar() }
                val value = target.javaClass.methods
                    .firstOrNull { it.name == getterName && it.parameterCount == 0 }
                    ?.invoke(target)
                    ?: target.javaClass.declaredFields.firstOrNull { it.name == propertyName }?.let { field ->
                        field.isAccessible = true
                        field.get(target)
                    }
                value?.toString()
            }
        }
    }

    /**
     * Returns the raw value, used for nested objects such as customElem that are then read with
     * the other helpers.
     */
    private fun getAnyProperty(target: Any?, propertyName: String): Any? {
        return when (target) {
            null -> null
            else -> {
                val getterName = "get" + propertyName.replaceFirstChar { c -> c.uppercaseChar() }
                target.javaClass.methods
                    .firstOrNull { it.name == getterName && it.parameterCount == 0 }
                    ?.invoke(target)
                    ?: target.javaClass.declaredFields.firstOrNull { it.name == propertyName }?.let { field ->
                        field.isAccessible = true
                        field.get(target)
                    }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 通话记录持久化
    // ─────────────────────────────────────────────────────────────────────────

    private fun insertCallRecord(
        peerUserId: String,
        mediaType: String,
        status: String,
        durationSec: Int? = null,
        isIncoming: Boolean = false,
        roomId: String? = null   // 房间ID，用于重复写入保护
    ) {
        // No context, no logged-in user, a blank peer or a failed conversation ID all return
        // before the room is claimed, so a later attempt for the same room can still write.
        val ctx = appContext ?: return
        val myId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull() ?: ""
        if (myId.isBlank() || peerUserId.isBlank()) return
        val conversationId = runCatching { CidUtil.conversationId(peerUserId, 1) }.getOrNull() ?: ""
        if (conversationId.isBlank()) return

        // 重复写入保护：同一个 roomID 只允许写入一次通话记录
        if (!roomId.isNullOrBlank()) {
            // putIfAbsent 返回 null 表示之前未写过，返回旧值表示已经写过 = 跳过
            if (recordedCallRooms.putIfAbsent(roomId, true) != null) {
                Log.d("VideoCallSignaling", "insertCallRecord 跳过重复 roomId=$roomId status=$status")
                return
            }
        }

        val label = if (mediaType == MEDIA_TYPE_VIDEO) "[VIDEO]" else "[AUDIO]"
        val content = buildString {
            append(label)
            when (status) {
                "ended"          -> append("${formatDuration(durationSec ?: 0)}")
                "cancelled"      -> append("")
                "unanswered"     -> append("")
                "peer_busy"      -> append("")
                "rejected_by_peer" -> append("")
                "missed"           -> append("")
                "rejected"         -> append("")
                "peer_cancelled"   -> append("")
                else               -> append(status)
            }
        }

        // Incoming records name the peer as the record party; outgoing ones name this user.
        val recordPeer = if (isIncoming) peerUserId else myId
        // Saving runs on the IO scope after all checks, so the caller never waits on storage.
        ioScope.launch {
            saveCallRecord(ctx, myId, conversationId, recordPeer, content, durationSec)
        }
    }

    /**
     * Splits seconds into minutes and seconds. Example: 125 gives m = 2 and s = 5; 45 gives m = 0
     * and returns "45".
     */
    private fun formatDuration(sec: Int): String {
        val m = sec / 60
        val s = sec % 60
        return if (m > 0) "" else "${s}"
    }
}
