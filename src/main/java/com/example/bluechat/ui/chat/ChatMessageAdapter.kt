/*
 * Keeps an in-memory list of chat messages and renders each one as a RecyclerView row chosen by
 * message type and direction. Callers change the list through the mutation methods. Each edits the
 * list and then sends the matching RecyclerView notification so the affected rows rebind, and
 * several of them go through runSafely, which moves the work to the main thread and waits out a
 * layout pass. Binding dispatches to one holder class per view type. The holders share companion
 * helpers that load avatars, images and video covers with Glide, format times and durations, and
 * size voice bubbles. Click callbacks are nullable properties read at bind time, and
 * playingAudioId selects which voice row shows the playing animation.
 */
package com.example.bluechat.ui.chat

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.example.bluechat.R
import com.example.bluechat.databinding.ItemMsgAudioLeftBinding
import com.example.bluechat.databinding.ItemMsgAudioRightBinding
import com.example.bluechat.databinding.ItemMsgImageLeftBinding
import com.example.bluechat.databinding.ItemMsgImageRightBinding
import com.example.bluechat.databinding.ItemMsgSystemBinding
import com.example.bluechat.databinding.ItemMsgTextLeftBinding
import com.example.bluechat.databinding.ItemMsgTextRightBinding
import com.example.bluechat.databinding.ItemMsgVideoLeftBinding
import com.example.bluechat.databinding.ItemMsgVideoRightBinding
import com.example.bluechat.util.AvatarCache
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 聊天消息 Adapter，支持在顶部/底部追加消息
 */
class ChatMessageAdapter(
    /** 当前用户 ID */
    private val selfUserId: String,
    /** 是否在发送方显示已读/未读 */
    private val showReadIndicators: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 消息类型 */
    enum class MsgType { Text, Image, Audio, Video, Call, System }

    /** 发送状态（仅对自己发的消息生效） */
    enum class SendStatus { Sending, Sent, Failed }

    /**
     * Immutable row model: every mutation method stores a copy instead of editing in place, so a
     * changed field reaches the screen only after the matching notify call. Rows are found by id
     * with a linear scan, so ids are expected to be unique; with duplicates, the lookup methods
     * act on the first match only. The type together with isOutgoing picks the view type, and
     * sendTimeMs, seq and id form the sort key used by insertSorted.
     */
    data class UiMessage(
        val id: String,
        val conversationId: String?,
        /** 发送者 ID */
        val senderId: String?,
        /** 头像 URL */
        val senderFaceUrl: String?,
        val type: MsgType,
        val text: String = "",
        /** 图片本地路径 */
        val imageLocalPath: String? = null,
        /** 图片 URL */
        val imageUrl: String? = null,
        /** 音频本地路径 */
        val audioLocalPath: String? = null,
        /** 音频 URL */
        val audioUrl: String? = null,
        /** 音频时长（秒） */
        val audioDurationSec: Int = 0,
        /** 视频本地路径 */
        val videoLocalPath: String? = null,
        /** 视频 URL */
        val videoUrl: String? = null,
        /** 视频封面本地路径 */
        val videoSnapshotPath: String? = null,
        /** 视频封面 URL */
        val videoSnapshotUrl: String? = null,
        /** 视频时长（秒） */
        val videoDurationSec: Int = 0,
        /** 发送时间（毫秒时间戳） */
        val sendTimeMs: Long,
        val isOutgoing: Boolean,
        val isRead: Boolean,
        val sendStatus: SendStatus,
        /** 消息序号（用于同 sendTimeMs 时的稳定排序） */
        val seq: Long = 0L
    )

    /** 点击图片（传递消息） */
    var onImageClick: ((UiMessage) -> Unit)? = null

    /** 点击音频（传递消息） */
    var onAudioClick: ((UiMessage) -> Unit)? = null

    /** 点击视频（传递消息） */
    var onVideoClick: ((UiMessage) -> Unit)? = null

    /** 长按消息 */
    var onMessageLongClick: ((View, UiMessage) -> Unit)? = null

    /** 点击头像（仅对方消息） */
    var onAvatarClick: ((UiMessage) -> Unit)? = null

    /** 点击引用区域（传递被引用消息 ID） */
    var onQuoteMessageClick: ((String) -> Unit)? = null

    /** 点击通话记录 */
    var onCallRecordClick: ((UiMessage) -> Unit)? = null

    // 消息列表
    private val items: MutableList<UiMessage> = mutableListOf()

    // 当前正在播放的音频消息 ID
    private var playingAudioId: String? = null

    // 主线程 Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set while the adapter is attached so runSafely can ask whether that RecyclerView is
     * mid-layout. When it is null, runSafely runs its block without waiting.
     */
    private var attachedRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    /**
     * Clears the reference only if it is the same RecyclerView, so detaching from an older list
     * does not drop a newer attachment.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
    }

    /** 在主线程执行；RecyclerView 正在计算布局时延后 16ms 重试 */
    private fun runSafely(block: () -> Unit) {
        // An object rather than a lambda so that it can re-post itself as this. Notifying a
        // RecyclerView while it computes layout throws an IllegalStateException, so the block is
        // retried every 16 ms, about one frame, until the layout pass ends.
        val r = object : Runnable {
            override fun run() {
                val rv = attachedRecyclerView
                if (rv != null && rv.isComputingLayout) {
                    // postDelayed on the RecyclerView runs on the main thread, and the same
                    // runnable is re-posted, so the block still runs once.
                    rv.postDelayed(this, 16L)
                    return
                }
                block()
            }
        }
        // On the main thread the check and the block run at once, so the change is visible before
        // runSafely returns unless a layout pass forces a retry. From any other thread the whole
        // runnable is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            // 非主线程调用时切到主线程执行
            mainHandler.post(r)
        }
    }

    /**
     * Replaces the whole list and reports a full data-set change, so every row rebinds and no
     * per-item animations run.
     */
    fun setItems(newItems: List<UiMessage>) {
        runSafely {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns a new list that callers can iterate while the adapter keeps changing. The message
     * objects are shared, but they are immutable.
     */
    fun getItemsSnapshot(): List<UiMessage> = items.toList()

    /** 安全刷新所有消息 */
    fun refreshAllSafely() {
        // Rebinds every row without changing the data, which picks up state that onBindViewHolder
        // reads, such as the callback properties.
        runSafely { notifyDataSetChanged() }
    }

    /** 添加消息到列表底部（新消息在底部） */
    fun addToBottom(message: UiMessage) {
        // Appends without a time comparison and without runSafely, so it is meant for the main
        // thread and for a message that sorts last. insertSorted handles any other position.
        items.add(message)
        notifyItemInserted(items.size - 1)
    }

    /** 按时间排序比较 */
    private fun compareByTime(a: UiMessage, b: UiMessage): Int {
        // Orders by send time, then seq, then id, so two messages compare equal only when their
        // ids match. Example: two messages at 1000 ms with seq 3 and seq 2 put the seq 2 one
        // first; if seq is also equal, id "a" sorts before id "b".
        return when {
            a.sendTimeMs != b.sendTimeMs -> a.sendTimeMs.compareTo(b.sendTimeMs)
            a.seq != b.seq -> a.seq.compareTo(b.seq)
            else -> a.id.compareTo(b.id)
        }
    }

    /** 按 sendTimeMs / seq / id 排序插入消息
     *  @return true 表示消息被插入到底部（新消息），false 表示插入到中间/顶部
     */
    fun insertSorted(message: UiMessage): Boolean {
        // Starts as true and is overwritten inside the block.
        var wasAtBottom = true
        runSafely {
            var insertIndex = items.size
            // Walks back from the newest row and stops at the first row that does not sort after
            // the message. A newest message therefore costs one comparison, and a message with an
            // equal key lands after the existing one. Example: rows at 10, 20 and 30 and a new 25.
            // Index 2 holds 30, which is later, so insertIndex becomes 2. Index 1 holds 20, which
            // is not later, so the loop stops and 25 goes in at index 2.
            for (i in items.size - 1 downTo 0) {
                if (compareByTime(items[i], message) <= 0) break
                insertIndex = i
            }
            items.add(insertIndex, message)
            notifyItemInserted(insertIndex)
            // 检查是否插入到底部（即原来的最后一条消息之后）
            wasAtBottom = (insertIndex == items.size - 1)
        }
        // In the example, insertIndex 2 against a new size of 4 gives false. Inserting 35 instead
        // leaves insertIndex at 3, the old size, and 3 equals 4 minus 1, so the result is true.
        return wasAtBottom
    }

    /**
     * Prepends older messages as one block in the order given, so the list must already be oldest
     * first and must sort before the current first row. No sorting or duplicate check is done
     * here, and the adapter is called directly rather than through runSafely.
     */
    fun addToTop(messages: List<UiMessage>) {
        if (messages.isEmpty()) return
        items.addAll(0, messages)
        // 只通知新插入的范围
        notifyItemRangeInserted(0, messages.size)
    }

    /**
     * Returns early on a missing id and on an unchanged status, so repeated status events cause no
     * extra rebinds. On rebind, the holders read sendStatus for the progress, failure and read
     * markers.
     */
    fun updateStatus(messageId: String, status: SendStatus) {
        val index = items.indexOfFirst { it.id == messageId }
        if (index < 0) return
        val cur = items[index]
        if (cur.sendStatus == status) return
        // copy keeps every other field. The list slot is replaced, so a snapshot taken earlier
        // still holds the old object with the old status.
        items[index] = cur.copy(sendStatus = status)
        notifyItemChanged(index)
    }

    /** 设置发送者头像 URL 并刷新 */
    fun setSenderFaceUrl(senderId: String, faceUrl: String, overwriteExisting: Boolean, onApplied: ((List<UiMessage>) -> Unit)? = null) {
        // Trimming comes before the check, so whitespace-only ids or URLs count as blank. In that
        // case the callback still fires, with an empty list.
        val sid = senderId.trim()
        val url = faceUrl.trim()
        if (sid.isBlank() || url.isBlank()) {
            onApplied?.invoke(emptyList())
            return
        }
        runSafely {
            val updated = mutableListOf<UiMessage>()
            // A row is updated only when it comes from this sender, when overwriting is allowed or
            // the row has no URL yet, and when its URL actually differs. Example: with
            // overwriteExisting false, a row with a blank URL gets the new URL, while a row that
            // already has any URL is left alone.
            for (i in items.indices) {
                val msg = items[i]
                if (msg.senderId != sid) continue
                if (!overwriteExisting && !msg.senderFaceUrl.isNullOrBlank()) continue
                if (msg.senderFaceUrl == url) continue
                val next = msg.copy(senderFaceUrl = url)
                items[i] = next
                updated.add(next)
            }
            // Rebinds all rows rather than tracking each changed index. onApplied receives the
            // updated copies, or an empty list when nothing matched.
            if (updated.isNotEmpty()) notifyItemRangeChanged(0, items.size)
            onApplied?.invoke(updated)
        }
    }

    /** 标记所有消息为已读 */
    fun markAllRead() {
        // Only incoming unread rows change. isRead on those rows drives the unread dot on
        // left-side rows when showReadIndicators is set.
        runSafely {
            var changed = false
            for (i in 0 until items.size) {
                val msg = items[i]
                if (!msg.isOutgoing && !msg.isRead) {
                    items[i] = msg.copy(isRead = true)
                    changed = true
                }
            }
            if (changed) {
                notifyItemRangeChanged(0, items.size)
            }
        }
    }

    /** 设置正在播放的音频消息 */
    fun setPlayingAudio(messageId: String?) {
        // The old and new ids are refreshed as separate rows, so switching tracks stops one
        // animation and starts the other. onBindViewHolder compares each row's id with
        // playingAudioId to decide which row animates.
        val oldId = playingAudioId
        playingAudioId = messageId
        // 刷新旧消息（停止动画）
        if (oldId != null) {
            val oldIndex = items.indexOfFirst { it.id == oldId }
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
        }
        // 刷新新消息（开始动画）
        if (messageId != null) {
            val newIndex = items.indexOfFirst { it.id == messageId }
            if (newIndex >= 0) notifyItemChanged(newIndex)
        }
    }

    /** 停止播放 */
    fun stopPlaying() {
        // Null clears playingAudioId, so the previously playing row rebinds with the static
        // speaker icon.
        setPlayingAudio(null)
    }

    /** 更新消息已读状态 */
    fun updateRead(messageId: String, isRead: Boolean) {
        // As in updateStatus, a missing id or an unchanged value does nothing.
        val index = items.indexOfFirst { it.id == messageId }
        if (index < 0) return
        val cur = items[index]
        if (cur.isRead == isRead) return
        items[index] = cur.copy(isRead = isRead)
        notifyItemChanged(index)
    }

    /** 将自己所有已发送成功的消息标记为已读 */
    fun markAllOutgoingRead(onResult: ((Boolean) -> Unit)? = null) {
        // Skips incoming rows, rows already read, and rows that are still sending or that failed,
        // so only confirmed sends turn read. onResult reports whether any row changed.
        runSafely {
            var changed = false
            for (i in 0 until items.size) {
                val msg = items[i]
                if (!msg.isOutgoing) continue
                if (msg.isRead) continue
                if (msg.sendStatus != SendStatus.Sent) continue
                items[i] = msg.copy(isRead = true)
                changed = true
            }
            if (changed) {
                notifyItemRangeChanged(0, items.size)
            }
            onResult?.invoke(changed)
        }
    }

    /** 替换消息 ID */
    fun replaceMessageId(oldId: String, newId: String) {
        // Keeps every other field and the row position and changes only the id. Every lookup
        // matches by id, so later updates must use newId.
        val index = items.indexOfFirst { it.id == oldId }
        if (index < 0) return
        val cur = items[index]
        items[index] = cur.copy(id = newId)
        notifyItemChanged(index)
    }

    /** 删除消息 */
    fun removeById(messageId: String) {
        // Removes only the first row with this id and shifts the rows after it up by one.
        val index = items.indexOfFirst { it.id == messageId }
        if (index < 0) return
        items.removeAt(index)
        notifyItemRemoved(index)
    }

    /** 替换消息 */
    fun replaceById(messageId: String, newMessage: UiMessage): Boolean {
        // The row keeps its position even if the new message would sort elsewhere. Returns false
        // without notifying when the id is absent.
        val index = items.indexOfFirst { it.id == messageId }
        if (index < 0) return false
        items[index] = newMessage
        notifyItemChanged(index)
        return true
    }

    /** 根据 ID 查找消息（可能为 null） */
    fun findById(messageId: String): UiMessage? = items.firstOrNull { it.id == messageId }

    /** 获取第一条消息的 ID */
    fun getFirstMessageId(): String? = items.firstOrNull()?.id

    /** 获取第一条消息的 ID */
    fun getFirstConversationMsgClientId(): String? = items.firstOrNull()?.id
    
    // ==================== RecyclerView.Adapter 实现 ====================

    override fun getItemCount(): Int = items.size

    // 视图类型：0/1 文本左/右，2/3 图片左/右，4/5 音频左/右，6 系统，7/8 视频左/右
    override fun getItemViewType(position: Int): Int {
        // Odd numbers are outgoing and even numbers are incoming, except 6, which is used for
        // system rows in both directions. Call records reuse the text types 0 and 1, and the text
        // holders recognise them by a prefix in the text.
        val msg = items[position]
        return when (msg.type) {
            MsgType.Text -> if (msg.isOutgoing) 1 else 0
            MsgType.Image -> if (msg.isOutgoing) 3 else 2
            MsgType.Audio -> if (msg.isOutgoing) 5 else 4
            MsgType.Video -> if (msg.isOutgoing) 8 else 7
            MsgType.Call -> if (msg.isOutgoing) 1 else 0
            MsgType.System -> 6
        }
    }

    /**
     * Each view type inflates its own binding. Type 4, and any number not listed, falls to the
     * else branch and gets the incoming voice layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> TextRightVH(
                ItemMsgTextRightBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            0 -> TextLeftVH(
                ItemMsgTextLeftBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            3 -> ImageRightVH(
                ItemMsgImageRightBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            2 -> ImageLeftVH(
                ItemMsgImageLeftBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            5 -> AudioRightVH(
                ItemMsgAudioRightBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            6 -> SystemVH(
                ItemMsgSystemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            8 -> VideoRightVH(
                ItemMsgVideoRightBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            7 -> VideoLeftVH(
                ItemMsgVideoLeftBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
            else -> AudioLeftVH(
                ItemMsgAudioLeftBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        }
    }

    /**
     * isPlaying is computed for every row, but only the voice holders use it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val msg = items[position]
        val isPlaying = msg.id == playingAudioId
        when (holder) {
            is TextRightVH -> holder.bind(msg, showReadIndicators, onMessageLongClick, onQuoteMessageClick, onCallRecordClick)
            is TextLeftVH -> holder.bind(msg, showReadIndicators, onMessageLongClick, onQuoteMessageClick, onCallRecordClick)
            is ImageRightVH -> holder.bind(msg, showReadIndicators, onImageClick, onMessageLongClick)
            is ImageLeftVH -> holder.bind(msg, showReadIndicators, onImageClick, onMessageLongClick)
            is VideoRightVH -> holder.bind(msg, showReadIndicators, onVideoClick, onMessageLongClick)
            is VideoLeftVH -> holder.bind(msg, showReadIndicators, onVideoClick, onMessageLongClick)
            is AudioRightVH -> holder.bind(msg, showReadIndicators, isPlaying, onAudioClick, onMessageLongClick)
            is AudioLeftVH -> holder.bind(msg, showReadIndicators, isPlaying, onAudioClick, onMessageLongClick)
            is SystemVH -> holder.bind(msg)
        }
        // 设置头像点击事件（仅对他人消息）
        if (!msg.isOutgoing && onAvatarClick != null) {
            // findViewById returns null when the row layout has no view with this id, and the safe
            // call then skips the listener. The listener captures this msg, so each rebind points
            // it at the row's current message.
            holder.itemView.findViewById<ImageView>(R.id.ivAvatar)?.setOnClickListener {
                onAvatarClick?.invoke(msg)
            }
        }
    }

    // ==================== ViewHolder 内部类 ====================
    
    companion object {
        /**
         * Tags the view with the sender before any asynchronous work, so a later callback can tell
         * whether the view has since been rebound to someone else. The URL comes from the message
         * first, then from AvatarCache. With neither, the placeholder is shown and a fetch is
         * requested.
         */
        private fun loadAvatar(iv: ImageView, url: String?, senderId: String? = null) {
            // 保存 senderId 用于异步回调验证（UI 复用时检查是否匹配）
            iv.setTag(R.id.tag_avatar_sender, senderId)
            val validUrl = validFaceUrl(url)

            // Example: a blank message URL from a sender whose cached URL passes validFaceUrl
            // loads the cached URL. A cached value that fails validation counts as missing.
            val finalUrl = when {
                !validUrl.isNullOrBlank() -> validUrl
                !senderId.isNullOrBlank() -> {
                    val cachedUrl = AvatarCache.get(senderId)
                    val cachedValidUrl = validFaceUrl(cachedUrl)
                    if (!cachedValidUrl.isNullOrBlank()) cachedValidUrl else null
                }
                else -> null
            }

            if (!finalUrl.isNullOrBlank()) {
                val model: Any = if (finalUrl.startsWith("/")) File(finalUrl) else finalUrl
                Glide.with(iv)
                    .load(model)
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .into(iv)
            } else {
                // Cancels a load still running for the sender this view showed before.
                Glide.with(iv).clear(iv)
                // The placeholder shows right away while the fetch is pending.
                iv.setImageResource(R.drawable.ic_avatar_placeholder)
                if (!senderId.isNullOrBlank()) {
                    // The callback re-checks the tag because the ImageView may by then show
                    // another sender's row. Only a matching tag and a non-blank URL start a new
                    // load, and that load goes back through validFaceUrl.
                    AvatarCache.getOrFetch(senderId) { fetchedUrl ->
                        if (iv.getTag(R.id.tag_avatar_sender) == senderId && !fetchedUrl.isNullOrBlank()) {
                            loadAvatar(iv, fetchedUrl, senderId)
                        }
                    }
                }
            }
        }

        /**
         * Undoes the small grey placeholder look set by the empty branches of loadImage and
         * loadVideoSnapshot. Example: at density 2.0 the view returns to 360 by 440 pixels.
         */
        private fun resetImageView(iv: ImageView) {
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setBackgroundColor(Color.TRANSPARENT)  // 透明背景
            // 恢复图片视图的布局参数
            iv.layoutParams?.let { params ->
                params.width = (180 * iv.resources.displayMetrics.density).toInt()
                params.height = (220 * iv.resources.displayMetrics.density).toInt()
                iv.layoutParams = params
            }
        }

        /**
         * An existing local file wins over the URL. Otherwise the normalized URL is used, and when
         * both are missing the view shrinks to the placeholder style. override(800) with AT_MOST
         * keeps decoded bitmaps within the 800 pixel target and never upscales them.
         */
        private fun loadImage(iv: ImageView, localPath: String?, url: String?) {
            val normalizedUrl = normalizeMediaUrl(url)
            val localFile = localPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            
            if (localFile != null && localFile.exists()) {
                Glide.with(iv)
                    .load(localFile)
                    .override(800)
                    .downsample(DownsampleStrategy.AT_MOST)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_placeholder)
                    .into(iv)
            } else if (normalizedUrl != null) {
                Glide.with(iv)
                    .load(normalizedUrl)
                    .override(800)
                    .downsample(DownsampleStrategy.AT_MOST)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_image_placeholder)
                    .error(R.drawable.ic_image_placeholder)
                    .into(iv)
            } else {
                // 无图片时显示占位图
                iv.scaleType = ImageView.ScaleType.CENTER
                iv.setBackgroundColor(0xFFE0E0E0.toInt())  // 浅灰色背景
                iv.setImageResource(R.drawable.ic_image_placeholder)
                // 占位图使用固定小尺寸
                iv.layoutParams?.let { params ->
                    params.width = (80 * iv.resources.displayMetrics.density).toInt()
                    params.height = params.width
                    iv.layoutParams = params
                }
            }
        }

        /**
         * 加载视频封面（优先使用封面，否则从本地视频文件或视频URL抽帧）
         */
        private fun loadVideoSnapshot(iv: ImageView, snapshotPath: String?, snapshotUrl: String?, videoPath: String?, videoUrl: String?) {
            // Blank paths become null, so the exists checks below run only on real paths.
            val snapshotFile = snapshotPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            val videoFile = videoPath?.takeIf { it.isNotBlank() }?.let { File(it) }
            // A recycled view may still wait on the previous message's frame or image load.
            iv.tag = null
            Glide.with(iv).clear(iv)
            
            // Sources are tried in this order: local cover file, cover URL, a frame from the local
            // video, a frame from the video URL, and finally the grey placeholder. Cover images
            // are capped at 480 pixels.
            when {
                // 优先使用本地封面
                snapshotFile != null && snapshotFile.exists() -> {
                    Glide.with(iv)
                        .load(snapshotFile)
                        .override(480)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_placeholder)
                        .into(iv)
                }
                // 使用网络封面URL（已规范化）
                !snapshotUrl.isNullOrBlank() -> {
                    Glide.with(iv)
                        .load(normalizeMediaUrl(snapshotUrl))
                        .override(480)
                        .downsample(DownsampleStrategy.AT_MOST)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_placeholder)
                        .into(iv)
                }
                // 使用本地视频文件抽帧
                videoFile != null && videoFile.exists() -> {
                    // asBitmap lets Glide decode a still frame from the local video URI.
                    Glide.with(iv)
                        .asBitmap()
                        .load(Uri.fromFile(videoFile))
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_placeholder)
                        .into(iv)
                }
                // 本地视频不可用 → 从 videoUrl 后台抽帧
                !videoUrl.isNullOrBlank() -> {
                    iv.setImageResource(R.drawable.ic_image_placeholder)
                    val playUrl = normalizeMediaUrl(videoUrl) ?: videoUrl
                    // The tag holds the URL this view is waiting for. A rebind clears or replaces
                    // the tag, so a frame that arrives late for an earlier message fails the check
                    // below and is dropped.
                    iv.tag = playUrl
                    // Frame extraction opens the remote video, so each bind that reaches this
                    // branch starts its own thread. The result is posted back to the main thread,
                    // where views may be touched.
                    val thread = Thread {
                        val bitmap = extractVideoFrame(playUrl)
                        Handler(Looper.getMainLooper()).post {
                            if (iv.tag == playUrl && bitmap != null) {
                                iv.setImageBitmap(bitmap)
                                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                        }
                    }
                    thread.start()
                }
                // 无封面无视频
                else -> {
                    iv.scaleType = ImageView.ScaleType.CENTER
                    iv.setBackgroundColor(0xFFE0E0E0.toInt())
                    iv.setImageResource(R.drawable.ic_image_placeholder)
                }
            }
        }
        
        /** 标准化媒体 URL（空/空白返回 null，旧服务器地址改写为当前地址，http 改为 https） */
        private fun normalizeMediaUrl(url: String?): String? {
            // Trimming first keeps surrounding whitespace from blocking the prefix matches and
            // keeps a blank value from being treated as a URL.
            val u = url?.trim()
            if (u.isNullOrBlank()) return null
            // Literal replacements run in sequence, each on the output of the one before. A host
            // produced by an earlier step is therefore rewritten again by a later step, and the
            // result depends on this order. A URL with none of the listed prefixes passes through
            // unchanged apart from the trim.
            return u
                .replace("http://203.0.113.10:10005", "https://media.example:8443")
                .replace("https://203.0.113.10:10005", "https://media.example:8443")
                .replace("http://203.0.113.11:10005", "https://media.example:8443")
                .replace("https://203.0.113.11:10005", "https://media.example:8443")
                .replace("http://203.0.113.12:10005", "https://media.example:8443")
                .replace("https://203.0.113.12:10005", "https://media.example:8443")
                .replace("https://media.example:8443", "https://api.media.example:8443")
                .replace("http://media.example", "https://media.example")
        }
        
        /**
         * 从视频URL抽取一帧作为封面（在后台线程中运行）
         */
        private fun extractVideoFrame(videoUrl: String): Bitmap? {
            val retriever = MediaMetadataRetriever()
            // The header map makes setDataSource open a network source; it is empty, so no extra
            // headers are sent. Any failure is logged and becomes null. The retriever is released
            // in every case, and release is wrapped so that an exception from it cannot replace
            // the returned value.
            return try {
                retriever.setDataSource(videoUrl, HashMap())
                // 取 0 微秒处最近的关键帧作为封面
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } catch (e: Exception) {
                Log.w("ChatMsgAdapter", "extractVideoFrame failed: ${e.message}")
                null
            } finally {
                runCatching { retriever.release() }
            }
        }

        internal fun validFaceUrl(url: String?): String? {
            val migratedUrl = url?.trim()?.let { AvatarCache.migrateUrl(it) }
            if (migratedUrl.isNullOrBlank()) {
                Log.d("ChatMessageAdapter", "validFaceUrl: empty URL")
                return null
            }
            // 检查 URL 格式是否有效
            val isValid = when {
                migratedUrl.startsWith("http://") || migratedUrl.startsWith("https://") -> {
                    Log.d("ChatMessageAdapter", "validFaceUrl: http URL: $migratedUrl")
                    true
                }
                migratedUrl.startsWith("file://") -> {
                    // 检查本地文件是否存在，存在时返回去掉前缀的路径
                    val path = migratedUrl.removePrefix("file://")
                    val exists = File(path).exists()
                    Log.d("ChatMessageAdapter", "validFaceUrl: file:// URL: $migratedUrl -> $path, exists: $exists")
                    return if (exists) path else null
                }
                migratedUrl.startsWith("/") -> {
                    // 直接是文件路径，检查文件是否存在
                    val exists = File(migratedUrl).exists()
                    Log.d("ChatMessageAdapter", "validFaceUrl: local path: $migratedUrl, exists: $exists")
                    if (!exists) return null
                    true
                }
                else -> {
                    Log.d("ChatMessageAdapter", "validFaceUrl: invalid format: $migratedUrl")
                    false
                }
            }
            return if (isValid) migratedUrl else null
        }

        private fun formatTime(timeMs: Long): String {
            // 兼容秒级时间戳
            val ms = if (timeMs in 1..9_999_999_999L) timeMs * 1000 else timeMs
            if (ms <= 0) return ""

            val date = Date(ms)
            val now = Date()

            // Compares calendar days by formatting both dates the same way. A message from today
            // shows only hours and minutes, an older one adds month and day, and the year is never
            // shown.
            val fmt = if (SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(date)
                    == SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now)) {
                "HH:mm"
            } else {
                "MM/dd HH:mm"
            }
            return SimpleDateFormat(fmt, Locale.getDefault()).format(date)
        }

        private fun formatDuration(totalSec: Int): String {
            // Example: 125 seconds gives 2 minutes and 5 seconds, shown as 2:05, while 45 seconds
            // gives 0:45.
            val min = totalSec / 60
            val sec = totalSec % 60
            return if (min > 0) "%d:%02d".format(min, sec) else "0:%02d".format(sec)
        }
        
        private fun updateBubbleWidth(bubble: View, durationSec: Int) {
            // Width grows linearly from 88 dp to 220 dp over the first 60 seconds. Example: 30 s
            // gives a ratio of 0.5 and 88 + 66 = 154 dp, which is 308 px at density 2.0. 0 s is
            // clamped to 1 and gives 90 dp, and 90 s is clamped to 60 and gives 220 dp.
            val durationClamped = durationSec.coerceIn(1, 60)
            val baseDp = 88
            val maxDelta = 132
            val ratio = durationClamped / 60f
            val widthDp = (baseDp + maxDelta * ratio).toInt()
            val density = bubble.resources.displayMetrics.density
            val w = (widthDp * density).toInt()
            // The params come from inflating the row with a parent. They are changed and set back
            // so that the bubble is laid out again.
            val lp = bubble.layoutParams
            lp.width = w
            bubble.layoutParams = lp
        }
    }

    // 1) 系统消息
    private class SystemVH(private val binding: ItemMsgSystemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * System rows show only the text, with no time, avatar, read marker or click handling.
         */
        fun bind(item: UiMessage) {
            binding.tvSystemMsg.text = item.text
        }
    }

    // 2) 图片（对方，左侧）
    private class ImageLeftVH(private val binding: ItemMsgImageLeftBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Every listener is reassigned on each bind because holders are recycled across messages.
         * The unread dot depends only on isRead and the flag; sendStatus is not consulted for
         * incoming rows.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onImageClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)
            // 未读指示器（仅对方消息）
            binding.tvUnread.visibility = if (showReadIndicators && !item.isRead) View.VISIBLE else View.GONE

            binding.flBubble.setOnClickListener { onImageClick?.invoke(item) }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            // 恢复 ImageView 到正常状态（占位图时会修改）
            resetImageView(binding.ivImage)

            loadImage(binding.ivImage, item.imageLocalPath, item.imageUrl)
        }
    }

    // 3) 图片（己方，右侧）
    private class ImageRightVH(private val binding: ItemMsgImageRightBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * While sending, both the small progress bar and the overlay on the image show. A failed
         * send shows only the failure icon. The read label appears only once the send is
         * confirmed.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onImageClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)

            val isSending = item.sendStatus == SendStatus.Sending
            val isFailed = item.sendStatus == SendStatus.Failed

            // 底部发送指示器
            binding.pbSending.visibility = if (isSending) View.VISIBLE else View.GONE
            binding.ivFailed.visibility = if (isFailed) View.VISIBLE else View.GONE
            
            // 图片上的发送中覆盖层（半透明遮罩 + 进度指示器）
            binding.viewSendingOverlay.visibility = if (isSending) View.VISIBLE else View.GONE
            binding.pbSendingCenter.visibility = if (isSending) View.VISIBLE else View.GONE

            // 已读指示（仅已发送成功）
            if (showReadIndicators && item.sendStatus == SendStatus.Sent) {
                binding.tvReadStatus.visibility = View.VISIBLE
                binding.tvReadStatus.text = if (item.isRead) "已读" else "未读"
            } else {
                binding.tvReadStatus.visibility = View.GONE
            }

            binding.flBubble.setOnClickListener { onImageClick?.invoke(item) }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            // 恢复 ImageView 到正常状态（占位图时会修改）
            resetImageView(binding.ivImage)

            loadImage(binding.ivImage, item.imageLocalPath, item.imageUrl)
        }
    }

    // 4) 音频（对方，左侧）
    private class AudioLeftVH(private val binding: ItemMsgAudioLeftBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * The duration label shows whole seconds followed by a double-quote mark, so a 12 second
         * clip reads 12". The bubble width comes from the same number.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, isPlaying: Boolean, onAudioClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)
            binding.tvUnread.visibility = if (showReadIndicators && !item.isRead) View.VISIBLE else View.GONE

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            Log.d("ChatAdapter", "AudioLeft: localPath=${item.audioLocalPath}, url=${item.audioUrl}, duration=${item.audioDurationSec}")

            binding.tvDuration.text = "${item.audioDurationSec}\""
            updateBubbleWidth(binding.flBubble, item.audioDurationSec)
            
            // 播放时显示动画，否则显示静态图标
            if (isPlaying) {
                // Setting the resource creates the drawable, and the safe cast leaves it unstarted
                // if it is not a frame animation. A row leaving the playing state gets the static
                // icon, which replaces the running drawable.
                binding.ivAudio.setImageResource(R.drawable.anim_speaker_playing)
                val frameAnim = binding.ivAudio.drawable as? AnimationDrawable
                frameAnim?.start()
            } else {
                binding.ivAudio.setImageResource(R.drawable.ic_speaker_0)
            }

            binding.flBubble.setOnClickListener { 
                Log.d("ChatAdapter", "AudioLeft: 点击播放, localPath=${item.audioLocalPath}, url=${item.audioUrl}")
                onAudioClick?.invoke(item) 
            }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }
        }
    }

    // 5) 音频（己方，右侧）
    private class AudioRightVH(private val binding: ItemMsgAudioRightBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Same as the incoming voice row, except that the read label takes the place of the unread
         * dot.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, isPlaying: Boolean, onAudioClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)

            // 已读指示（仅已发送成功）
            if (showReadIndicators && item.sendStatus == SendStatus.Sent) {
                binding.tvReadStatus.visibility = View.VISIBLE
                binding.tvReadStatus.text = if (item.isRead) "已读" else "未读"
            } else {
                binding.tvReadStatus.visibility = View.GONE
            }

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            Log.d("ChatAdapter", "AudioRight: localPath=${item.audioLocalPath}, url=${item.audioUrl}, duration=${item.audioDurationSec}")

            binding.tvDuration.text = "${item.audioDurationSec}\""
            updateBubbleWidth(binding.flBubble, item.audioDurationSec)
            
            // 播放时显示动画，否则显示静态图标
            if (isPlaying) {
                binding.ivAudio.setImageResource(R.drawable.anim_speaker_playing)
                val frameAnim = binding.ivAudio.drawable as? AnimationDrawable
                frameAnim?.start()
            } else {
                binding.ivAudio.setImageResource(R.drawable.ic_speaker_0)
            }

            binding.flBubble.setOnClickListener { 
                Log.d("ChatAdapter", "AudioRight: 点击播放, localPath=${item.audioLocalPath}, url=${item.audioUrl}")
                onAudioClick?.invoke(item) 
            }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }
        }
    }

    // 6) 视频（对方，左侧）
    private class VideoLeftVH(private val binding: ItemMsgVideoLeftBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Cover loading starts after resetImageView, so any earlier placeholder size is undone
         * before the new load. The duration badge is hidden when the length is zero or unknown.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onVideoClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)
            binding.tvUnread.visibility = if (showReadIndicators && !item.isRead) View.VISIBLE else View.GONE

            binding.flBubble.setOnClickListener { onVideoClick?.invoke(item) }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }

            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            // 恢复 ImageView 到正常状态
            resetImageView(binding.ivSnapshot)

            // 加载视频封面（优先使用快照，否则抽取视频帧）
            loadVideoSnapshot(
                binding.ivSnapshot,
                item.videoSnapshotPath,
                item.videoSnapshotUrl,
                item.videoLocalPath,
                item.videoUrl
            )

            // 显示时长
            if (item.videoDurationSec > 0) {
                binding.tvDuration.text = formatDuration(item.videoDurationSec)
                binding.tvDuration.visibility = View.VISIBLE
            } else {
                binding.tvDuration.visibility = View.GONE
            }
        }
    }

    // 7) 视频（己方，右侧）
    private class VideoRightVH(private val binding: ItemMsgVideoRightBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * The play icon and the centre progress bar are shown in turn, never together.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onVideoClick: ((UiMessage) -> Unit)?, onLongClick: ((View, UiMessage) -> Unit)?) {
            binding.tvTime.text = formatTime(item.sendTimeMs)

            val isSending = item.sendStatus == SendStatus.Sending
            val isFailed = item.sendStatus == SendStatus.Failed

            // 发送中指示器
            binding.pbSending.visibility = if (isSending) View.VISIBLE else View.GONE
            binding.ivFailed.visibility = if (isFailed) View.VISIBLE else View.GONE
            binding.viewSendingOverlay.visibility = if (isSending) View.VISIBLE else View.GONE
            binding.pbSendingCenter.visibility = if (isSending) View.VISIBLE else View.GONE
            binding.ivPlayIcon.visibility = if (isSending) View.GONE else View.VISIBLE

            // 已读指示（仅已发送成功）
            if (showReadIndicators && item.sendStatus == SendStatus.Sent) {
                binding.tvReadStatus.visibility = View.VISIBLE
                binding.tvReadStatus.text = if (item.isRead) "已读" else "未读"
            } else {
                binding.tvReadStatus.visibility = View.GONE
            }

            binding.flBubble.setOnClickListener { onVideoClick?.invoke(item) }
            binding.flBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }

            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
            
            // 恢复 ImageView 到正常状态
            resetImageView(binding.ivSnapshot)

            // 加载视频封面（优先使用快照，否则抽取视频帧）
            loadVideoSnapshot(
                binding.ivSnapshot,
                item.videoSnapshotPath,
                item.videoSnapshotUrl,
                item.videoLocalPath,
                item.videoUrl
            )

            // 显示时长
            if (item.videoDurationSec > 0) {
                binding.tvDuration.text = formatDuration(item.videoDurationSec)
                binding.tvDuration.visibility = View.VISIBLE
            } else {
                binding.tvDuration.visibility = View.GONE
            }
        }
    }

    // 8) 文本（对方，左侧）
    internal class TextLeftVH(private val binding: ItemMsgTextLeftBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Text rows come in three shapes. A reply has a prefix that becomes a clickable quote
         * line. A call record starts with a tag and shows a call icon. Anything else is plain
         * text. The reply check comes first, so a reply whose body starts with a call tag is still
         * shown as a reply.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onLongClick: ((View, UiMessage) -> Unit)?, onQuoteClick: ((String) -> Unit)?, onCallClick: ((UiMessage) -> Unit)? = null) {
            binding.tvTime.text = formatTime(item.sendTimeMs)
            binding.tvUnread.visibility = if (showReadIndicators && !item.isRead) View.VISIBLE else View.GONE
            
            // 检测并解析引用消息
            val replyPattern = """^\[REPLY:([^\]]+)\]回复「(.+?)」：\n""".toRegex()
            val match = replyPattern.find(item.text)
            if (match != null) {
                val quotedMsgId = match.groupValues[1]
                val quotedPreview = match.groupValues[2]
                val actualText = item.text.substring(match.value.length)
                
                // 构建富文本：引用部分可以点击
                val spannable = SpannableStringBuilder()
                
                // 引用内容部分（带点击事件）
                val quoteText = "回复「$quotedPreview」："
                spannable.append(quoteText)
                spannable.append("\n")
                spannable.append(actualText)
                
                // 为引用部分添加点击事件
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onQuoteClick?.invoke(quotedMsgId)
                    }

                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = 0xFF2196F3.toInt()  // 蓝色
                        ds.isUnderlineText = true
                    }
                }
                // The span covers only the quote line, not the newline or the body, so taps on the
                // body do not open the quoted message.
                spannable.setSpan(
                    clickableSpan,
                    0, quoteText.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                binding.tvBubble.text = spannable
                // A recycled view may still carry a call record's icon and click listener.
                binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                binding.tvBubble.setOnClickListener(null)
                // A ClickableSpan receives taps only when the TextView has a link movement method.
                binding.tvBubble.movementMethod = LinkMovementMethod.getInstance()
            } else {
                // 普通消息或通话记录
                // 检测是否是视频通话记录、语音通话记录
                val isVideoCall = item.text.startsWith("[VIDEO]")
                val isVoiceCall = item.text.startsWith("[AUDIO]")
                val isCallRecord = isVideoCall || isVoiceCall

                when {
                    isVideoCall -> {
                        // Both tags are seven characters long, so substring(7) removes exactly the
                        // tag. Example: a video tag followed by 02:15 shows 02:15 next to the call
                        // icon. compoundDrawablePadding is in pixels.
                        binding.tvBubble.text = item.text.substring(7)  // 移除 [VIDEO] 前缀
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_msg_video_call, 0, 0, 0)
                        binding.tvBubble.compoundDrawablePadding = 8
                    }
                    isVoiceCall -> {
                        binding.tvBubble.text = item.text.substring(7)  // 移除 [AUDIO] 前缀
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_msg_voice_call, 0, 0, 0)
                        binding.tvBubble.compoundDrawablePadding = 8
                    }
                    else -> {
                        binding.tvBubble.text = item.text
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }

                // Only call records get a click listener, and only when the callback is set.
                if (isCallRecord && onCallClick != null) {
                    binding.tvBubble.setOnClickListener { onCallClick(item) }
                } else {
                    binding.tvBubble.setOnClickListener(null)
                    // setOnClickListener makes a view clickable even when passed null, so
                    // clickability is turned off again here. Otherwise the bubble would keep
                    // taking taps with no listener.
                    binding.tvBubble.isClickable = false
                }

                // Clears a link movement method left by a reply this holder showed before.
                binding.tvBubble.movementMethod = null
            }

            // 长按菜单
            binding.tvBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                // Returning true consumes the long press, so no click follows it.
                true
            }

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
        }
    }

    // 9) 文本（己方，右侧）
    internal class TextRightVH(private val binding: ItemMsgTextRightBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Unlike the incoming holder, this one checks for call records before the reply branch,
         * because the read label below needs that check for every shape. The reply and call
         * parsing match TextLeftVH. The send progress and failure markers are set after the text.
         */
        fun bind(item: UiMessage, showReadIndicators: Boolean, onLongClick: ((View, UiMessage) -> Unit)?, onQuoteClick: ((String) -> Unit)?, onCallClick: ((UiMessage) -> Unit)? = null) {
            binding.tvTime.text = formatTime(item.sendTimeMs)
            
            // 检测并解析引用消息
            val replyPattern = """^\[REPLY:([^\]]+)\]回复「(.+?)」：\n""".toRegex()
            val match = replyPattern.find(item.text)
            // 检测是否是视频通话记录、语音通话记录
            val isVideoCall = item.text.startsWith("[VIDEO]")
            val isVoiceCall = item.text.startsWith("[AUDIO]")
            val isCallRecord = isVideoCall || isVoiceCall

            if (match != null) {
                val quotedMsgId = match.groupValues[1]
                val quotedPreview = match.groupValues[2]
                val actualText = item.text.substring(match.value.length)
                
                // 构建富文本：引用部分可以点击
                val spannable = SpannableStringBuilder()
                
                // 引用内容部分（带点击事件）
                val quoteText = "回复「$quotedPreview」："
                spannable.append(quoteText)
                spannable.append("\n")
                spannable.append(actualText)
                
                // 为引用部分添加点击事件
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        onQuoteClick?.invoke(quotedMsgId)
                    }

                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = 0xFF2196F3.toInt()  // 蓝色
                        ds.isUnderlineText = true
                    }
                }
                spannable.setSpan(
                    clickableSpan,
                    0, quoteText.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                binding.tvBubble.text = spannable
                binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                binding.tvBubble.setOnClickListener(null)
                binding.tvBubble.movementMethod = LinkMovementMethod.getInstance()
            } else {
                when {
                    isVideoCall -> {
                        binding.tvBubble.text = item.text.substring(7)  // 移除 [VIDEO] 前缀
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_msg_video_call, 0, 0, 0)
                        binding.tvBubble.compoundDrawablePadding = 8
                    }
                    isVoiceCall -> {
                        binding.tvBubble.text = item.text.substring(7)  // 移除 [AUDIO] 前缀
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_msg_voice_call, 0, 0, 0)
                        binding.tvBubble.compoundDrawablePadding = 8
                    }
                    else -> {
                        binding.tvBubble.text = item.text
                        binding.tvBubble.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }
                }

                if (isCallRecord && onCallClick != null) {
                    binding.tvBubble.setOnClickListener { onCallClick(item) }
                } else {
                    binding.tvBubble.setOnClickListener(null)
                    binding.tvBubble.isClickable = false
                }

                binding.tvBubble.movementMethod = null
            }

            // 长按菜单
            binding.tvBubble.setOnLongClickListener { v ->
                onLongClick?.invoke(v, item)
                true
            }

            // 发送状态
            binding.pbSending.visibility = if (item.sendStatus == SendStatus.Sending) View.VISIBLE else View.GONE
            binding.ivFailed.visibility = if (item.sendStatus == SendStatus.Failed) View.VISIBLE else View.GONE

            // 已读指示（仅已发送成功，通话记录不显示）
            // Read status is shown only for Sent messages and never for call records.
            if (showReadIndicators && item.sendStatus == SendStatus.Sent && !isCallRecord) {
                binding.tvReadStatus.visibility = View.VISIBLE
                binding.tvReadStatus.text = if (item.isRead) "已读" else "未读"
            } else {
                binding.tvReadStatus.visibility = View.GONE
            }

            // 加载头像
            loadAvatar(binding.ivAvatar, item.senderFaceUrl, item.senderId)
        }
    }
}
