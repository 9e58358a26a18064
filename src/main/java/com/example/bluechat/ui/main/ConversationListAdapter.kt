/*
 * Shows conversation rows in a RecyclerView, diffing items by conversation id and binding text,
 * time, unread badge and an avatar. A row with a face URL loads it through Glide. A single chat
 * without one goes to AvatarCache. A group without one reuses a PNG path stored in shared
 * preferences. Otherwise it builds a 2x2 composite on a shared two-thread executor, using
 * fetchGroupTopFaceUrlsBlocking and buildGroupAvatarPng. The set of group ids being composed, the
 * executor and the HTTP client live in the companion, so every adapter instance shares them.
 */
package com.example.bluechat.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.R
import com.example.bluechat.databinding.ItemConversationListBinding
import com.example.bluechat.util.AvatarCache
import com.google.gson.JsonParser
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 会话列表适配器：单聊头像走 AvatarCache，群聊无头像时合成成员头像九宫格（缓存为 PNG）。
 */
class ConversationListAdapter(
    private val onItemClick: (ConversationItem) -> Unit,
    private val onItemLongClick: (ConversationItem) -> Unit,
) : ListAdapter<ConversationListAdapter.ConversationItem, ConversationListAdapter.ConversationViewHolder>(DIFF) {

    /**
     * One row's data; for a single chat groupId is blank, and equality over all fields drives
     * areContentsTheSame.
     */
    data class ConversationItem(
        val conversationId: String,
        val userId: String,
        val groupId: String,
        val title: String,
        val faceUrl: String,
        val lastMessage: String,
        val sendTime: Long,
        val unreadCount: Int,
        val isPinned: Boolean,
    )

    class ConversationViewHolder(internal val binding: ItemConversationListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder =
        ConversationViewHolder(ItemConversationListBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val item = getItem(position)
        val b = holder.binding
        b.tvNickname.text = item.title
        b.tvLastMessage.text = item.lastMessage
        b.tvTime.text = formatTime(item.sendTime)
        /**
         * The selection checkbox is always hidden in this adapter.
         */
        b.cbSelect.visibility = View.GONE
        // Unread counts above 99 collapse to "99+".
        b.cvUnreadBadge.visibility = if (item.unreadCount > 0) View.VISIBLE else View.GONE
        b.tvUnreadCount.text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString()
        /**
         * The listeners capture this bind's item, so a rebind with new data replaces them.
         */
        b.root.setOnClickListener { onItemClick(item) }
        b.root.setOnLongClickListener { onItemLongClick(item); true }
        bindAvatar(holder, item)
    }

    private fun bindAvatar(holder: ConversationViewHolder, item: ConversationItem) {
        val iv = holder.binding.ivAvatar
        // A group id takes precedence over the user id, so a group row is keyed by its group.
        val key = item.groupId.ifBlank { item.userId }
        // The loaders check this tag, so a late result for a recycled row is dropped.
        iv.tag = key
        // A server-provided face always wins; the cache and composition paths below run only when
        // it is blank.
        if (item.faceUrl.isNotBlank()) {
            Glide.with(iv).load(item.faceUrl).centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(iv)
            return
        }
        // Cancels any Glide request left on this recycled view, so it cannot later overwrite the
        // placeholder or the loader's result.
        Glide.with(iv).clear(iv)
        iv.setImageResource(R.drawable.ic_avatar_placeholder)
        if (item.groupId.isBlank()) {
            // With both ids blank the placeholder stays.
            if (item.userId.isNotBlank()) AvatarCache.getOrFetch(item.userId, FaceLoader(holder, item.userId))
            return
        }
        val ctx = iv.context.applicationContext
        val sp = ctx.getSharedPreferences(GROUP_AVATAR_PREFS, Context.MODE_PRIVATE)
        // The stored path is used only if the file still exists; a deleted file falls through to a
        // new composition.
        val cached = sp.getString("path_${item.groupId}", null)
        if (!cached.isNullOrBlank() && File(cached).isFile) {
            GroupAvatarLoader(holder, item.groupId).invoke(cached)
            return
        }
        // One composition per group at a time; the task clears the mark when it ends.
        if (!generatingGroupAvatars.add(item.groupId)) return
        // 48dp in pixels; at density 3.0 this is 144.
        val sizePx = (48 * iv.resources.displayMetrics.density).toInt()
        avatarExecutor.execute {
            GroupAvatarBackgroundTask(item.groupId, GroupAvatarLoader(holder, item.groupId), ctx, sizePx, sp).invoke()
        }
    }

    private fun formatTime(ms: Long): String {
        if (ms <= 0) return ""
        // The day comparison uses the default time zone and locale, so "today" is the device's
        // calendar day.
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val sameDay = day.format(Date(ms)) == day.format(Date())
        // A time from today shows as hour and minute; any other day shows month and day, with no
        // year.
        return SimpleDateFormat(if (sameDay) "HH:mm" else "MM-dd", Locale.getDefault()).format(Date(ms))
    }

    companion object {
        private const val GROUP_AVATAR_PREFS = "group_avatar_cache"
        /**
         * Two threads bound how many group compositions download faces at once, across all
         * adapters.
         */
        private val avatarExecutor = Executors.newFixedThreadPool(2)
        /**
         * Built on first use, only from the background composition path.
         */
        private val http by lazy { OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build() }

        /** Group ids whose composite avatar is being built. */
        val generatingGroupAvatars: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

        /**
         * A row is the same item when its conversation id matches; any changed field, such as the
         * unread count or time, makes the contents differ and rebinds it.
         */
        private val DIFF = object : DiffUtil.ItemCallback<ConversationItem>() {
            override fun areItemsTheSame(oldItem: ConversationItem, newItem: ConversationItem) =
                oldItem.conversationId == newItem.conversationId

            override fun areContentsTheSame(oldItem: ConversationItem, newItem: ConversationItem) = oldItem == newItem
        }

        /** The preview line of a conversation from the SDK's latest message JSON. */
        fun previewOf(latestMsgJson: String?): String {
            // Null, malformed or non-object JSON yields an empty preview.
            val o = runCatching { JsonParser.parseString(latestMsgJson.orEmpty()).asJsonObject }.getOrNull() ?: return ""
            return when (o.get("contentType")?.asInt) {
                // A missing text element or content gives an empty string rather than the generic
                // label.
                101 -> o.getAsJsonObject("textElem")?.get("content")?.asString.orEmpty()
                102 -> "[图片]"
                103 -> "[语音]"
                104 -> "[视频]"
                2101 -> "[消息已撤回]"
                else -> o.getAsJsonObject("customElem")?.get("description")?.asString ?: "[消息]"
            }
        }

        /**
         * Faces of the group's first members, blocking (never on the main thread): member faces
         * first, then the missing ones looked up by user id. Null when the members can't be read.
         */
        fun fetchGroupTopFaceUrlsBlocking(gid: String, limit: Int): List<String>? {
            // Returns null if the SDK has no group manager yet.
            val gm = runCatching { OpenIMClient.getInstance().groupManager }.getOrNull() ?: return null
            val members = ArrayList<Any>()
            val latch = CountDownLatch(1)
            // The member-list call is found by name and filled in by parameter type, so it does
            // not depend on an exact signature.
            val m = gm.javaClass.methods.firstOrNull { it.name == "getGroupMemberList" } ?: return null
            runCatching {
                // Each parameter gets a value by type: the callback for OnBase, the group id for
                // String, 0 for Int, null otherwise. For (OnBase, String, Int, Int, Int) this
                // gives (callback, gid, 0, 0, 0) before the page-size step.
                val args = m.parameterTypes.map { t ->
                    when {
                        OnBase::class.java.isAssignableFrom(t) -> GroupMembersCallback(latch, members)
                        t == String::class.java -> gid
                        t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> 0
                        else -> null
                    }
                }.toMutableList()
                // The last Int is the page size.
                val countIdx = m.parameterTypes.indexOfLast { it == Int::class.javaPrimitiveType || it == Int::class.javaObjectType }
                // Continuing that example, the last Int becomes the limit: (callback, gid, 0, 0,
                // limit).
                if (countIdx >= 0) args[countIdx] = limit
                m.invoke(gm, *args.toTypedArray())
            }.onFailure { return null }
            // This waits on the latch given to the member callback; ten seconds without it
            // counting down returns null.
            if (!latch.await(10, TimeUnit.SECONDS)) return null

            val faceByUserId = LinkedHashMap<String, String>()
            val ids = ArrayList<String>()
            // Members without a user id are skipped; faceURL is tried before faceUrl, and a blank
            // face leaves that member unset.
            for (member in members.take(limit)) {
                val uid = getStringProperty(member, "userID")?.let(Trim).orEmpty()
                if (uid.isBlank()) continue
                ids.add(uid)
                val face = (getStringProperty(member, "faceURL") ?: getStringProperty(member, "faceUrl"))?.let(Trim)
                if (face != null && NotBlank(face)) faceByUserId[uid] = face
            }
            val need = ids.filter(GroupFaceNeedFilter(faceByUserId))
            if (need.isNotEmpty()) {
                val um = runCatching { OpenIMClient.getInstance().userInfoManager }.getOrNull()
                // The two-argument getUsersInfo is looked up by name; if it is absent, members
                // keep only the faces found so far.
                val getUsers = um?.javaClass?.methods?.firstOrNull { it.name == "getUsersInfo" && it.parameterCount == 2 }
                if (getUsers != null) {
                    val out = HashMap<String, String>()
                    val facesLatch = CountDownLatch(1)
                    runCatching {
                        val cb = UserFacesCallback(facesLatch, out)
                        // Whether the callback goes first or second is decided by the first
                        // parameter's type.
                        if (OnBase::class.java.isAssignableFrom(getUsers.parameterTypes[0])) getUsers.invoke(um, cb, need)
                        else getUsers.invoke(um, need, cb)
                        // The result of the wait is ignored, so after a timeout only faces already
                        // in out are merged.
                        facesLatch.await(10, TimeUnit.SECONDS)
                    }
                    need.forEach { uid -> out[uid]?.let(Trim)?.takeIf(NotBlank)?.let { faceByUserId[uid] = it } }
                }
            }
            // Member order is kept.
            return ids.mapNotNull { faceByUserId[it] }.map(Trim).filter(NotBlank).take(limit)
        }

        /** Draws up to four faces in a 2x2 grid and saves it as a PNG; returns its path, or null. */
        fun buildGroupAvatarPng(ctx: Context, gid: String, faceUrls: List<String>, sizePx: Int): String? {
            // A face whose request fails, returns a non-success code or cannot be decoded is
            // dropped, so fewer than four cells may be drawn.
            val faces = faceUrls.take(4).mapNotNull { url ->
                runCatching {
                    http.newCall(Request.Builder().url(AvatarCache.migrateUrl(url)).build()).execute().use { resp ->
                        if (!resp.isSuccessful) null else resp.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                    }
                }.getOrNull()
            }
            // With no usable face nothing is written and null is returned.
            if (faces.isEmpty()) return null
            val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // Grid cells left without a face show this gray.
            canvas.drawColor(Color.LTGRAY)
            val cell = sizePx / 2
            faces.forEachIndexed { i, bmp ->
                // One face fills the tile; two sit side by side; three or four fill the grid.
                val dst = when (faces.size) {
                    1 -> Rect(0, 0, sizePx, sizePx)
                    // For sizePx 96 the cell is 48; two faces land at (0,24,48,72) and
                    // (48,24,96,72), which centers the row vertically.
                    2 -> Rect(i * cell, cell / 2, (i + 1) * cell, cell / 2 + cell)
                    else -> Rect((i % 2) * cell, (i / 2) * cell, (i % 2 + 1) * cell, (i / 2 + 1) * cell)
                }
                canvas.drawBitmap(bmp, null, dst, null)
            }
            // Each group has one fixed file name, so a new composite overwrites the old one.
            val file = File(File(ctx.filesDir, "group_avatars").apply { mkdirs() }, "group_$gid.png")
            // A write failure returns null instead of a path.
            return runCatching {
                file.outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
                file.absolutePath
            }.getOrNull()
        }

        fun getAnyProperty(any: Any?, name: String): Any? = BlueChatApplication.getAnyProperty(any, name)

        fun getStringProperty(any: Any?, name: String): String? = getAnyProperty(any, name)?.toString()
    }
}
