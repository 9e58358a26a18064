/*
 * Runs one conversation screen: it shows stored messages, merges fresh pages from the OpenIM SDK,
 * listens for live messages, and sends text, image, voice and video. Stored rows load on each
 * resume. syncLatestFromOpenIM then asks for the newest page of every alias of the conversation,
 * and onDone ends the round once all have finished. Outgoing messages appear at once under a temp_
 * id and are stored, then re-keyed to the SDK's id when sendMessage succeeds. Database writes go
 * through one single-thread dispatcher, so they run in call order, and list changes go through
 * runWhenMessageListIdle, so none happens during a RecyclerView layout pass. shownMessageIds and
 * sentSdkIds, shared with the helper callbacks, keep a message from being shown twice.
 */
package com.example.bluechat.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityChatBinding
import com.example.bluechat.im.AdvancedMsgDispatcher
import com.example.bluechat.service.ChatBackendService
import com.example.bluechat.ui.call.CallActivity
import com.example.bluechat.ui.profile.ContactProfileActivity
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.CidUtil
import com.example.bluechat.util.DisplayName
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.GroupMemberInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.RevokedInfo
import io.openim.android.sdk.models.UserInfo
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: extras conversationID, userID (single chat), groupID (group chat), title and
 * faceURL. Messages show from Room first, then the latest page from the IM merges in.
 */
class ChatActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ChatActivity"
        /**
         * PAGE_SIZE bounds each Room page and each older page from the IM; SYNC_COUNT is the size
         * of the newest-page request for each alias.
         */
        private const val PAGE_SIZE = 30
        private const val SYNC_COUNT = 50
        private const val VIDEO_COMPRESS_TIMEOUT_MS = 60_000L
        private const val REQ_PERMISSION = 701
        private val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "mov", "mkv", "webm")
    }

    internal lateinit var binding: ActivityChatBinding
    internal lateinit var adapter: ChatMessageAdapter
    internal var conversationId: String = ""
    internal var ownerUserId: String = ""
    private var peerUserId = ""
    private var groupId = ""
    private var chatTitle = ""
    private var peerFaceUrl = ""
    /**
     * Every id this chat may be stored under; the first becomes conversationId.
     */
    private var conversationAliases: List<String> = emptyList()

    internal val messageDao: ChatMessageDao by lazy { ChatDatabase.get(applicationContext).messageDao() }
    // Room writes go through one thread, in the order they were asked for.
    private val dbDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * sentSdkIds lets onRecvNewMessage skip the echo of a message this screen sent.
     */
    internal val sentSdkIds = SentSdkIdsMap()
    internal val sentTempIds = SentTempIdsMap()
    /**
     * Every id now in the list; adding to it is the gate that keeps restore, sync, live and older
     * pages from showing a message twice, and it is always used under its own lock.
     */
    internal val shownMessageIds: MutableSet<String> = HashSet()
    /**
     * A synchronized set, so revoke marks can be added from callback threads.
     */
    internal val revokedMessageIds: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    /**
     * clientMsgID of the oldest conversation message shown; it is the start point for the IM's
     * older-page request.
     */
    internal var startClientMsgId: String = ""
    /**
     * A null oldest time means nothing is loaded yet, and then pull-to-refresh syncs the newest
     * page instead of older ones.
     */
    internal var oldestLoadedSendTimeMs: Long? = null
    internal var newestLoadedSendTimeMs: Long? = null

    private var replyTo: ChatMessageAdapter.UiMessage? = null
    private var emojiPanel: EmojiPanelView? = null
    private var audioRecordHelper: AudioRecordHelper? = null
    /**
     * elapsedRealtime at record start; 0 means no recording is running, which finishVoiceRecord
     * checks.
     */
    private var recordStartMs = 0L
    private var mediaPlayer: MediaPlayer? = null
    private var playingAudioId: String? = null
    private var cameraFile: File? = null
    /**
     * User ids whose avatar lookup was already asked for, so each sender is fetched at most once
     * per screen.
     */
    private val requestedFaceIds = HashSet<String>()
    /**
     * Pending list actions, run first in, first out by drainIdleActions; touched only on the main
     * thread.
     */
    private val idleActions = ArrayDeque<() -> Unit>()
    private val liveListener = LiveMessageListener()

    /**
     * Registered only while resumed; each current-chat broadcast triggers a sync of the newest
     * page that scrolls to the bottom.
     */
    private val currentChatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            syncLatestFromOpenIM(showRefreshing = false, shouldAutoScroll = true, isFirstLoad = false)
        }
    }

    private val pickMediaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onMediaPicked(uri)
    }

    private val takePictureLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraFile
        // The pending camera file is cleared whatever the result; an empty file counts as no
        // picture.
        cameraFile = null
        if (ok == true && file != null && file.length() > 0) sendImageFile(file)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings, and whether groupID is set decides group or single
        // chat throughout the screen.
        peerUserId = intent.getStringExtra("userID")?.trim().orEmpty()
        groupId = intent.getStringExtra("groupID")?.trim().orEmpty()
        chatTitle = intent.getStringExtra("title").orEmpty()
        peerFaceUrl = intent.getStringExtra("faceURL")?.trim().orEmpty()
        ownerUserId = OpenIMClient.getInstance().loginUserID.orEmpty()
        // The SDK's own id for this chat joins the one passed in, so rows stored under either are found.
        val sdkCid = if (groupId.isNotBlank()) CidUtil.conversationId(groupId, 3) else CidUtil.conversationId(peerUserId, 1)
        // After ConversationIdTrim, ConversationIdNotBlank and distinct, the extra comes first, so
        // it becomes conversationId when it survives; equal ids collapse to one alias.
        conversationAliases = listOfNotNull(intent.getStringExtra("conversationID"), sdkCid)
            .map(ConversationIdTrim)
            .filter(ConversationIdNotBlank)
            .distinct()
        conversationId = conversationAliases.firstOrNull().orEmpty()

        adapter = ChatMessageAdapter(ownerUserId, groupId.isBlank())
        setupViews()
        // The live listener stays added until onDestroy, so messages keep arriving while paused;
        // they are then stored without being marked read.
        AdvancedMsgDispatcher.addListener(liveListener)
    }

    override fun onResume() {
        super.onResume()
        // onPause clears these only if they still name this chat, so a newer chat screen that took
        // over keeps its values.
        BlueChatApplication.currentChatConversationId = conversationId
        BlueChatApplication.currentChatConversationAliases = conversationAliases.toSet()
        BlueChatApplication.currentChatPeerUserId = peerUserId
        BlueChatApplication.currentChatGroupId = groupId
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(currentChatReceiver, IntentFilter(BlueChatApplication.ACTION_CURRENT_CHAT_CHANGED))
        // Also on each return: rows stored meanwhile (a call record from the call screen) show.
        restorePersistedMessages()
        markConversationRead()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(currentChatReceiver)
        if (BlueChatApplication.currentChatConversationId == conversationId) {
            BlueChatApplication.currentChatConversationId = ""
            BlueChatApplication.currentChatConversationAliases = emptySet()
            BlueChatApplication.currentChatPeerUserId = ""
            BlueChatApplication.currentChatGroupId = ""
        }
        // Leaving the screen cancels a recording in progress and stops playback.
        finishVoiceRecord(cancel = true)
        stopAudio()
    }

    override fun onDestroy() {
        AdvancedMsgDispatcher.removeListener(liveListener)
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
        // Closing the dispatcher shuts down its single write thread, after super.onDestroy has
        // run.
        dbDispatcher.close()
    }

    // ==================== views ====================

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        val isGroup = groupId.isNotBlank()
        binding.ivBack.setOnClickListener { finish() }
        // Without a title, the group id or the peer's display name is shown.
        binding.tvTitle.text = chatTitle.ifBlank { if (isGroup) groupId else DisplayName.of(this, peerUserId) }
        loadHeaderAvatar()

        // stackFromEnd keeps a short list pinned to the bottom, where the newest message sits.
        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.adapter = adapter
        adapter.onImageClick = { openImage(it) }
        adapter.onVideoClick = { openVideo(it) }
        adapter.onAudioClick = { onAudioClick(it) }
        adapter.onMessageLongClick = { v, m -> showMessageMenu(v, m) }
        adapter.onAvatarClick = { openContactProfile(it) }
        adapter.onQuoteMessageClick = { scrollToMessage(it) }
        // A call record whose text starts with [VIDEO] redials as video; any other record redials
        // as voice.
        adapter.onCallRecordClick = { startCall(if (it.text.startsWith("[VIDEO]")) "video" else "audio") }

        binding.swipeRefresh.setOnRefreshListener { loadOlderMessages() }

        binding.tvSend.setOnClickListener { sendText() }
        binding.ivReplyClose.setOnClickListener { clearReply() }
        binding.ivEmoji.setOnClickListener { toggleEmojiPanel() }
        binding.ivMore.setOnClickListener {
            val show = binding.morePanel.visibility != View.VISIBLE
            binding.morePanel.visibility = if (show) View.VISIBLE else View.GONE
            if (show) binding.emojiPanelContainer.visibility = View.GONE
        }
        binding.ivVoice.setOnClickListener { toggleVoiceMode() }
        // Press starts recording, release sends it, and a cancelled gesture discards it; returning
        // true keeps the view receiving the rest of the gesture.
        binding.tvHoldToTalk.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> startVoiceRecord()
                MotionEvent.ACTION_UP -> {
                    finishVoiceRecord(cancel = false)
                    v.performClick()
                }
                MotionEvent.ACTION_CANCEL -> finishVoiceRecord(cancel = true)
            }
            true
        }

        // The picker may return any type; onMediaPicked then tells video from image.
        binding.actionAlbum.setOnClickListener { pickMediaLauncher.launch("*/*") }
        binding.actionCamera.setOnClickListener { takePicture() }
        binding.actionVoiceCall.setOnClickListener { startCall("audio") }
        binding.actionVideoCall.setOnClickListener { startCall("video") }
        binding.ivPhoneCall.setOnClickListener { startCall("audio") }
        binding.ivVideoCall.setOnClickListener { startCall("video") }
        binding.actionAt.setOnClickListener { showAtMemberPicker() }
        binding.ivMoreAction.setOnClickListener { showChatMenu() }

        // Calls are one to one; @ is for groups.
        val callVisibility = if (isGroup) View.GONE else View.VISIBLE
        binding.ivPhoneCall.visibility = callVisibility
        binding.ivVideoCall.visibility = callVisibility
        binding.actionVoiceCall.visibility = callVisibility
        binding.actionVideoCall.visibility = callVisibility
        binding.actionAt.visibility = if (isGroup) View.VISIBLE else View.GONE
    }

    private fun loadHeaderAvatar() {
        val key = peerUserId.ifBlank { groupId }
        val iv = binding.ivChatAvatar
        iv.setTag(R.id.tag_avatar_sender, key)
        val show = LoadAvatarCallback(key, iv)
        // With neither a face URL nor a peer id, as in a group opened without faceURL, no avatar
        // is loaded.
        when {
            peerFaceUrl.isNotBlank() -> show(peerFaceUrl)
            peerUserId.isNotBlank() -> AvatarCache.getOrFetch(peerUserId) { url -> if (!url.isNullOrBlank()) show(url) }
        }
    }

    private fun toggleEmojiPanel() {
        val container = binding.emojiPanelContainer
        // The emoji panel is built on first use, typing into etInput, and reused afterwards.
        if (emojiPanel == null) {
            emojiPanel = EmojiPanelView(this).also {
                it.targetEditText = binding.etInput
                container.addView(it)
            }
        }
        val show = container.visibility != View.VISIBLE
        container.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            binding.morePanel.visibility = View.GONE
            // Opening emoji from voice mode switches back to the text field, so the emoji has
            // somewhere to go.
            if (binding.etInput.visibility != View.VISIBLE) toggleVoiceMode()
        }
    }

    private fun toggleVoiceMode() {
        val toVoice = binding.tvHoldToTalk.visibility != View.VISIBLE
        binding.tvHoldToTalk.visibility = if (toVoice) View.VISIBLE else View.GONE
        binding.etInput.visibility = if (toVoice) View.GONE else View.VISIBLE
        binding.ivVoice.setImageResource(if (toVoice) R.drawable.ic_keyboard else R.drawable.ic_voice)
        // Voice mode hides the emoji panel along with the text field.
        if (toVoice) binding.emojiPanelContainer.visibility = View.GONE
    }

    // ==================== members the helpers call ====================

    internal fun toUiMessage(msg: Message, status: ChatMessageAdapter.SendStatus): ChatMessageAdapter.UiMessage? =
        msg.toUiMessage(ownerUserId, status)

    /**
     * The incoming copy wins where it has a value; the local one fills the gaps and keeps its own
     * files, so a sent image still shows from disk.
     */
    internal fun mergePreferIncoming(
        old: ChatMessageAdapter.UiMessage,
        incoming: ChatMessageAdapter.UiMessage
    ): ChatMessageAdapter.UiMessage = incoming.copy(
        conversationId = incoming.conversationId ?: old.conversationId,
        senderFaceUrl = incoming.senderFaceUrl?.takeIf { it.isNotBlank() } ?: old.senderFaceUrl,
        text = if (incoming.text.isBlank() && incoming.type == old.type) old.text else incoming.text,
        imageLocalPath = old.imageLocalPath ?: incoming.imageLocalPath,
        imageUrl = incoming.imageUrl ?: old.imageUrl,
        audioLocalPath = old.audioLocalPath ?: incoming.audioLocalPath,
        audioUrl = incoming.audioUrl ?: old.audioUrl,
        audioDurationSec = if (incoming.audioDurationSec > 0) incoming.audioDurationSec else old.audioDurationSec,
        videoLocalPath = old.videoLocalPath ?: incoming.videoLocalPath,
        videoUrl = incoming.videoUrl ?: old.videoUrl,
        videoSnapshotPath = old.videoSnapshotPath ?: incoming.videoSnapshotPath,
        videoSnapshotUrl = incoming.videoSnapshotUrl ?: old.videoSnapshotUrl,
        videoDurationSec = if (incoming.videoDurationSec > 0) incoming.videoDurationSec else old.videoDurationSec,
        isRead = incoming.isRead || old.isRead,
        seq = if (incoming.seq > 0) incoming.seq else old.seq,
    )

    /**
     * A null page gives an empty list; entries may still be null, and callers filter them.
     */
    internal fun extractMessageList(data: AdvancedMessage?): List<Message?> = data?.messageList.orEmpty()

    internal fun persistUpsertAll(list: List<ChatMessageAdapter.UiMessage>) {
        // Nothing is stored before a user is logged in; every row is filed under conversationId,
        // even one that came in under another alias.
        if (list.isEmpty() || ownerUserId.isBlank()) return
        val entities = list.map { ChatMessageEntity.fromUi(ownerUserId, conversationId, it) }
        // Failures are only logged; the shown list is left as it is.
        lifecycleScope.launch(dbDispatcher) {
            runCatching { messageDao.upsertAll(entities) }.onFailure { Log.e(TAG, "persistUpsertAll failed", it) }
        }
    }

    internal fun updateStatus(id: String, status: ChatMessageAdapter.SendStatus) {
        adapter.updateStatus(id, status)
        // The list updates at once and the row later on the write thread; a failed row update is
        // ignored.
        lifecycleScope.launch(dbDispatcher) {
            runCatching { messageDao.updateStatus(ownerUserId, id, status.name) }
        }
    }

    /** The message becomes a notice in place: "你撤回了一条消息" on the sender's side, else "对方撤回了一条消息". */
    internal fun replaceWithRevokeNotice(originalMsgId: String) {
        val old = adapter.findById(originalMsgId) ?: return
        // A row that is already a system notice is left alone, so a revoke seen twice changes
        // nothing the second time.
        if (old.type == ChatMessageAdapter.MsgType.System) return
        val notice = old.copy(
            type = ChatMessageAdapter.MsgType.System,
            text = if (old.isOutgoing) "你撤回了一条消息" else "对方撤回了一条消息"
        )
        adapter.replaceById(originalMsgId, notice)
        persistUpsertAll(listOf(notice))
    }

    /**
     * Actions run in the order they were given, each once the list is out of its layout pass.
     */
    internal fun runWhenMessageListIdle(action: () -> Unit) {
        // Calls from other threads hop to the main thread first, so idleActions is only touched
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { runWhenMessageListIdle(action) }
            return
        }
        idleActions.addLast(action)
        // Only the first queued action starts a drain; later ones wait behind it, which keeps
        // their order even while a drain is paused.
        if (idleActions.size == 1) drainIdleActions()
    }

    private fun drainIdleActions() {
        while (idleActions.isNotEmpty()) {
            // A destroyed screen drops every pending action instead of touching its views.
            if (isDestroyed) {
                idleActions.clear()
                return
            }
            val rv = binding.rvMessages
            // The adapter must not change mid-layout, so the drain tries again about one frame (16
            // ms) later.
            if (rv.isComputingLayout) {
                rv.postDelayed({ drainIdleActions() }, 16L)
                return
            }
            val next = idleActions.first()
            // A failing action is logged and still removed, so it cannot block the ones after it.
            runCatching { next() }.onFailure { Log.e(TAG, "message list action failed", it) }
            // Removal comes after the run, so an action that queues another sees a non-empty queue
            // and only appends, without starting a nested drain.
            idleActions.removeFirst()
        }
    }

    internal fun safeRunOnUiThread(action: () -> Unit) {
        // Checked twice, before posting and when the post runs, since the screen can be destroyed
        // in between.
        if (isFinishing || isDestroyed) return
        runOnUiThread { if (!isDestroyed) action() }
    }

    internal fun scrollToBottom() {
        val n = adapter.itemCount
        if (n > 0) binding.rvMessages.scrollToPosition(n - 1)
    }

    internal fun addMessageToBottom(ui: ChatMessageAdapter.UiMessage) {
        adapter.addToBottom(ui)
        newestLoadedSendTimeMs = ui.sendTimeMs
        // The oldest time is set only when empty, so it first marks the first message shown.
        if (oldestLoadedSendTimeMs == null) oldestLoadedSendTimeMs = ui.sendTimeMs
        if (startClientMsgId.isBlank()) startClientMsgId = adapter.getFirstConversationMsgClientId().orEmpty()
    }

    internal fun playSendSuccessSound() {
        runCatching {
            // Each play creates a new player that releases itself when done.
            MediaPlayer.create(this, Uri.parse("android.resource://$packageName/raw/notif_message"))?.apply {
                setOnCompletionListener { it.release() }
                start()
            }
        }
    }

    internal fun toast(msg: String) {
        // Toasts from other threads go through safeRunOnUiThread, so they are dropped once the
        // screen is finishing.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            safeRunOnUiThread { toast(msg) }
            return
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /** Whichever of compression and its time limit ends first hands the path on, once. */
    internal fun compressVideoForSendFinish(settled: Ref.BooleanRef, onReady: (String) -> Unit, path: String) {
        // A locked test-and-set: the first of compression and the timeout to arrive wins, and any
        // later caller returns without sending again.
        synchronized(settled) {
            if (settled.element) return
            settled.element = true
        }
        // onReady runs on the IO dispatcher, not the caller's thread.
        lifecycleScope.launch(Dispatchers.IO) { onReady(path) }
    }

    internal fun getAnyProperty(target: Any?, name: String): Any? = BlueChatApplication.getAnyProperty(target, name)

    /**
     * Values whose string form is blank or the literal text null count as absent.
     */
    internal fun getStringProperty(target: Any?, name: String): String? =
        getAnyProperty(target, name)?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Numbers and numeric strings convert; anything else, including a missing property, gives 0.
     */
    internal fun getLongProperty(target: Any?, name: String): Long = when (val v = getAnyProperty(target, name)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }

    // ==================== history ====================

    private fun restorePersistedMessages() {
        lifecycleScope.launch(dbDispatcher) {
            val rows = runCatching {
                conversationAliases.flatMap { messageDao.listByConversation(ownerUserId, it, PAGE_SIZE) }
            }.getOrDefault(emptyList())
            // Each alias gives up to PAGE_SIZE rows; duplicate ids drop, the newest PAGE_SIZE
            // overall remain and are put back oldest first. Example: two aliases with 30 rows each
            // give 60, of which the 30 newest stay.
            val ui = rows.distinctBy { it.id }
                .sortedWith(NewestFirstComparator())
                .take(PAGE_SIZE)
                .reversed()
                .map { it.toUiMessage() }
            withContext(Dispatchers.Main) {
                // Rows already on screen merge in, restored rows winning on duplicate ids, and
                // everything is sorted by send time, then seq, then id.
                val merged = (ui + adapter.getItemsSnapshot()).distinctBy { it.id }
                    .sortedWith(compareBy<ChatMessageAdapter.UiMessage> { it.sendTimeMs }.thenBy { it.seq }.thenBy { it.id })
                synchronized(shownMessageIds) { merged.forEach { shownMessageIds.add(it.id) } }
                adapter.setItems(merged)
                oldestLoadedSendTimeMs = merged.firstOrNull()?.sendTimeMs
                newestLoadedSendTimeMs = merged.lastOrNull()?.sendTimeMs
                startClientMsgId = adapter.getFirstConversationMsgClientId().orEmpty()
                scrollToBottom()
                // The IM sync starts only once the restore is on screen, so its pages merge into
                // the restored list.
                syncLatestFromOpenIM(showRefreshing = false, shouldAutoScroll = true, isFirstLoad = true)
            }
        }
    }

    internal fun syncLatestFromOpenIM(showRefreshing: Boolean, shouldAutoScroll: Boolean, isFirstLoad: Boolean) {
        val ids = conversationAliases
        // With no alias there is nothing to fetch, so only the refresh spinner is stopped.
        if (ids.isEmpty()) {
            if (showRefreshing) binding.swipeRefresh.isRefreshing = false
            return
        }
        // The counter starts at the alias count and goes to each request's callback; a request
        // that throws here counts down at once through onDone.
        val pending = AtomicInteger(ids.size)
        ids.forEach { cid ->
            runCatching {
                OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(
                    SyncLatestCallback(cid, this, pending, showRefreshing, shouldAutoScroll, isFirstLoad), cid, null, SYNC_COUNT
                )
            }.onFailure {
                Log.e(TAG, "syncLatestFromOpenIM failed cid=$cid", it)
                onDone(pending, this, showRefreshing)
            }
        }
    }

    /** Called once every sync of a round has ended. */
    internal fun onSyncLatestDone(showRefreshing: Boolean) {
        if (showRefreshing) binding.swipeRefresh.isRefreshing = false
        // Avatars are looked up for the whole list once per round rather than per page.
        scheduleResolveSenderFaces(adapter.getItemsSnapshot())
        // Messages are marked read only while the screen is in front, so a sync in the background
        // leaves them unread.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) markConversationRead()
    }

    /** Older rows from Room first; when Room has none left, the IM's page before the oldest shown. */
    private fun loadOlderMessages() {
        val before = oldestLoadedSendTimeMs
        // Nothing is shown yet, so a pull fetches the newest page rather than older ones.
        if (before == null) {
            syncLatestFromOpenIM(showRefreshing = true, shouldAutoScroll = true, isFirstLoad = false)
            return
        }
        lifecycleScope.launch(dbDispatcher) {
            val rows = runCatching {
                // listBefore returns rows older than the oldest shown send time, with the same
                // per-alias merge and PAGE_SIZE cap as the restore.
                conversationAliases.flatMap { messageDao.listBefore(ownerUserId, it, before, PAGE_SIZE) }
            }.getOrDefault(emptyList())
            val ui = rows.distinctBy { it.id }
                .sortedWith(NewestFirstComparator())
                .take(PAGE_SIZE)
                .reversed()
                .map { it.toUiMessage() }
            withContext(Dispatchers.Main) {
                // Room's page is used whenever it has any rows; only an empty page falls through
                // to the IM.
                if (ui.isNotEmpty()) {
                    prependOlder(ui)
                    binding.swipeRefresh.isRefreshing = false
                } else {
                    loadOlderFromOpenIM()
                }
            }
        }
    }

    private fun loadOlderFromOpenIM() {
        // Without a known oldest message the request gets null as its start point.
        val startMsg = startClientMsgId.takeIf { it.isNotBlank() }?.let { id -> Message().apply { clientMsgID = id } }
        runCatching {
            OpenIMClient.getInstance().messageManager.getAdvancedHistoryMessageList(object : OnBase<AdvancedMessage> {
                override fun onSuccess(data: AdvancedMessage?) {
                    // The page is sorted oldest first by sendTime; prependOlder then drops ids
                    // already shown, and only the new rows are stored.
                    val list = extractMessageList(data).filterNotNull()
                        .sortedBy { getLongProperty(it, "sendTime") }
                        .mapNotNull { toUiMessage(it, ChatMessageAdapter.SendStatus.Sent) }
                    val fresh = prependOlder(list)
                    persistUpsertAll(fresh)
                    binding.swipeRefresh.isRefreshing = false
                }

                override fun onError(code: Int, error: String?) {
                    Log.e(TAG, "loadOlderFromOpenIM code=$code err=$error")
                    binding.swipeRefresh.isRefreshing = false
                }
            }, conversationId, startMsg, PAGE_SIZE)
        }.onFailure { binding.swipeRefresh.isRefreshing = false }
    }

    private fun prependOlder(list: List<ChatMessageAdapter.UiMessage>): List<ChatMessageAdapter.UiMessage> {
        // shownMessageIds.add returns false for known ids, so one locked filter both drops repeats
        // and records the new ids.
        val fresh = synchronized(shownMessageIds) { list.filter { shownMessageIds.add(it.id) } }
        adapter.addToTop(fresh)
        // The oldest time and the start id are read back from the adapter after the insert.
        oldestLoadedSendTimeMs = adapter.getItemsSnapshot().firstOrNull()?.sendTimeMs
        startClientMsgId = adapter.getFirstConversationMsgClientId().orEmpty()
        scheduleResolveSenderFaces(fresh)
        return fresh
    }

    // ==================== read state and sender faces ====================

    private fun markConversationRead() {
        // The list is marked read at once, and the Room rows of every alias on the write thread.
        if (conversationId.isBlank()) return
        adapter.markAllRead()
        val ids = conversationAliases
        lifecycleScope.launch(dbDispatcher) {
            ids.forEach { runCatching { messageDao.markConversationRead(ownerUserId, it) } }
        }
        val client = OpenIMClient.getInstance()
        val conv = client.conversationManager
        // The SDK method is looked up at run time by name and a count of two parameters; when
        // absent, the available method names are logged and only local state is marked read.
        val method = conv.javaClass.methods.firstOrNull { it.name == "markConversationMessageAsRead" && it.parameterCount == 2 }
        if (method == null) {
            Log.w(
                TAG,
                "markAsRead unavailable conv=[${conv.javaClass.methods.joinToString(transform = ConversationMethodName)}] " +
                    "msg=[${client.messageManager.javaClass.methods.joinToString(transform = MessageMethodName)}]"
            )
            return
        }
        // The callback goes first and the id second, and only the main conversationId is marked on
        // the IM side.
        runCatching { method.invoke(conv, MarkConversationReadCallback(conversationId, this), conversationId) }
            .onFailure { Log.e(TAG, "markAsRead invoke failed", it) }
    }

    private fun scheduleResolveSenderFaces(messages: List<ChatMessageAdapter.UiMessage>) {
        // Only incoming messages without a face URL qualify, and each sender id passes once,
        // because requestedFaceIds.add fails for repeats.
        val ids = messages.asSequence()
            .filter { !it.isOutgoing && it.senderFaceUrl.isNullOrBlank() }
            .mapNotNull { it.senderId }
            .map(SenderIdTrim)
            .filter(SenderIdNotBlank)
            .filter { requestedFaceIds.add(it) }
            .toList()
        if (ids.isEmpty()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // The SDK is called on the main thread while this IO coroutine waits on the latch for
            // at most 10 seconds; a throw counts the latch down, so the wait ends at once.
            val latch = CountDownLatch(1)
            val out = HashMap<String, String>()
            withContext(Dispatchers.Main) {
                @Suppress("UNCHECKED_CAST")
                runCatching {
                    OpenIMClient.getInstance().userInfoManager
                        .getUsersInfo(FetchUserFacesCallback(latch, this@ChatActivity, out) as OnBase<List<UserInfo>>, ids)
                }.onFailure { latch.countDown() }
            }
            latch.await(10, TimeUnit.SECONDS)
            // A copy is taken under the lock, since a late reply may still be writing to out after
            // the wait timed out.
            val faces = synchronized(out) { HashMap(out) }
            withContext(Dispatchers.Main) {
                // Each found face is set on that sender's rows, and the rows it changed are
                // stored.
                faces.forEach { (uid, url) ->
                    adapter.setSenderFaceUrl(uid, url, false) { updated -> persistUpsertAll(updated) }
                }
            }
        }
    }

    // ==================== receiving ====================

    /** Added to AdvancedMsgDispatcher while the chat exists; it calls these by name. */
    inner class LiveMessageListener : OnAdvanceMsgListener {
        override fun onRecvNewMessage(msg: Message?) {
            // Messages for other chats are dropped by belongsHere.
            if (msg == null || !belongsHere(msg)) return
            val id = msg.clientMsgID ?: return
            // Echoes of this screen's own sends are skipped; the send callback re-keys and stores
            // those.
            if (sentSdkIds.containsKey(id)) return
            // The locked add is the duplicate check, so a message delivered twice shows once.
            synchronized(shownMessageIds) { if (!shownMessageIds.add(id)) return }
            val resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // A message received while the screen is in front counts as read at once.
            val ui = toUiMessage(msg, ChatMessageAdapter.SendStatus.Sent)?.let { if (resumed) it.copy(isRead = true) else it } ?: return
            runWhenMessageListIdle(AddMessageAction(this@ChatActivity, ui))
            persistUpsertAll(listOf(ui))
            scheduleResolveSenderFaces(listOf(ui))
            // Marking read again reports the new message as read, both locally and to the IM.
            if (resumed) markConversationRead()
        }

        override fun onRecvMessageRevokedV2(info: RevokedInfo) {
            val id = info.clientMsgID ?: return
            // Revokes for messages not in the list are ignored.
            if (adapter.findById(id) == null) return
            revokedMessageIds.add(id)
            runWhenMessageListIdle(RevokeNoticeAction(this@ChatActivity, id))
        }

        override fun onRecvC2CReadReceipt(list: List<C2CReadReceiptInfo>) {
            if (groupId.isNotBlank()) return
            // Only receipts from the peer count; e.g. receipts from the peer and from another user
            // mark only the peer's ids.
            val ids = list.filter { it.userID == peerUserId }.flatMap { it.msgIDList.orEmpty() }
            if (ids.isNotEmpty()) runWhenMessageListIdle { ids.forEach { adapter.updateRead(it, true) } }
        }
    }

    private fun belongsHere(msg: Message): Boolean {
        val cid = msg.conversationID.orEmpty()
        // With a conversation id on the message, alias membership decides; without one, a group
        // chat matches on group id, and a single chat needs a non-group message from the peer.
        if (cid.isNotBlank()) return cid in conversationAliases
        return if (groupId.isNotBlank()) msg.groupID == groupId else msg.groupID.isNullOrBlank() && msg.sendID == peerUserId
    }

    // ==================== sending ====================

    private fun newTempId() = "temp_" + UUID.randomUUID().toString().replace("-", "")

    /**
     * Fields shared by every outgoing message; callers add the content with copy.
     */
    private fun localOutgoing(tempId: String, type: ChatMessageAdapter.MsgType) = ChatMessageAdapter.UiMessage(
        id = tempId,
        conversationId = conversationId,
        senderId = ownerUserId,
        senderFaceUrl = AvatarCache.get(ownerUserId),
        type = type,
        sendTimeMs = System.currentTimeMillis(),
        isOutgoing = true,
        isRead = false,
        sendStatus = ChatMessageAdapter.SendStatus.Sending,
    )

    /** Shows the message at the bottom as Sending and stores it under its temporary id. */
    private fun showOutgoing(ui: ChatMessageAdapter.UiMessage) {
        sentTempIds[ui.id] = true
        synchronized(shownMessageIds) { shownMessageIds.add(ui.id) }
        // The add waits for any layout pass, while the row is queued at once on the write thread.
        runWhenMessageListIdle(AddMessageAction(this, ui))
        persistUpsertAll(listOf(ui))
    }

    private fun sendText() {
        val input = binding.etInput.text?.toString().orEmpty()
        if (input.isBlank()) {
            toast("不能发送空白消息")
            return
        }
        val quoted = replyTo
        // A reply carries the quoted id and a preview inside the text: [REPLY:<id>]回复「<preview>」：
        // and a newline, then the input; previewOf strips that prefix again.
        val text = if (quoted != null) "[REPLY:${quoted.id}]回复「${previewOf(quoted)}」：\n$input" else input
        // The field and the reply bar clear before sending, so a failure leaves the message in the
        // list as Failed, not in the field.
        binding.etInput.setText("")
        clearReply()
        val tempId = newTempId()
        showOutgoing(localOutgoing(tempId, ChatMessageAdapter.MsgType.Text).copy(text = text))
        // A null result or a throw from create marks the shown message Failed, and nothing is
        // sent.
        val msg = runCatching { OpenIMClient.getInstance().messageManager.createTextMessage(text) }.getOrNull()
        if (msg == null) {
            updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
            toast("发送失败，请检查网络")
            return
        }
        sendOpenIMMessage(tempId, msg, peerUserId, groupId)
    }

    private fun sendImageFile(file: File) {
        val tempId = newTempId()
        showOutgoing(localOutgoing(tempId, ChatMessageAdapter.MsgType.Image).copy(imageLocalPath = file.absolutePath))
        val msg = runCatching { OpenIMClient.getInstance().messageManager.createImageMessageFromFullPath(file.absolutePath) }.getOrNull()
        if (msg == null) {
            ImageMessageFailedAction(this, tempId).invoke()
            return
        }
        sendOpenIMMessage(tempId, msg, peerUserId, groupId)
    }

    private fun sendAudioFile(path: String, durationSec: Int) {
        val tempId = newTempId()
        showOutgoing(
            localOutgoing(tempId, ChatMessageAdapter.MsgType.Audio).copy(audioLocalPath = path, audioDurationSec = durationSec)
        )
        val msg = runCatching {
            OpenIMClient.getInstance().messageManager.createSoundMessageFromFullPath(path, durationSec.toLong())
        }.getOrNull()
        if (msg == null) {
            updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
            toast("发送失败，请检查网络")
            return
        }
        sendOpenIMMessage(tempId, msg, peerUserId, groupId)
    }

    /** Reads length and a first frame, then sends the (compressed) video. */
    private fun sendVideoFile(file: File) {
        val tempId = newTempId()
        showOutgoing(localOutgoing(tempId, ChatMessageAdapter.MsgType.Video).copy(videoLocalPath = file.absolutePath))
        val durationSec = Ref.LongRef()
        val snapshotPath = Ref.ObjectRef<String?>()
        lifecycleScope.launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            runCatching {
                retriever.setDataSource(file.absolutePath)
                // Duration metadata is in milliseconds and is cut to whole seconds, e.g. 4,999
                // gives 4; missing metadata gives 0.
                durationSec.element = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000
                retriever.getFrameAtTime(0)?.let { frame ->
                    val snap = File(cacheDir, "snapshot_${System.currentTimeMillis()}.jpg")
                    // The first frame is saved as a JPEG at quality 80 in the cache and used as
                    // the snapshot.
                    snap.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    snapshotPath.element = snap.absolutePath
                }
            }.onFailure { Log.w(TAG, "video metadata unavailable: ${it.message}") }
            // The retriever is released whether or not reading worked.
            runCatching { retriever.release() }
            withContext(Dispatchers.Main) {
                // The shown message gains its duration and snapshot if it is still in the list.
                adapter.findById(tempId)?.let {
                    adapter.replaceById(tempId, it.copy(videoDurationSec = durationSec.element.toInt(), videoSnapshotPath = snapshotPath.element))
                }
                val settled = Ref.BooleanRef()
                val onReady = SendVideoMessage(file, durationSec, snapshotPath, this@ChatActivity, tempId, peerUserId, groupId)
                // The compress listener shares the settled flag and onReady; the timer passes the
                // original path through compressVideoForSendFinish, which sends only if nothing
                // settled first.
                VideoCompressor.start(this@ChatActivity, listOf(Uri.fromFile(file)), VideoCompressListener(file, file.absolutePath, settled, this@ChatActivity, onReady))
                binding.root.postDelayed({ compressVideoForSendFinish(settled, onReady, file.absolutePath) }, VIDEO_COMPRESS_TIMEOUT_MS)
            }
        }
    }

    /**
     * Sends through the IM; on success the row is re-keyed from [tempId] to the IM's id, stored
     * and backed up to the app's backend.
     */
    internal fun sendOpenIMMessage(tempId: String, msg: Message, recvId: String, groupId: String) {
        val sdkId = msg.clientMsgID
        // The SDK id is recorded before sending, so the live echo of this message is skipped even
        // if it arrives before onSuccess.
        if (sdkId != null) synchronized(sentSdkIds) { sentSdkIds[sdkId] = true }
        val callback = object : OnBase<Message> {
            override fun onSuccess(data: Message?) {
                // The id in the reply wins; the id the message had before sending is the fallback.
                val realId = getStringProperty(data, "clientMsgID") ?: sdkId?.takeIf { it.isNotBlank() }
                safeRunOnUiThread(MessageSentAction(realId, tempId, this@ChatActivity))
                // The local copy is looked up under the temp id, or under the real id if it was
                // already re-keyed.
                val local = adapter.findById(tempId) ?: realId?.let { adapter.findById(it) }
                val sent = data?.let { toUiMessage(it, ChatMessageAdapter.SendStatus.Sent) }
                // With neither a local nor a reply copy, nothing is stored.
                val merged = when {
                    local != null && sent != null -> mergePreferIncoming(local, sent)
                    else -> sent ?: local ?: return
                }.copy(id = realId ?: tempId, sendStatus = ChatMessageAdapter.SendStatus.Sent, isOutgoing = true)
                val entity = ChatMessageEntity.fromUi(ownerUserId, conversationId, merged)
                // The temp row is deleted and the real one upserted on the single write thread, in
                // that order.
                if (realId != null && realId != tempId) {
                    lifecycleScope.launch(dbDispatcher, block = DeleteTempMessageRow(this@ChatActivity, tempId))
                }
                lifecycleScope.launch(dbDispatcher, block = UpsertSentMessageRow(this@ChatActivity, entity))
                ChatBackendService.saveMessage(entity)
            }

            override fun onError(code: Int, error: String?) {
                Log.e(TAG, "sendMessage failed tempId=$tempId code=$code err=$error")
                // 1501 takes the token-invalid path, which fails the message and asks for session
                // recovery; any other code only fails the message.
                if (code == 1501) {
                    safeRunOnUiThread(TokenExpiredSendFailedAction(this@ChatActivity, tempId))
                    BlueChatApplication.getInstance()?.requestSessionRecovery("send message: token invalid")
                } else {
                    safeRunOnUiThread {
                        updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
                        toast("发送失败，请检查网络")
                    }
                }
            }
        }
        // A throw from sendMessage goes into onError with code 10000, so it fails the message like
        // any other error.
        runCatching {
            OpenIMClient.getInstance().messageManager.sendMessage(
                callback, msg, recvId.ifBlank { null }, groupId.ifBlank { null }, OfflinePushInfo()
            )
        }.onFailure { callback.onError(10000, it.message) }
    }

    // ==================== reply / quote ====================

    private fun previewOf(m: ChatMessageAdapter.UiMessage): String = when (m.type) {
        // Media types get a fixed label; text loses a leading reply prefix, its newlines become
        // spaces, and at most 30 characters remain.
        ChatMessageAdapter.MsgType.Image -> "[图片]"
        ChatMessageAdapter.MsgType.Audio -> "[语音]"
        ChatMessageAdapter.MsgType.Video -> "[视频]"
        else -> m.text.replace(Regex("""^\[REPLY:[^\]]+\]回复「.+?」：\n"""), "").replace('\n', ' ').take(30)
    }

    private fun startReply(m: ChatMessageAdapter.UiMessage) {
        replyTo = m
        binding.tvReplyPreview.text = "回复「${previewOf(m)}」"
        binding.replyBar.visibility = View.VISIBLE
        if (binding.etInput.visibility != View.VISIBLE) toggleVoiceMode()
        binding.etInput.requestFocus()
    }

    private fun clearReply() {
        replyTo = null
        binding.replyBar.visibility = View.GONE
        binding.tvReplyPreview.text = ""
    }

    private fun scrollToMessage(id: String) {
        val index = adapter.getItemsSnapshot().indexOfFirst { it.id == id }
        // Only messages in the loaded list can be reached; anything older gets a notice instead.
        if (index >= 0) binding.rvMessages.scrollToPosition(index) else toast("原消息已不在当前记录中")
    }

    // ==================== message menu and revoke ====================

    private fun showMessageMenu(anchor: View, m: ChatMessageAdapter.UiMessage) {
        if (m.type == ChatMessageAdapter.MsgType.System) return
        val actions = mutableListOf<Pair<String, () -> Unit>>("回复" to { startReply(m) })
        // Revoke is offered only for own messages that were sent; pending or failed ones can only
        // be replied to.
        if (m.isOutgoing && m.sendStatus == ChatMessageAdapter.SendStatus.Sent) {
            actions.add("撤回" to { revokeMessage(m) })
        }
        AlertDialog.Builder(anchor.context)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun revokeMessage(m: ChatMessageAdapter.UiMessage) {
        OpenIMClient.getInstance().messageManager.revokeMessage(object : OnBase<String> {
            override fun onSuccess(data: String?) {
                // Both the IM's revoke event and this success mark the id; replaceWithRevokeNotice
                // skips a row that is already a notice.
                revokedMessageIds.add(m.id)
                runWhenMessageListIdle(RevokeNoticeAction(this@ChatActivity, m.id))
            }

            override fun onError(code: Int, error: String?) {
                toast("撤回失败：${error.orEmpty()}")
            }
        }, conversationId, m.id)
    }

    // ==================== chat menu: clear history, blacklist ====================

    private fun showChatMenu() {
        val actions = mutableListOf<Pair<String, () -> Unit>>("清空聊天记录" to { confirmClearHistory() })
        // Blacklisting is offered only in one-to-one chats.
        if (groupId.isBlank() && peerUserId.isNotBlank()) actions.add("加入黑名单" to { confirmBlacklist() })
        AlertDialog.Builder(this)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun confirmClearHistory() {
        AlertDialog.Builder(this)
            .setMessage("确定清空本聊天的全部记录吗？")
            .setPositiveButton("清空") { _, _ -> clearHistory() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearHistory() {
        val ids = conversationAliases
        lifecycleScope.launch(dbDispatcher) {
            // Local rows are deleted first, then the list is emptied and the paging state reset on
            // the main thread.
            clearConversationHistory(ids)
            withContext(Dispatchers.Main) {
                synchronized(shownMessageIds) { shownMessageIds.clear() }
                adapter.setItems(emptyList())
                oldestLoadedSendTimeMs = null
                newestLoadedSendTimeMs = null
                startClientMsgId = ""
                toast("聊天记录已清空")
            }
        }
        // The IM's own copy goes too, through the manager's clear method (preferred) or delete method.
        val conv = OpenIMClient.getInstance().conversationManager
        // The SDK method is chosen by name: it must mention clear or delete, conversation and msg,
        // take two parameters and have an OnBase callback first; ClearMethodComparator orders the
        // candidates. With none found, only the local history is cleared.
        val method = conv.javaClass.methods
            .filter { m ->
                val n = m.name.lowercase()
                (n.contains("clear") || n.contains("delete")) && n.contains("conversation") && n.contains("msg") &&
                    m.parameterCount == 2 && OnBase::class.java.isAssignableFrom(m.parameterTypes[0])
            }
            .sortedWith(ClearMethodComparator())
            .firstOrNull() ?: return
        // The remote copy is cleared for every alias, not only the main id.
        ids.forEach { cid ->
            runCatching { method.invoke(conv, ClearRemoteConversationCallback(cid, this), cid) }
                .onFailure { Log.e(TAG, "clear remote failed cid=$cid", it) }
        }
    }

    private fun confirmBlacklist() {
        AlertDialog.Builder(this)
            .setMessage("加入黑名单后，你将不再收到对方的消息")
            .setPositiveButton("加入") { _, _ -> addPeerToBlacklist() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun addPeerToBlacklist() {
        val uid = peerUserId
        // The shown title, or the id when the title is blank, names the peer in the result
        // message.
        val name = binding.tvTitle.text?.toString().orEmpty().ifBlank { uid }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val completed = Ref.BooleanRef()
                val success = Ref.BooleanRef()
                withContext(Dispatchers.Main) {
                    @Suppress("UNCHECKED_CAST")
                    OpenIMClient.getInstance().friendshipManager
                        .addBlacklist(BlacklistAddCallback(completed, uid, success) as OnBase<String>, uid)
                }
                // The callback sets completed; this coroutine polls it every 50 ms for up to 15
                // seconds and then reports whatever success holds.
                val end = SystemClock.elapsedRealtime() + 15_000
                while (!completed.element && SystemClock.elapsedRealtime() < end) delay(50)
                withContext(Dispatchers.Main) { addToBlacklistResult(success.element, name, uid) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { addToBlacklistFailure(e) }
            }
        }
    }

    // ==================== group @ ====================

    private fun showAtMemberPicker() {
        if (groupId.isBlank()) return
        lifecycleScope.launch(Dispatchers.IO) {
            val latch = CountDownLatch(1)
            val out = ArrayList<Any>()
            withContext(Dispatchers.Main) {
                @Suppress("UNCHECKED_CAST")
                runCatching {
                    // The request waits on the latch for up to 10 seconds, and a throw counts the
                    // latch down at once.
                    OpenIMClient.getInstance().groupManager.getGroupMemberList(
                        FetchGroupMembersCallback(latch, this@ChatActivity, out) as OnBase<List<GroupMemberInfo>>, groupId, 0, 0, 500
                    )
                }.onFailure { latch.countDown() }
            }
            latch.await(10, TimeUnit.SECONDS)
            // Members without a userID are dropped, the nickname falls back to the id, and the
            // current user is left out.
            val members = out.mapNotNull { m ->
                val id = getStringProperty(m, "userID") ?: return@mapNotNull null
                AtIdTrim(id) to (getStringProperty(m, "nickname") ?: id)
            }.filter { AtIdNotBlank(it.first) && it.first != ownerUserId }
            withContext(Dispatchers.Main) {
                if (members.isEmpty()) {
                    toast("暂无可提醒的成员")
                    return@withContext
                }
                AlertDialog.Builder(this@ChatActivity)
                    .setTitle("选择提醒的人")
                    .setItems(members.map { it.second }.toTypedArray()) { _, which ->
                        val et = binding.etInput
                        val at = "@${members[which].second} "
                        // The mention goes in at the cursor; a negative selection inserts at the
                        // start.
                        val pos = et.selectionStart.coerceAtLeast(0)
                        et.text.insert(pos, at)
                        binding.morePanel.visibility = View.GONE
                    }
                    .show()
            }
        }
    }

    // ==================== media: pick, camera, voice ====================

    private fun hasPermission(permission: String): Boolean {
        // Without permission the prompt is shown and false is returned, so the action has to be
        // tried again after granting.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(this, arrayOf(permission), REQ_PERMISSION)
        return false
    }

    private fun onMediaPicked(uri: Uri) {
        binding.morePanel.visibility = View.GONE
        lifecycleScope.launch(Dispatchers.IO) {
            val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).orEmpty().lowercase()
            val mime = contentResolver.getType(uri) ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            // The MIME type decides when the resolver or the extension yields one; only when
            // neither does is the extension set checked.
            val isVideo = mime?.startsWith("video/") ?: (ext in VIDEO_EXTENSIONS)
            // A name with no extension gets .mp4 or .jpg by the type found.
            val suffix = ext.ifBlank { if (isVideo) "mp4" else "jpg" }
            val file = File(cacheDir, "pick_${System.currentTimeMillis()}.$suffix")
            val copied = runCatching {
                // A null stream throws inside runCatching and counts as not copied, as does an
                // empty file.
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                file.length() > 0
            }.getOrDefault(false)
            withContext(Dispatchers.Main) {
                when {
                    !copied -> toast("无法读取所选文件")
                    isVideo -> sendVideoFile(file)
                    else -> sendImageFile(file)
                }
            }
        }
    }

    private fun takePicture() {
        if (!hasPermission(Manifest.permission.CAMERA)) return
        val file = File(cacheDir, "camera_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        // The file is shared through this app's FileProvider authority, so the camera app can
        // write to it.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        runCatching { takePictureLauncher.launch(uri) }.onFailure { toast("无法打开相机") }
        binding.morePanel.visibility = View.GONE
    }

    private fun startVoiceRecord() {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return
        val helper = audioRecordHelper ?: AudioRecordHelper(this).also { audioRecordHelper = it }
        if (helper.start()) {
            recordStartMs = SystemClock.elapsedRealtime()
            binding.tvHoldToTalk.text = "松开 发送"
        } else {
            toast("录音失败")
        }
    }

    private fun finishVoiceRecord(cancel: Boolean) {
        val helper = audioRecordHelper ?: return
        // Returns when no recording is running, so onPause and cancel calls do nothing when idle.
        if (recordStartMs == 0L) return
        val durationMs = SystemClock.elapsedRealtime() - recordStartMs
        recordStartMs = 0L
        binding.tvHoldToTalk.text = "按住 说话"
        val path = helper.stop()
        if (cancel) {
            path?.let { File(it).delete() }
            return
        }
        if (path == null) {
            toast("录音失败")
            return
        }
        // Rounds to the nearest second with a floor of 1: 1,400 ms gives 1, 1,600 ms gives 2, and
        // 200 ms gives 1.
        sendAudioFile(path, ((durationMs + 500) / 1000).toInt().coerceAtLeast(1))
    }

    private fun onAudioClick(m: ChatMessageAdapter.UiMessage) {
        // Tapping the playing message stops it; any other tap stops the current one before
        // starting.
        if (playingAudioId == m.id) {
            stopAudio()
            return
        }
        stopAudio()
        // A local file that still exists is preferred; otherwise the remote URL is streamed.
        val source = m.audioLocalPath?.takeIf { File(it).exists() } ?: m.audioUrl?.takeIf { it.isNotBlank() }
        if (source == null) {
            toast("语音文件不存在")
            return
        }
        val player = MediaPlayer()
        mediaPlayer = player
        runCatching {
            player.setDataSource(source)
            // The playing state is set only after preparation finished and playback began.
            player.setOnPreparedListener {
                it.start()
                playingAudioId = m.id
                adapter.setPlayingAudio(m.id)
            }
            player.setOnCompletionListener { stopAudio() }
            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not called as well.
            player.setOnErrorListener { _, _, _ ->
                stopAudio()
                toast("播放失败")
                true
            }
            player.prepareAsync()
        }.onFailure {
            stopAudio()
            toast("播放失败")
        }
    }

    private fun stopAudio() {
        // stop is guarded because it can throw in some player states, and release runs after it in
        // every case.
        mediaPlayer?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
            p.release()
        }
        mediaPlayer = null
        if (playingAudioId != null) {
            playingAudioId = null
            adapter.stopPlaying()
        }
    }

    // ==================== other screens ====================

    private fun openImage(m: ChatMessageAdapter.UiMessage) {
        val intent = Intent(this, ImagePreviewActivity::class.java)
        // A local path that still exists and the remote URL may both be passed; the preview screen
        // picks between them.
        m.imageLocalPath?.takeIf { File(it).exists() }?.let { intent.putExtra(ImagePreviewActivity.EXTRA_IMAGE_LOCAL_PATH, it) }
        m.imageUrl?.let { intent.putExtra(ImagePreviewActivity.EXTRA_IMAGE_URL, it) }
        startActivity(intent)
    }

    private fun openVideo(m: ChatMessageAdapter.UiMessage) {
        val source = m.videoLocalPath?.takeIf { File(it).exists() } ?: m.videoUrl
        if (source.isNullOrBlank()) {
            toast("视频不可用")
            return
        }
        startActivity(Intent(this, VideoPlayerActivity::class.java).putExtra(VideoPlayerActivity.EXTRA_VIDEO_URL, source))
    }

    private fun openContactProfile(m: ChatMessageAdapter.UiMessage) {
        val uid = m.senderId?.takeIf { it.isNotBlank() } ?: return
        val intent = Intent(this, ContactProfileActivity::class.java).putExtra(ContactProfileActivity.EXTRA_USER_ID, uid)
        // A profile opened from a group chat also gets the group id.
        if (groupId.isNotBlank()) intent.putExtra("from_group_id", groupId)
        startActivity(intent)
    }

    private fun startCall(mediaType: String) {
        if (peerUserId.isBlank()) return
        binding.morePanel.visibility = View.GONE
        // The avatar falls back to AvatarCache when the chat had no face URL.
        startActivity(
            Intent(this, CallActivity::class.java)
                .putExtra("peerUserID", peerUserId)
                .putExtra("mediaType", mediaType)
                .putExtra("isIncoming", false)
                .putExtra("peerFaceURL", peerFaceUrl.ifBlank { AvatarCache.get(peerUserId).orEmpty() })
        )
    }
}

/** Ends one sync of a round; the last one to end finishes the round. */
internal fun onDone(pending: AtomicInteger, activity: ChatActivity, showRefreshing: Boolean) {
    // Only the call that brings the count to 0 goes on; e.g. with three aliases, the third call to
    // end finishes the round.
    if (pending.decrementAndGet() > 0) return
    activity.safeRunOnUiThread { activity.onSyncLatestDone(showRefreshing) }
}
