/*
 * Sets up the main app process and keeps the OpenIM session running. onCreate skips the rest in
 * sub-processes; otherwise it initializes the helpers, the OpenIM SDK, call signaling and push,
 * and registers the companion object as the listener for new messages. SDK connection callbacks
 * change a lock-guarded OpenImState. The first successful connect for each user starts one
 * coroutine that sends a login report, may re-upload the avatar, and then sends a heartbeat every
 * minute. Messages for chats that are not on screen are saved to the local database and may raise
 * a notification, depending on the companion's UI flags, the user's settings and the mute store.
 */
package com.example.bluechat

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.bluechat.im.AdvancedMsgDispatcher
import com.example.bluechat.im.VideoCallSignalingManager
import com.example.bluechat.notification.NotificationHelper
import com.example.bluechat.push.GeTuiIntentService
import com.example.bluechat.service.BackendAuthHeaders
import com.example.bluechat.service.ProfileBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.ChatMessageAdapter
import com.example.bluechat.ui.chat.ChatMessageEntity
import com.example.bluechat.ui.chat.toUiMessage
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.CidUtil
import com.example.bluechat.util.ConversationMuteStore
import com.example.bluechat.util.CrashReporter
import com.example.bluechat.util.FileUploadManager
import com.igexin.sdk.PushManager
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.Message
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BlueChatApplication : Application() {

    /** IM 连接状态；各字段由 *Update 类按事件更新。 */
    data class OpenImState(
        val connState: String,
        val lastError: String = "",
        val objectStorageUrl: String = "",
        val objectStorageApplied: Boolean = false
    )

    /** Also the app's receiver of new messages: one listener for the process, whatever instance runs. */
    companion object : OnAdvanceMsgListener {
        /** Local broadcasts: the conversation list and the open chat reload on these. */
        const val ACTION_CONVERSATIONS_CHANGED = "com.example.bluechat.CONVERSATIONS_CHANGED"
        const val ACTION_CURRENT_CHAT_CHANGED = "com.example.bluechat.CURRENT_CHAT_CHANGED"
        /**
         * The first heartbeat goes out after the login report and the avatar step; after that, one
         * goes out every 60,000 ms.
         */
        private const val HEARTBEAT_INTERVAL_MS = 60_000L

        /**
         * Set in onCreate before the process check, so sub-processes set it too. Until then it is
         * null, and every companion call that uses it does nothing.
         */
        @Volatile private var instance: BlueChatApplication? = null

        fun getInstance(): BlueChatApplication? = instance

        @Volatile var isAppUnlocked = false
        /**
         * Read only by showMessageNotificationIfNeeded. An open chat or the conversation list
         * suppresses notifications only while this is true.
         */
        @Volatile var appInForeground = false
        /** The chat on screen (empty when none); its messages are neither stored here nor notified. */
        @Volatile var currentChatConversationId = ""
        /**
         * Other conversation IDs that isOpenChat also treats as the chat on screen. A message
         * keyed by any of them is neither stored nor notified.
         */
        @Volatile var currentChatConversationAliases: Set<String> = emptySet()
        @Volatile var currentChatPeerUserId = ""
        @Volatile var currentChatGroupId = ""
        /**
         * When appInForeground is also true, no message notifications are shown while the list is
         * visible.
         */
        @Volatile var inConversationList = false

        /**
         * Empty while no instance exists.
         */
        val openImConnState: String
            get() = instance?.openImState?.connState.orEmpty()

        /**
         * Runs the whole SDK init again on the live instance. Does nothing before onCreate.
         */
        fun retryInitOpenIM() {
            instance?.initOpenIM()
        }

        /** The app came back to the foreground: the app lock asks again. */
        fun resetUnlockState() {
            isAppUnlocked = false
        }

        /** After logout: the next login reports itself and starts its own heartbeat. */
        fun resetImSyncState() {
            // Cancelling the job ends the heartbeat loop. Clearing sessionUserId lets startSession
            // accept even the same user on the next connect, because startSession skips a user
            // equal to sessionUserId.
            instance?.apply {
                heartbeatJob?.cancel()
                sessionUserId = null
            }
        }

        fun triggerConversationListRefresh() = broadcast(ACTION_CONVERSATIONS_CHANGED)

        fun triggerCurrentChatRefresh() = broadcast(ACTION_CURRENT_CHAT_CHANGED)

        /**
         * Does nothing before an instance exists. The broadcast stays inside this process.
         */
        private fun broadcast(action: String) {
            val app = instance ?: return
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action))
        }

        /**
         * A property of an SDK object read by name: a getter (get+Name, or a method called name),
         * else a declared field, each ignoring case.
         */
        internal fun getAnyProperty(target: Any?, name: String): Any? {
            if (target == null) return null
            val getter = "get$name"
            // Public methods, inherited ones included, are searched first, and the first
            // zero-argument match wins. For example, name "faceURL" matches getFaceURL, getFaceUrl
            // or a method named faceURL.
            target.javaClass.methods.firstOrNull {
                it.parameterCount == 0 && (it.name.equals(getter, true) || it.name.equals(name, true))
            }?.let { m -> return runCatching { m.invoke(target) }.getOrNull() }
            // Reached only when no matching method exists; a getter that throws returns null right
            // away. Only fields declared on the class itself are searched, not those of
            // superclasses.
            val field = target.javaClass.declaredFields.firstOrNull { it.name.equals(name, true) } ?: return null
            // isAccessible makes private fields readable. Any failure yields null.
            return runCatching { field.isAccessible = true; field.get(target) }.getOrNull()
        }

        /**
         * A message that arrives before an instance exists is dropped.
         */
        override fun onRecvNewMessage(msg: Message?) {
            if (msg != null) instance?.handleRecvNewMessage(msg)
        }
    }

    @Volatile private var openImState = OpenImState(connState = "")
    /**
     * SupervisorJob keeps one failed child, such as a database write or the session job, from
     * cancelling the others. The IO pool carries the blocking HTTP and database calls. The scope
     * is never cancelled.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null
    /**
     * The user whose session coroutine is running. startSession uses it to ignore repeat connects.
     */
    @Volatile private var sessionUserId: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The push service runs in its own ":pushservice" process, where none of the app starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getProcessName().contains(":")) return

        // Below API P the process check is skipped, so every process runs the rest of this setup.
        registerActivityLifecycleCallbacks(ForegroundLifecycleCallbacks())
        CrashReporter.install(this)
        AvatarCache.init(this)
        NotificationHelper.init(this)
        initOpenIM()
        AdvancedMsgDispatcher.installIfNeeded()
        // Registers the companion object, not this instance. The listener stays one object for the
        // whole process and forwards to whichever instance is set.
        AdvancedMsgDispatcher.addListener(Companion)
        VideoCallSignalingManager.init(this)
        PushManager.getInstance().registerPushIntentService(this, GeTuiIntentService::class.java)
        PushManager.getInstance().initialize(this)
        preloadSelfAvatar()
    }

    /**
     * Transforms run while holding this Application's monitor. Updates from SDK callbacks and from
     * other threads are applied one after another, and none is lost. Keep transforms short.
     */
    internal fun updateOpenImState(transform: (OpenImState) -> OpenImState) {
        synchronized(this) { openImState = transform(openImState) }
    }

    private fun initOpenIM() {
        updateOpenImState(InitStartUpdate)
        // SDK data lives under filesDir/openim. mkdirs does no harm when the folder exists.
        val dataDir = java.io.File(filesDir, "openim").apply { mkdirs() }.absolutePath
        // initSDK returns a Boolean; false maps to "init_failed". A thrown exception also maps to
        // "init_failed", and its message becomes lastError through a second, separate update.
        runCatching {
            OpenIMClient.getInstance().initSDK(this, InitConfig(Config.API_URL, Config.WS_URL, dataDir), connListener)
        }.onSuccess { ok ->
            updateOpenImState(if (ok) OpenImObjectStorageAppliedUpdate(true) else OpenImConnStateUpdate("init_failed"))
        }.onFailure {
            updateOpenImState(OpenImConnStateUpdate("init_failed"))
            updateOpenImState(OpenImLastErrorUpdate(it.message.orEmpty()))
        }
    }

    /**
     * SDK callbacks that turn each connection event into a state transform. Three of them then
     * take a further action.
     */
    private val connListener = object : OnConnListener {
        override fun onConnecting() = updateOpenImState(OpenImConnStateUpdate("connecting"))

        override fun onConnectSuccess() {
            updateOpenImState(ConnectedUpdate)
            // startSession ignores repeats for the same user, so reconnecting one account does not
            // restart the heartbeat.
            startSession()
        }

        override fun onConnectFailed(code: Int, error: String?) = updateOpenImState(ConnectFailedUpdate(code, error))

        override fun onKickedOffline() {
            updateOpenImState(ForcedOfflineUpdate("kicked_offline", "账号已在其他设备登录"))
            // The state is updated before the login screen opens with this reason.
            openLogin("kicked_offline")
        }

        override fun onUserTokenExpired() {
            updateOpenImState(TokenExpiredUpdate)
            // Applied after TokenExpiredUpdate, so its connState "reauthenticating" and this
            // reason, stored as lastError, are what remain.
            requestSessionRecovery("token expired")
            openLogin("token_expired")
        }
    }

    /** The launcher (LoginActivity) shows why and logs in again with the saved session. */
    private fun openLogin(reason: String) {
        // With no launch intent, nothing opens.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // NEW_TASK is required to start an activity from an Application context. CLEAR_TASK drops
        // the existing back stack, so the screens of the lost session cannot be returned to.
        startActivity(
            intent.putExtra("forced_offline_reason", reason)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** Once per logged-in user: call polling, the login report, the avatar repair, then a heartbeat every minute. */
    private fun startSession() {
        // If the SDK call fails, the ID counts as blank and the method returns below.
        val userId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        if (userId.isBlank() || userId == sessionUserId) return
        sessionUserId = userId
        // A logout stops the incoming-call polling; each login starts it again.
        VideoCallSignalingManager.startIncomingSignalPolling()
        // Cancels the previous user's job before replacing it.
        heartbeatJob?.cancel()
        // The steps run in order inside one coroutine, so the first heartbeat waits until the
        // login report and any avatar upload finish.
        heartbeatJob = appScope.launch {
            val backendUrl = Config.BLUECHAT_BACKEND_BASE_URL.trimEnd('/')
            sendLoginReport(userId, backendUrl)
            val prefs = getSharedPreferences("profile_cache", MODE_PRIVATE)
            val savedUrl = prefs.getString("avatar_url_$userId", null).orEmpty()
            // Repair runs only while it is not marked done and the cached URL does not start with
            // "http", such as "" or a local path. An http URL stored by cacheSelfAvatar under the
            // same key skips it.
            if (!prefs.getBoolean("avatar_repair_done_$userId", false) && !savedUrl.startsWith("http")) {
                uploadRepairedAvatar(prefs, userId, OpenIMClient.getInstance().userInfoManager)
            }
            // Ends only when the job is cancelled. A failed heartbeat is logged inside
            // sendHeartbeat, and the loop goes on.
            while (isActive) {
                sendHeartbeat(userId, backendUrl)
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /** The saved user's avatar from the backend profile, so it shows before the IM answers. */
    private fun preloadSelfAvatar() {
        val userId = getSharedPreferences("user_session", MODE_PRIVATE).getString("saved_user_id", null)
        // A missing or blank saved ID sends no request.
        if (userId.isNullOrBlank()) return
        ProfileBackendService.getProfile(userId, PreloadSelfAvatarCallback(userId, this))
    }

    /** Only an absolute http(s) URL is cached. */
    fun cacheSelfAvatar(userId: String, faceUrl: String?): Boolean {
        val url = faceUrl?.trim().orEmpty()
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        AvatarCache.put(userId, url)
        // startSession checks this same key before it repairs the avatar.
        getSharedPreferences("profile_cache", MODE_PRIVATE).edit().putString("avatar_url_$userId", url).apply()
        return true
    }

    /**
     * Group messages map by group ID with 3. Otherwise the peer is recvID when the sender is null
     * or self, and the sender in all other cases; the peer maps with 1. For example, self "u1",
     * sendID "u1", recvID "u2" gives peer "u2". A blank peer gives null.
     */
    internal fun resolveConversationIdForMessage(msg: Message, senderId: String?): String? {
        val groupId = msg.groupID.orEmpty()
        if (groupId.isNotBlank()) return CidUtil.conversationId(groupId, 3)
        val self = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        val peer = if (senderId == null || senderId == self) msg.recvID else senderId
        return peer?.takeIf { it.isNotBlank() }?.let { CidUtil.conversationId(it, 1) }
    }

    /**
     * The SDK's own conversationID, after CidUtil.strip, wins. Only when it is blank is the ID
     * derived from group, sender and receiver.
     */
    private fun conversationIdOf(msg: Message): String =
        CidUtil.strip(msg.conversationID).ifBlank { resolveConversationIdForMessage(msg, msg.sendID).orEmpty() }

    private fun isOpenChat(cid: String) = cid == currentChatConversationId || cid in currentChatConversationAliases

    /** A message of a chat that is not on screen is stored, so the chat shows it when opened. */
    internal fun persistIncomingMessageIfNeeded(msg: Message) {
        // A blank owner means the user is not logged in or the SDK call failed. Like a blank cid
        // or the open chat, it stores nothing.
        val owner = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        val cid = conversationIdOf(msg)
        if (owner.isBlank() || cid.isBlank() || isOpenChat(cid)) return
        // Messages that toUiMessage cannot convert are skipped.
        val ui = msg.toUiMessage(owner, ChatMessageAdapter.SendStatus.Sent) ?: return
        // The upsert runs on the IO scope, not the caller's thread. A failure is logged and not
        // retried.
        appScope.launch {
            runCatching { ChatDatabase.get(this@BlueChatApplication).messageDao().upsert(ChatMessageEntity.fromUi(owner, cid, ui)) }
                .onFailure { Log.e("BlueChatApp", "persist incoming message failed", it) }
        }
    }

    /**
     * Others' messages are notified unless their chat (or the conversation list) is on screen, the
     * conversation is muted, or the user turned new-message notification off or do-not-disturb on.
     */
    internal fun showMessageNotificationIfNeeded(msg: Message) {
        val owner = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        val cid = conversationIdOf(msg)
        // The user's own messages never notify.
        if (owner.isBlank() || msg.sendID == owner || cid.isBlank()) return
        // An open chat or the conversation list suppresses notifications only while the app is in
        // the foreground. In the background, even the open chat's messages notify.
        if (appInForeground && (isOpenChat(cid) || inConversationList)) return
        val settings = getSharedPreferences("account_settings", MODE_PRIVATE)
        // Defaults when unset: notifications on, do-not-disturb off. Both keys are per owner.
        if (!settings.getBoolean("new_message_notification_$owner", true) ||
            settings.getBoolean("dnd_enabled_$owner", false) ||
            ConversationMuteStore.isMuted(this, cid)
        ) return
        // Only these four content types notify. 101 previews its text; the other three show fixed
        // labels. Any other type returns without a notification.
        val preview = when (msg.contentType) {
            101 -> msg.textElem?.content.orEmpty()
            102 -> "[图片]"
            103 -> "[语音]"
            104 -> "[视频]"
            else -> return
        }
        val open = packageManager.getLaunchIntentForPackage(packageName) ?: return
        // cid.hashCode() is both the PendingIntent request code and the notification ID. A newer
        // message in the same conversation replaces its earlier notification instead of stacking.
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_MESSAGE)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(msg.senderNickname ?: msg.sendID)
            .setContentText(preview)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(PendingIntent.getActivity(this, cid.hashCode(), open, PendingIntent.FLAG_IMMUTABLE))
            .build()
        // Any exception from notify is swallowed.
        runCatching {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(cid.hashCode(), notification)
        }
    }

    /**
     * Null when the property is missing, unreadable or not a String.
     */
    internal fun getStringProperty(target: Any?, name: String): String? = getAnyProperty(target, name) as? String

    /**
     * A missing, failing or non-numeric property gives 0. A Long 5L gives 5.
     */
    internal fun getIntProperty(target: Any?, name: String): Int = (getAnyProperty(target, name) as? Number)?.toInt() ?: 0

    /** A setter (set+Name) taking the value, else a declared field; a name the class lacks is skipped. */
    internal fun setAnyProperty(target: Any, name: String, value: Any?) {
        // With a null value, the first one-parameter set+Name method is taken, whatever its type.
        // Otherwise its parameter type must accept the value through isInstance.
        val setter = target.javaClass.methods.firstOrNull {
            it.name.equals("set$name", true) && it.parameterCount == 1 &&
                (value == null || it.parameterTypes[0].isInstance(value))
        }
        if (setter != null) {
            // An exception from the setter is swallowed, and the field is not tried.
            runCatching { setter.invoke(target, value) }
            return
        }
        // Only fields declared on the class itself are searched.
        val field = target.javaClass.declaredFields.firstOrNull { it.name.equals(name, true) } ?: return
        runCatching { field.isAccessible = true; field.set(target, value) }
    }

    private suspend fun uploadRepairedAvatar(prefs: SharedPreferences, userId: String, userManager: Any) {
        // A per-user path wins over the shared "avatar_path" key.
        val localPath = prefs.getString("avatar_path_$userId", null)?.trim()
            ?: prefs.getString("avatar_path", null)?.trim()
        val localFile = localPath?.removePrefix("file://")?.let { java.io.File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }

        if (localFile == null) {
            Log.w("BlueChatApp", "repairCorruptedFaceUrl: no local file to re-upload, clearing corrupted faceURL")
            // Marking it done stops later logins from trying again.
            prefs.edit().putBoolean("avatar_repair_done_$userId", true).apply()
            return
        }

        Log.i("BlueChatApp", "repairCorruptedFaceUrl: re-uploading ${localFile.absolutePath}")
        val contentType = FileUploadManager.getContentType(localFile)
        // uploadFileSimple is tried only when uploadFileSync returns null.
        val url = FileUploadManager.uploadFileSync(applicationContext, localFile, contentType)
            ?: FileUploadManager.uploadFileSimple(applicationContext, localFile, contentType)

        // Not marked done, so the repair runs again on a later startSession for this user.
        if (url.isNullOrBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Log.w("BlueChatApp", "repairCorruptedFaceUrl: re-upload failed, will retry next login")
            return
        }

        Log.i("BlueChatApp", "repairCorruptedFaceUrl: re-uploaded successfully: $url")

        // 更新缓存和偏好
        AvatarCache.put(userId, url)
        // The new URL replaces both the URL and the path keys and marks the repair done.
        prefs.edit()
            .putString("avatar_url_$userId", url)
            .putString("avatar_path_$userId", url)
            .putBoolean("avatar_repair_done_$userId", true)
            .apply()

        // 同步更新到 OpenIM
        withContext(Dispatchers.Main) {
            // Runs on Main. Any reflection failure below is logged, and the local cache keeps the
            // new URL.
            runCatching {
                // Prefer a "self info" updater, fall back to a "user info" updater; both must take an OnBase callback
                val method: Method? = userManager.javaClass.methods.firstOrNull { m ->
                    val name = m.name.lowercase(Locale.ROOT)
                    (name.contains("set") || name.contains("update") || name.contains("modify")) &&
                            name.contains("self") && name.contains("info") &&
                            m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
                } ?: userManager.javaClass.methods.firstOrNull { m ->
                    val name = m.name.lowercase(Locale.ROOT)
                    (name.contains("set") || name.contains("update") || name.contains("modify")) &&
                            name.contains("user") && name.contains("info") &&
                            m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
                }
                // When no updater matches, only the local cache holds the new URL.
                if (method == null) return@runCatching

                val paramTypes = method.parameterTypes
                val values = arrayOfNulls<Any>(paramTypes.size)
                // Always 0 or more, because both searches require an OnBase parameter.
                val callbackIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }

                // The callback only logs the result.
                values[callbackIndex.coerceAtLeast(0)] = object : OnBase<Any> {
                    override fun onError(code: Int, error: String?) {
                        Log.e("BlueChatApp", "repairCorruptedFaceUrl: update failed: $code $error")
                    }
                    override fun onSuccess(data: Any?) {
                        Log.i("BlueChatApp", "repairCorruptedFaceUrl: OpenIM faceURL updated successfully")
                    }
                }

                // The info object is the first parameter that is not the callback type, not an
                // OnBase, not a String and not an int. For (UserInfo, OnBase), that is index 0.
                val infoIndex = paramTypes.indices.firstOrNull { i ->
                    paramTypes[i] != paramTypes[callbackIndex.coerceAtLeast(0)] &&
                            !OnBase::class.java.isAssignableFrom(paramTypes[i]) &&
                            paramTypes[i] != String::class.java &&
                            paramTypes[i] != Int::class.javaPrimitiveType && paramTypes[i] != Int::class.javaObjectType
                }
                if (infoIndex != null) {
                    // Needs a no-argument constructor. Without one, the exception ends the call
                    // and is logged.
                    val userInfo = paramTypes[infoIndex].getDeclaredConstructor().newInstance()
                    // Each name is tried, and names the class lacks are skipped. Whichever of
                    // faceURL, faceUrl and avatar exists receives the URL.
                    setAnyProperty(userInfo, "userID", userId)
                    setAnyProperty(userInfo, "faceURL", url)
                    setAnyProperty(userInfo, "faceUrl", url)
                    setAnyProperty(userInfo, "avatar", url)
                    values[infoIndex] = userInfo
                }
                // Slots still empty get defaults: "" for String, 0, 0L, false, and null for other
                // types. For (String, OnBase), the call sends "" and the callback.
                paramTypes.indices.forEach { i ->
                    if (values[i] == null) values[i] = when (paramTypes[i]) {
                        String::class.java -> ""
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
                        Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
                        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
                        else -> null
                    }
                }
                method.invoke(userManager, *values)
            }.onFailure { Log.e("BlueChatApp", "repairCorruptedFaceUrl: update invoke failed", it) }
        }
    }

    fun requestSessionRecovery(reason: String) {
        // Positional copy: the first argument is connState, the second lastError; the storage
        // fields are kept.
        updateOpenImState { it.copy("reauthenticating", reason) }
    }

    /**
     * The blocking execute runs on the IO scope, and the response is closed to free the
     * connection. An error status does not throw, so only exceptions reach the log.
     */
    private suspend fun sendHeartbeat(userId: String, backendUrl: String) {
        runCatching {
            val json = JSONObject().put("userId", userId).toString()
            // The builder goes through BackendAuthHeaders.apply before build.
            val request = BackendAuthHeaders.apply(
                Request.Builder()
                    .url("$backendUrl/api/user/heartbeat")
                    .post(
                        json.toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
            ).build()

            val response = OkHttpClient().newCall(request).execute()
            response.close()
        }.onFailure {
            Log.e("BlueChatApp", "心跳上报失败", it)
        }
    }

    /**
     * Same request shape as sendHeartbeat, sent to /api/user/login-report once per session, before
     * the avatar step.
     */
    private suspend fun sendLoginReport(userId: String, backendUrl: String) {
        runCatching {
            val json = JSONObject().put("userId", userId).toString()
            val request = BackendAuthHeaders.apply(
                Request.Builder()
                    .url("$backendUrl/api/user/login-report")
                    .post(
                        json.toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
            ).build()
            val response = OkHttpClient().newCall(request).execute()
            response.close()
            Log.d("BlueChatApp", "登录上报成功: $userId")
        }.onFailure {
            Log.e("BlueChatApp", "登录上报失败", it)
        }
    }
}
