/*
 * Shows a feed of moments from the local ChatDatabase for the logged-in user, keeping only the
 * user's own posts and those by friends, and lets the user like and comment on them. onViewCreated
 * attaches MomentsAdapter to the list, and onResume and pull-to-refresh call refreshMoments.
 * refreshMoments can start a MomentsBackendService sync, and loadMomentsFromDatabase then builds
 * UiMoment rows with like and comment counts and submits them on the main thread. The friend set,
 * nicknames and user profiles come from the OpenIM SDK through reflection: method and field names
 * are probed at run time and failures are swallowed. Likes and comments are written locally, sent
 * to the backend and followed by a feed reload, with database work on Dispatchers.IO.
 */
package com.example.bluechat.ui.main

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.R
import com.example.bluechat.databinding.FragmentMomentsBinding
import com.example.bluechat.databinding.ItemMomentBinding
import com.example.bluechat.im.MomentsSyncManager
import com.example.bluechat.service.MomentsBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.ImagePreviewActivity
import com.example.bluechat.ui.chat.MomentsCommentEntity
import com.example.bluechat.ui.chat.MomentsLikeEntity
import com.example.bluechat.ui.chat.MomentsPostEntity
import com.example.bluechat.ui.chat.VideoPlayerActivity
import com.example.bluechat.ui.moments.PostMomentActivity
import com.example.bluechat.util.AvatarCache
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MomentsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. Code that may run after the view is gone
     * reads this nullable field and stops on null, while binding would throw there.
     */
    internal var _binding: FragmentMomentsBinding? = null
    /**
     * Non-null accessor that is only valid between onCreateView and onDestroyView; outside that
     * window it throws a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * One feed row: the stored post plus the like and comment counts read when the list was built.
     * Data-class equality covers all three fields, which lets DIFF rebind a row when only a count
     * changes.
     */
    data class UiMoment(
        val post: MomentsPostEntity,
        val likeCount: Int,
        val commentCount: Int
    )

    /**
     * Adapter for the media grid nested in one moment row. images holds the media strings split
     * from the post, spanCount sizes the square cells, and mediaType decides which callback a tap
     * fires.
     */
    private class MomentImagesAdapter(
        private val images: List<String>,
        private val spanCount: Int,
        private val mediaType: String = "image",
        private val onImageClick: ((String, List<String>, Int) -> Unit)? = null,
        private val onVideoClick: ((String) -> Unit)? = null
    ) : RecyclerView.Adapter<MomentImagesAdapter.ImageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_moment_image, parent, false)
            
            // Single image takes 80% of the available width, grids split it evenly
            val screenWidth = parent.context.resources.displayMetrics.widthPixels
            val padding = parent.context.resources.getDimensionPixelSize(R.dimen.moment_padding)
            val avatarSize = parent.context.resources.getDimensionPixelSize(R.dimen.moment_avatar_size)
            val avatarMargin = parent.context.resources.getDimensionPixelSize(R.dimen.moment_avatar_margin)
            // Width left beside the avatar column. For example, a 1080 px screen with 16 px
            // padding, a 40 px avatar and an 8 px margin gives 1080 - 32 - 40 - 8 = 1000 px.
            val availableWidth = screenWidth - padding * 2 - avatarSize - avatarMargin

            // Cells are square. With 1000 px available and spanCount 3, each cell is (1000 - 12) /
            // 3 = 329 px, after 4 px per column is subtracted before dividing. A lone image would
            // be 800 px.
            val itemSize = if (spanCount == 1) {
                (availableWidth * 0.8).toInt()
            } else {
                (availableWidth - spanCount * 4) / spanCount
            }
            val layoutParams = RecyclerView.LayoutParams(itemSize, itemSize)
            view.layoutParams = layoutParams
            
            return ImageViewHolder(view)
        }

        /**
         * A post whose mediaType is "video" sends a tap on any cell to onVideoClick with that
         * cell's string. Every other type passes the tapped string, the whole list and the
         * position to onImageClick. If the matching callback is null, the tap does nothing.
         */
        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            holder.bind(images[position])
            holder.itemView.setOnClickListener {
                if (mediaType == "video") {
                    onVideoClick?.invoke(images[position])
                } else {
                    onImageClick?.invoke(images[position], images, position)
                }
            }
        }

        override fun getItemCount(): Int = images.size

        /**
         * The missing-file branch sets alpha, a grey filter and a long-press toast on the view, so
         * all three are undone at the start of each bind before the new string is handled.
         */
        class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val imageView: ImageView = itemView.findViewById(R.id.momentImageView)

            fun bind(imageUrl: String) {
                // 重置状态，防止 ViewHolder 复用时残留灰色滤镜
                imageView.alpha = 1f
                imageView.colorFilter = null
                imageView.setOnLongClickListener(null)

                if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                    Glide.with(imageView)
                        .load(imageUrl)
                        .centerCrop()
                        .placeholder(R.drawable.ic_image_placeholder)
                        .error(R.drawable.ic_image_placeholder)
                        .into(imageView)
                } else {
                    // 本地路径：只加载真实存在的文件，空字符串或不存在的文件显示占位图
                    val file = File(imageUrl)
                    if (file.exists()) {
                        Glide.with(imageView)
                            .load(file)
                            .centerCrop()
                            .placeholder(R.drawable.ic_image_placeholder)
                            .error(R.drawable.ic_image_placeholder)
                            .into(imageView)
                    } else {
                        imageView.setImageResource(R.drawable.ic_image_placeholder)
                        // 变灰 + 降低透明度，提示用户该图片不可用
                        imageView.alpha = 0.4f
                        imageView.colorFilter = ColorMatrixColorFilter(
                            ColorMatrix().apply { setSaturation(0f) }
                        )
                        // Returning true consumes the long press, so releasing it does not also
                        // fire the cell's click listener.
                        imageView.setOnLongClickListener {
                            Toast.makeText(itemView.context, "图片已失效（旧版本发布时未上传到服务器）", Toast.LENGTH_SHORT).show()
                            true
                        }
                    }
                }
            }
        }
    }

    /**
     * Adapter for the feed list. Avatar and name lookups are passed in as functions, so the caches
     * stay in the fragment. The click hooks are public vars set after construction.
     */
    class MomentsAdapter(
        private val resolveAvatar: (userId: String, faceUrl: String?) -> Any?,
        private val resolveName: (userId: String) -> String
    ) : ListAdapter<UiMoment, MomentsAdapter.VH>(DIFF) {
        var onCommentClick: ((UiMoment) -> Unit)? = null
        var onItemClick: ((UiMoment) -> Unit)? = null
        var onLikeClick: ((UiMoment) -> Unit)? = null
        var onShareClick: ((UiMoment) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val itemBinding = ItemMomentBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(itemBinding)
        }

        /**
         * The hooks are read when a row is bound, so setting them later only affects rows bound
         * after that. onCommentClick fills VH.bind's onCommentSubmit parameter.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = getItem(position)
            holder.bind(item, resolveAvatar, resolveName, onLikeClick, onCommentClick)
            holder.itemView.setOnClickListener {
                onItemClick?.invoke(item)
            }
        }

        companion object {
            private val DIFF = object : DiffUtil.ItemCallback<UiMoment>() {
                // Identity is the owner plus postId, the same pair the like and comment counts are
                // queried by. A post that is reloaded with new counts keeps its identity, so
                // DiffUtil updates its row instead of removing and inserting it.
                override fun areItemsTheSame(oldItem: UiMoment, newItem: UiMoment): Boolean {
                    return oldItem.post.ownerUserId == newItem.post.ownerUserId && oldItem.post.postId == newItem.post.postId
                }

                // Compares the post entity and both counts through data-class equality.
                override fun areContentsTheSame(oldItem: UiMoment, newItem: UiMoment): Boolean {
                    return oldItem == newItem
                }
            }

            private fun mediaTarget(media: String): Any {
                val trimmed = media.trim()
                return if (trimmed.contains("://")) Uri.parse(trimmed) else File(trimmed)
            }

            /**
             * Turns a creation time into a relative label. Values from 1 up to 10^10 are read as
             * seconds, so 5,000 becomes 5,000,000 ms, while values at or above the bound are kept
             * as milliseconds.
             */
            private fun formatTime(ms: Long): String {
                // 兼容秒/毫秒两种格式：小于 10^10 视为秒，转为毫秒
                val timeMs = if (ms in 1 until 10_000_000_000L) ms * 1000L else ms
                if (timeMs <= 0) return ""
                val date = Date(timeMs)
                val now = Date()
                // A time in the future gives a negative diff, which lands in the first branch and
                // shows the just-now label.
                val diff = now.time - date.time
                val seconds = diff / 1000
                val minutes = seconds / 60
                val hours = minutes / 60
                val days = hours / 24

                // Integer division truncates: 59 min 59 s shows 59 minutes ago, 90 minutes shows 1
                // hour ago, 47 hours shows the yesterday label, and 48 hours or more shows
                // month-day.
                return when {
                    minutes < 1 -> "刚刚"
                    minutes < 60 -> "${minutes}分钟前"
                    hours < 24 -> "${hours}小时前"
                    days < 2 -> "昨天"
                    else -> {
                        // The pattern has month and day only, so the year is not shown. The
                        // formatter is created per call and not shared between threads.
                        val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
                        sdf.format(date)
                    }
                }
            }
        }

    /**
     * Binds one moment row. bind runs on every rebind of a recycled holder, so most views it
     * touches are first reset or overwritten to avoid showing the previous post's state.
     */
    class VH(val binding: ItemMomentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: UiMoment,
            resolveAvatar: (userId: String, faceUrl: String?) -> Any?,
            resolveName: (userId: String) -> String,
            onLikeClick: ((UiMoment) -> Unit)?,
            onCommentSubmit: ((UiMoment) -> Unit)?
        ) {
            // 加载头像
            val avatarTarget = resolveAvatar(item.post.authorId, item.post.authorFaceUrl)
            // Loading into the view through Glide replaces any request still pending on this
            // ImageView from the earlier binding. The request also follows the view's lifecycle.
            Glide.with(binding.avatarImageView)
                .load(avatarTarget)
                .centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(binding.avatarImageView)
            
            // resolveName may start a background nickname fetch and return the raw id until a name
            // is cached.
            binding.userNameTextView.text = resolveName(item.post.authorId)

            // 时间格式化
            binding.timeTextView.text = formatTime(item.post.createTimeMs)

            // 内容处理
            val content = item.post.text.trim()
            // Blank content hides the text view, but the trimmed text is still assigned.
            binding.contentTextView.visibility = if (content.isNotBlank()) View.VISIBLE else View.GONE
            binding.contentTextView.text = content

            // 图片处理
            val imageUrls = item.post.mediaUri?.trim().orEmpty()

            if (imageUrls.isNotBlank()) {
                binding.imagesRecyclerView.visibility = View.VISIBLE

                // 迁移旧的媒体地址
                val urls = imageUrls.split(",").map {
                    com.example.bluechat.util.AvatarCache.migrateUrl(it.trim())
                }.filter { it.isNotBlank() }
                
                // Set up RecyclerView with grid layout based on number of images
                val spanCount = when {
                    urls.size == 1 -> 1
                    urls.size == 2 || urls.size == 4 -> 2
                    else -> 3
                }
                
                // A new layout manager and adapter are built on each bind, so nothing from the
                // previous post's grid survives recycling.
                binding.imagesRecyclerView.layoutManager = GridLayoutManager(itemView.context, spanCount)
                val mediaType = item.post.mediaType
                binding.imagesRecyclerView.adapter = MomentImagesAdapter(
                    urls, 
                    spanCount, 
                    mediaType,
                    onImageClick = { url, allUrls, position ->
                        val intent = Intent(itemView.context, ImagePreviewActivity::class.java)
                        intent.putExtra("image_url", url)
                        itemView.context.startActivity(intent)
                    },
                    onVideoClick = { videoUrl ->
                        val intent = Intent(itemView.context, VideoPlayerActivity::class.java)
                        intent.putExtra("video_url", videoUrl)
                        itemView.context.startActivity(intent)
                    }
                )
            } else {
                binding.imagesRecyclerView.visibility = View.GONE
            }

            // 底部按钮状态
            val selfUserId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
            // The heart is reset to the unliked look before the async lookup, so a recycled row
            // does not keep the previous post's state while the query runs. The tag names the post
            // the row shows now, so a lookup still running for an earlier post leaves the heart.
            binding.likeButton.setImageResource(R.drawable.ic_heart)
            binding.likeButton.setColorFilter(itemView.context.getColor(R.color.gray_500))
            binding.likeButton.tag = item.post.postId

            if (selfUserId.isNotBlank()) {
                // 加载点赞状态
                (itemView.context as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.IO) {
                    val db = ChatDatabase.get(itemView.context.applicationContext)
                    // listByPost is keyed by the viewer and the post. The post counts as liked
                    // when any returned row carries the viewer's id.
                    val likes = db.momentsLikeDao().listByPost(selfUserId, item.post.postId)
                    val isLiked = likes.any { it.userId == selfUserId }
                    withContext(Dispatchers.Main) {
                        if (binding.likeButton.tag != item.post.postId) return@withContext
                        val heartResId = if (isLiked) R.drawable.ic_heart_filled else R.drawable.ic_heart
                        val colorResId = if (isLiked) R.color.red_600 else R.color.gray_500
                        binding.likeButton.setImageResource(heartResId)
                        binding.likeButton.setColorFilter(itemView.context.getColor(colorResId))
                    }
                }
            }
            binding.likeButton.setOnClickListener {
                onLikeClick?.invoke(item)
            }
            // A zero count shows an empty label instead of 0.
            binding.likeCountTextView.text = if (item.likeCount > 0) "${item.likeCount}" else ""

            // 评论按钮
            binding.commentButton.setOnClickListener {
                // 切换评论输入框显示/隐藏
                if (binding.commentInputContainer.visibility == View.VISIBLE) {
                    binding.commentInputContainer.visibility = View.GONE
                    // Hide keyboard
                    val imm = itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(binding.commentEditText.windowToken, 0)
                } else {
                    binding.commentInputContainer.visibility = View.VISIBLE
                    // Request focus and show keyboard
                    binding.commentEditText.requestFocus()
                    // The keyboard request is posted so it runs after the container becomes
                    // visible and the EditText holds focus.
                    binding.commentEditText.post {
                        val imm = itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.showSoftInput(binding.commentEditText, InputMethodManager.SHOW_IMPLICIT)
                    }
                    // 延迟滚动，等待键盘弹出后再滚动
                    binding.commentEditText.postDelayed({
                        // itemView.parent is the feed RecyclerView only while the row is attached.
                        // If the row was detached during the delay, no scroll happens.
                        val recyclerView = itemView.parent as? RecyclerView
                        if (recyclerView != null) {
                            // bindingAdapterPosition is read when the delayed block runs, so it
                            // gives the row's position at that moment.
                            recyclerView.smoothScrollToPosition(bindingAdapterPosition)
                            // 再次延迟确保滚动到评论输入框位置
                            binding.commentInputContainer.postDelayed({
                                // The rectangle is in the container's own coordinates, so
                                // requestRectangleOnScreen asks the parents to scroll until the
                                // whole input container is visible.
                                val rect = Rect(0, 0, binding.commentInputContainer.width, binding.commentInputContainer.height)
                                binding.commentInputContainer.requestRectangleOnScreen(rect, false)
                            }, 300)
                        }
                    }, 200)
                }
            }
            binding.commentCountTextView.text = if (item.commentCount > 0) "${item.commentCount}" else ""

            // 发送评论
            binding.sendCommentButton.setOnClickListener {
                // Blank or whitespace-only text does nothing, and the input stays open.
                val commentText = binding.commentEditText.text.toString().trim()
                if (commentText.isNotEmpty()) {
                    // 通知 Fragment 处理评论添加
                    val activity = itemView.context as? FragmentActivity
                    if (activity != null) {
                        // The text goes to the first MomentsFragment in the host activity's
                        // fragment manager or, as NewsFragment hosts it, in a child manager. If
                        // none is found, the input is still cleared and hidden.
                        val fragment = activity.supportFragmentManager.fragments
                            .flatMap { listOf(it) + it.childFragmentManager.fragments }
                            .firstOrNull { it is MomentsFragment }
                        (fragment as? MomentsFragment)?.addComment(item.post, commentText)
                    }
                    // The input is cleared and hidden whether or not a fragment took the comment.
                    binding.commentEditText.setText("")
                    binding.commentInputContainer.visibility = View.GONE
                    // Hide keyboard
                    val imm = itemView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(binding.commentEditText.windowToken, 0)
                }
            }

            // 显示评论: cleared first so a recycled row never shows another post's comments
            binding.commentsContainer.removeAllViews()
            // The container is tagged with the postId it now belongs to before the asynchronous
            // comment load starts.
            binding.commentsContainer.tag = item.post.postId
            (itemView.context as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.IO) {
                loadCommentsForPost(itemView.context.applicationContext, item.post, binding.commentsContainer, resolveName)
            }

            // 隐藏评论输入框（默认隐藏）
            binding.commentInputContainer.visibility = View.GONE
        }
        }
    }

    /**
     * Created in onViewCreated. refreshMoments, loadMomentsFromDatabase and the nickname callback
     * read it, so they must not run before that point.
     */
    internal lateinit var adapter: MomentsAdapter
    /**
     * Replaced wholesale by loadFriendIds's success callback. It stays empty until the first
     * successful load, so until then only the viewer's own posts pass the feed filter.
     */
    private var friendIds: Set<String> = emptySet()
    private var pendingMediaType: String = "none"
    private var pendingMediaUri: Uri? = null
    private var createDialogPreviewFrame: View? = null
    private var createDialogPreviewImage: ImageView? = null
    private var createDialogPreviewBadge: TextView? = null

    // Activity Result Launchers
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            result.data?.data?.let { uri ->
                setPendingMedia("image", uri)
            }
        }
    }

    private val pickVideoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            result.data?.data?.let { uri ->
                setPendingMedia("video", uri)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMomentsBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Clearing _binding here is what the asynchronous callbacks test to detect that the view has
     * been destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Friends and the feed reload on every return, for example after PostMomentActivity closes.
     * loadFriendIds is asynchronous, so this refresh may still filter with the previous friend
     * set; the feed is filtered again once the friends arrive.
     */
    override fun onResume() {
        super.onResume()
        loadFriendIds()
        refreshMoments()
        // Marks the moments badge as seen whenever the feed comes into view.
        MomentsSyncManager.clearMomentsBadge(requireContext())
        // 检查是否有更新的本地头像可用
        refreshSelfAvatar()
    }

    /**
     * Reloads the header avatar only when a cached path or URL exists, so a null result keeps
     * whatever image is already showing. getSelfAvatarPath may also start a one-time fetch that
     * updates the header later. The name is refreshed from the same resolver the rows use.
     */
    private fun refreshSelfAvatar() {
        val b = _binding ?: return
        val cached = getSelfAvatarPath()
        if (cached != null) {
            Glide.with(b.ivProfileAvatar)
                .load(cached)
                .centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder)
                .error(R.drawable.ic_avatar_placeholder)
                .into(b.ivProfileAvatar)
        }
        // 刷新名字
        val selfId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (selfId.isNotBlank()) {
            b.tvProfileName.text = resolveNameForUser(selfId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambdas go through the fragment's resolvers, so the rows share nicknameCache and the
        // avatar caches with the header.
        adapter = MomentsAdapter(
            resolveAvatar = { userId, faceUrl -> resolveAvatarForUser(userId, faceUrl) },
            resolveName = { userId -> resolveNameForUser(userId) }
        ).apply {
            // With onItemClick null, tapping a row does nothing. Only the like hook does work
            // here.
            onItemClick = null
            onLikeClick = { item ->
                toggleLike(item.post)
            }
            onCommentClick = { }
            onShareClick = { }
        }
        binding.rvMoments.layoutManager = LinearLayoutManager(requireContext())
        binding.rvMoments.adapter = adapter

        // SwipeRefreshLayout 下拉刷新
        binding.swipeRefresh.setColorSchemeResources(
            R.color.red_600, R.color.red_400, R.color.red_300
        )
        // The spinner is turned off by loadMomentsFromDatabase, or right away by refreshMoments
        // when no user is logged in.
        binding.swipeRefresh.setOnRefreshListener {
            refreshMoments()
        }

        // 加载好友列表用于过滤动态
        loadFriendIds()

        // 右上角 + 号按钮，启动发布 Activity
        binding.ivAdd.setOnClickListener {
            val intent = Intent(requireContext(), PostMomentActivity::class.java)
            startActivity(intent)
        }

        // 设置个人资料头部
        val selfUserId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        // A blank id resolves to "Unknown".
        binding.tvProfileName.text = resolveNameForUser(selfUserId)
        val selfAvatarPath = getSelfAvatarPath()
        // With a null path, the avatar placeholder drawable shows until the fetch started by
        // getSelfAvatarPath supplies a URL.
        Glide.with(binding.ivProfileAvatar)
            .load(selfAvatarPath)
            .centerCrop()
            .placeholder(R.drawable.ic_avatar_placeholder)
            .error(R.drawable.ic_avatar_placeholder)
            .into(binding.ivProfileAvatar)
        // The cover loads from a fixed remote address with no placeholder or error image.
        Glide.with(binding.ivCover)
            .load("https://images.unsplash.com/photo-1519681393784-d120267933ba?ixlib=rb-4.0.3&ixid=MnwxMjA3fDB8MHxwaG90by1wYWdlfHx8fGVufDB8fHx8&auto=format&fit=crop&w=1770&q=80")
            .centerCrop()
            .into(binding.ivCover)

        refreshMoments()
    }

    /**
     * 加载好友ID列表（用于过滤动态）
     */
    private fun loadFriendIds() {
        // 获取好友管理器
        val friendshipManager = runCatching {
            // Gets the friendship manager reflectively: a public no-arg getFriendshipManager if
            // present, otherwise a field on the client's own class named friendshipManager in any
            // letter case. Any exception or a null result ends the load quietly, and friendIds
            // keeps its previous value.
            val client = OpenIMClient.getInstance()
            val method = client.javaClass.methods.firstOrNull {
                it.name == "getFriendshipManager" && it.parameterTypes.isEmpty()
            }
            if (method != null) {
                method.invoke(client)
            } else {
                client.javaClass.declaredFields.firstOrNull { it.name.equals("friendshipManager", ignoreCase = true) }
                    ?.apply { isAccessible = true }
                    ?.get(client)
            }
        }.getOrNull() ?: return

        val listener = object : OnBase<Any> {
            override fun onSuccess(data: Any?) {
                // The result may be a list or an object wrapping one. The wrapper properties
                // friendInfoList, friendList, data, list and result are tried in that order, and
                // the first that is a List is used. Anything else yields an empty list, which
                // empties friendIds.
                val list = when (data) {
                    is List<*> -> data
                    null -> null
                    else -> listOf("friendInfoList", "friendList", "data", "list", "result").firstNotNullOfOrNull {
                        getAnyProperty(data, it) as? List<*>
                    }
                }?.filterNotNull().orEmpty()
                val ids = mutableSetOf<String>()
                list.forEach { item ->
                    val userId = listOf("userID", "userId", "friendUserID", "uid").firstNotNullOfOrNull {
                        getStringProperty(item, it)
                    } ?: return@forEach
                    ids.add(userId)
                    // 提取备注/昵称，后续用于显示
                    val nickname = listOf("remark", "nickname", "nickName", "name").firstNotNullOfOrNull {
                        getStringProperty(item, it)
                    }
                    if (!nickname.isNullOrBlank()) {
                        nicknameCache[userId.trim()] = nickname.trim()
                    }
                }
                friendIds = ids
                Log.d("MomentsFragment", "loadFriendIds loaded ${ids.size} friends, ${nicknameCache.size} nicknames")
                // The feed may have been filtered before the friends arrived: filter it again.
                val appCtx = context?.applicationContext ?: return
                val owner = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
                if (_binding != null && owner.isNotBlank()) {
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { loadMomentsFromDatabase(appCtx, owner) }
                }
            }

            // Only logs. friendIds and nicknameCache keep their previous contents.
            override fun onError(code: Int, error: String?) {
                Log.w("MomentsFragment", "loadFriendIds failed($code): ${error.orEmpty()}")
            }
        }

        // The return inside runCatching leaves loadFriendIds when no fitting method exists.
        // Exceptions from the reflective call are swallowed.
        runCatching {
            val method = resolveGetFriendListMethod(friendshipManager) ?: return
            invokeGetList(friendshipManager, method, listener)
        }
    }

    /**
     * Picks the method most likely to list friends. Its lowercased name must start with get and
     * contain friend and list but not application or request, and it must take an OnBase
     * parameter. Each candidate scores 100, 99 or 98 for an exact match with the order list, plus
     * 50, 49 or 48 for the first entry it contains, plus 5 for three or fewer parameters, minus 1
     * per Int or Long parameter. getFriendList(OnBase) scores 100 + 50 + 5 = 155, and
     * getFriendListPage(OnBase, int, int) scores 99 + 50 + 5 - 2 = 152. With no candidates the
     * result is null, and maxBy keeps the first of equal scores.
     */
    private fun resolveGetFriendListMethod(friendshipManager: Any): Method? {
        return friendshipManager.javaClass.methods
            .filter { method ->
                val n = method.name.lowercase()
                n.startsWith("get") &&
                    n.contains("friend") &&
                    n.contains("list") &&
                    !n.contains("application") &&
                    !n.contains("request") &&
                    method.parameterCount >= 1 &&
                    method.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
            }
            .takeIf { it.isNotEmpty() }
            ?.maxBy { candidate ->
                val order = listOf("getfriendlist", "getfriendlistpage", "getfriendlistbypage")
                val n = candidate.name.lowercase()
                val exact = order.indexOf(n).let { if (it >= 0) 100 - it else 0 }
                val partial = order.indexOfFirst { n.contains(it) }.let { if (it >= 0) 50 - it else 0 }
                val numericPenalty = candidate.parameterTypes.count {
                    it == Int::class.javaPrimitiveType || it == Int::class.javaObjectType ||
                        it == Long::class.javaPrimitiveType || it == Long::class.javaObjectType
                }
                exact + partial + (if (candidate.parameterCount <= 3) 5 else 0) - numericPenalty
            }
    }

    /**
     * Builds an argument array for m. The listener goes in the first OnBase-typed slot, or the
     * last slot if there is none. Every other slot gets a neutral value: 0, 0L, false, an empty
     * string, an empty list, a no-arg instance of the type, or null if that instance cannot be
     * built. For example, (OnBase, int, int) is called with (listener, 0, 0).
     */
    private fun invokeGetList(manager: Any, m: Method, base: OnBase<Any>) {
        val types = m.parameterTypes
        val baseIndex = types.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }
        val args = arrayOfNulls<Any>(m.parameterCount)
        val callbackIndex = if (baseIndex >= 0) baseIndex else m.parameterCount - 1
        args[callbackIndex] = base
        for (i in types.indices) {
            if (i == callbackIndex) continue
            val type = types[i]
            args[i] = when {
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> 0
                type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> 0L
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> false
                type == String::class.java -> ""
                List::class.java.isAssignableFrom(type) -> emptyList<Any>()
                else -> runCatching { type.getDeclaredConstructor().newInstance() }.getOrNull()
            }
        }
        // Exceptions from invoke propagate to the caller's runCatching.
        m.invoke(manager, *args)
    }

    /**
     * Uses toString, so a number or any other non-null property value comes back as text. The
     * result is null when the property is absent.
     */
    private fun getStringProperty(any: Any?, name: String): String? {
        return getAnyProperty(any, name)?.toString()
    }

    /**
     * Looks first for a public no-arg method named exactly name, or get plus the capitalised name
     * in any letter case, so userID matches getUserID or getUserId. Failing that, it tries a field
     * declared on the object's own class with that name in any case; inherited fields are not
     * searched. Any reflection error gives null.
     */
    private fun getAnyProperty(any: Any?, name: String): Any? {
        if (any == null) return null
        return runCatching {
            val method = any.javaClass.methods.firstOrNull { m ->
                m.parameterTypes.isEmpty() &&
                    (m.name == name || m.name.equals("get" + name.replaceFirstChar { it.uppercaseChar() }, ignoreCase = true))
            }
            // These returns leave getAnyProperty directly, because runCatching is inline.
            if (method != null) return method.invoke(any)
            val field = any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: return null
            field.isAccessible = true
            field.get(any)
        }.getOrNull()
    }

    /**
     * With no logged-in user, it empties the list and shows the empty view at once. Otherwise the
     * local load always runs. When the backend reports it is available, the sync callback starts a
     * second load, so the list can be submitted twice.
     */
    internal fun refreshMoments() {
        val owner = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (owner.isBlank()) {
            adapter.submitList(emptyList())
            binding.tvEmpty.visibility = View.VISIBLE
            binding.swipeRefresh.isRefreshing = false
            return
        }

        // Needs a view: viewLifecycleOwner throws when there is none, and this coroutine is
        // cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val appCtx = requireContext().applicationContext

            // 优先从后端同步最新朋友圈数据
            if (MomentsBackendService.isBackendAvailable()) {
                // The callback reloads in a new CoroutineScope that is not tied to any lifecycle,
                // so that load can finish after the view is gone. The _binding check in
                // loadMomentsFromDatabase then skips the UI update.
                MomentsBackendService.syncMoments(appCtx) { success, message ->
                    if (success) {
                        Log.d("MomentsFragment", "后端同步完成，刷新本地数据: $message")
                    } else {
                        Log.w("MomentsFragment", "后端同步失败: $message")
                    }
                    // 不论同步成功失败，都用本地数据展示
                    CoroutineScope(Dispatchers.IO).launch {
                        loadMomentsFromDatabase(appCtx, owner)
                    }
                }
            }

            // 始终加载本地数据
            loadMomentsFromDatabase(appCtx, owner)
        }
    }

    /**
     * Reads at most the 50 newest posts for owner, then keeps the owner's own and those by current
     * friends. The filter runs after the limit, so fewer than 50 may show. Each post costs two
     * count queries. The friend filter runs on the main thread at display time, so a load that
     * started before the friends arrived and ends last still shows their posts.
     */
    internal suspend fun loadMomentsFromDatabase(appCtx: Context, owner: String) {
            val db = ChatDatabase.get(appCtx)
            val postDao = db.momentsPostDao()
            val likeDao = db.momentsLikeDao()
            val commentDao = db.momentsCommentDao()

        // Posts and counts are all keyed by owner, the logged-in id passed in.
        val posts = postDao.listLatest(owner, 50)
            val all = posts.map { p ->
                UiMoment(
                    post = p,
                    likeCount = likeDao.countByPost(owner, p.postId),
                    commentCount = commentDao.countByPost(owner, p.postId)
                )
            }

            withContext(Dispatchers.Main) {
        // 如果 Fragment 已被销毁，跳过 UI 更新（防止 NPE）
        if (_binding == null) return@withContext
                val uiList = all.filter { it.post.authorId == owner || friendIds.contains(it.post.authorId) }
                adapter.submitList(uiList)
                binding.tvEmpty.visibility = if (uiList.isEmpty()) View.VISIBLE else View.GONE
                // Ends the pull-to-refresh spinner on every completed load, whether or not a swipe
                // started it.
                binding.swipeRefresh.isRefreshing = false
            }
    }

    private fun showCreateMomentDialog() {
        setPendingMedia("none", null)
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val editText = EditText(requireContext()).apply {
            hint = "分享你的想法..."
            minLines = 3
            setBackgroundResource(android.R.drawable.edit_text)
        }
        container.addView(editText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 24 })

        val previewFrame = FrameLayout(requireContext()).apply {
            visibility = View.GONE
        }
        val previewImage = ImageView(requireContext()).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = FrameLayout.LayoutParams(200, 200)
        }
        val previewBadge = TextView(requireContext()).apply {
            setBackgroundColor(0x88000000.toInt())
            setTextColor(Color.WHITE)
            textSize = 12f
            setPadding(8, 4, 8, 4)
            layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = android.view.Gravity.BOTTOM or android.view.Gravity.END }
        }
        previewFrame.addView(previewImage)
        previewFrame.addView(previewBadge)
        container.addView(previewFrame, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 16 })

        createDialogPreviewFrame = previewFrame
        createDialogPreviewImage = previewImage
        createDialogPreviewBadge = previewBadge

        // 媒体选择按钮
        val mediaButtonsRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val btnImage = TextView(requireContext()).apply {
            text = "📷 图片"
            textSize = 14f
            setPadding(24, 16, 24, 16)
            setOnClickListener { openImageAlbum() }
        }
        val btnVideo = TextView(requireContext()).apply {
            text = "📹 视频"
            textSize = 14f
            setPadding(24, 16, 24, 16)
            setOnClickListener { openVideoAlbum() }
        }
        mediaButtonsRow.addView(btnImage)
        mediaButtonsRow.addView(btnVideo)
        container.addView(mediaButtonsRow)

        AlertDialog.Builder(requireContext())
            .setTitle("发布朋友圈")
            .setView(container)
            .setNegativeButton("取消") { dialog, _ ->
                createDialogPreviewFrame = null
                createDialogPreviewImage = null
                createDialogPreviewBadge = null
                dialog.dismiss()
            }
            .setPositiveButton("发布") { dialog, _ ->
                val text = editText.text?.toString()?.trim().orEmpty()
                if (text.isBlank() && pendingMediaUri == null) {
                    showToast("请输入内容或选择图片/视频")
                    return@setPositiveButton
                }
                publishMoment(text, pendingMediaType, pendingMediaUri)
                createDialogPreviewFrame = null
                createDialogPreviewImage = null
                createDialogPreviewBadge = null
                dialog.dismiss()
            }
            .setOnDismissListener {
                createDialogPreviewFrame = null
                createDialogPreviewImage = null
                createDialogPreviewBadge = null
            }
            .show()
    }

    private fun openImageAlbum() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        pickImageLauncher.launch(intent)
    }

    private fun openVideoAlbum() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        pickVideoLauncher.launch(intent)
    }

    private fun setPendingMedia(type: String, uri: Uri?) {
        pendingMediaType = type
        pendingMediaUri = uri

        createDialogPreviewFrame?.let { frame ->
            createDialogPreviewImage?.let { image ->
                createDialogPreviewBadge?.let { badge ->
                    if (uri != null) {
                        frame.visibility = View.VISIBLE
                        badge.text = if (type == "video") "视频" else "图片"
                        when (type) {
                            "video" -> image.setImageResource(R.drawable.ic_avatar_placeholder)
                            else -> Glide.with(image).load(uri).centerCrop().into(image)
                        }
                    } else {
                        frame.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun publishMoment(text: String, mediaType: String, mediaUri: Uri?) {
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (userId.isBlank()) {
            showToast("请先登录")
            return
        }

        // 显示加载提示
        val context = requireContext()
        val progressDialog = ProgressDialog(context).apply {
            setMessage("正在发布...")
            setCancelable(false)
            show()
        }

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // 有媒体时先复制到应用私有目录
            val mediaPath = if (mediaUri != null && mediaType != "none") {
                copyUriToMomentsFiles(mediaUri, mediaType)
            } else {
                null
            }

            val now = System.currentTimeMillis()
            val post = MomentsPostEntity(
                ownerUserId = userId,
                postId = "post_$now",
                authorId = userId,
                authorFaceUrl = getSelfAvatarUrl(),
                text = text,
                mediaUri = mediaPath,
                mediaType = if (mediaPath != null) mediaType else "none",
                createTimeMs = now
            )
            ChatDatabase.get(context.applicationContext).momentsPostDao().upsert(post)

            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                showToast("发布成功")
                if (_binding != null) {
                    refreshMoments()
                }
            }
        }
    }

    /**
     * Copies the content at uri into filesDir/moments_media under a name stamped with the current
     * milliseconds and returns the absolute path. The extension comes from mediaType: .mp4 for
     * "video", .jpg for anything else. Any exception, including requireContext on a detached
     * fragment, returns null.
     */
    internal fun copyUriToMomentsFiles(uri: Uri, mediaType: String): String? {
        return try {
            val ctx = requireContext()
            val ext = if (mediaType == "video") ".mp4" else ".jpg"
            val dir = File(ctx.filesDir, "moments_media").apply {
                mkdirs()
            }
            val outFile = File(dir, "moment_${System.currentTimeMillis()}$ext")
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output)
                }
            }
            outFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Flips the viewer's like. If a like row exists, it deletes it locally and on the backend.
     * Otherwise it stores a new like carrying the viewer's remote avatar URL, or null, and the
     * current time, then saves it to the backend. The feed reload afterwards updates the count,
     * and rebinding rows re-queries the heart state.
     */
    private fun toggleLike(post: MomentsPostEntity) {
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (userId.isBlank()) return
        // Read before the launch because getSelfAvatarUrl calls requireContext.
        val selfAvatarPath = getSelfAvatarUrl()

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val db = ChatDatabase.get(requireContext().applicationContext)
            val likeDao = db.momentsLikeDao()
            val likes = likeDao.listByPost(userId, post.postId)
            // One matching row is enough to count as liked.
            val hasLiked = likes.any { it.userId == userId }
            val now = System.currentTimeMillis()
            if (hasLiked) {
                likeDao.delete(userId, post.postId, userId)
                // 同步到服务器
                MomentsBackendService.deleteLike(post.postId, userId)
            } else {
                val likeEntity = MomentsLikeEntity(
                    userId,
                    post.postId,
                    userId,
                    selfAvatarPath,
                    now
                )
                likeDao.upsert(likeEntity)
                // 同步到服务器
                MomentsBackendService.saveLike(likeEntity)
            }
            withContext(Dispatchers.Main) {
                refreshMoments()
            }
        }
    }

    private fun showCommentDialog(post: MomentsPostEntity) {
        val context = requireContext()
        val input = EditText(context).apply {
            hint = "写评论…"
        }

        AlertDialog.Builder(context)
            .setTitle("评论")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送") { _, _ ->
                val text = input.text?.toString()?.trim().orEmpty()
                if (text.isBlank()) return@setPositiveButton
                addComment(post, text)
            }
            .show()
    }

    /**
     * Public so VH can call it on the MomentsFragment it finds in the host activity. The id joins
     * the current milliseconds with a random suffix from 0 to 99999, for example
     * comment_<ms>_4821, so two comments in the same millisecond seldom share an id. The comment
     * is saved locally, then sent to the backend, then the feed reloads so the count and list
     * update.
     */
    fun addComment(post: MomentsPostEntity, text: String) {
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (userId.isBlank()) return
        // Only an http or https avatar URL, or null, is stored with the comment.
        val selfAvatarPath = getSelfAvatarUrl()
        val commentId = "comment_${System.currentTimeMillis()}_${(Math.random() * 100000).toInt()}"
        val createTime = System.currentTimeMillis()

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val db = ChatDatabase.get(requireContext().applicationContext)
            val commentDao = db.momentsCommentDao()
            val commentEntity = MomentsCommentEntity(
                ownerUserId = userId,
                commentId = commentId,
                postId = post.postId,
                userId = userId,
                userFaceUrl = selfAvatarPath,
                text = text,
                createTimeMs = createTime
            )
            commentDao.upsert(commentEntity)
            // 同步到服务器
            MomentsBackendService.saveComment(commentEntity)
            withContext(Dispatchers.Main) {
                refreshMoments()
            }
        }
    }

    /**
     * Resolves the viewer's avatar for Glide. It reads avatar_path_<id> and falls back to the
     * shared avatar_path key only when the per-user key is missing, since a stored blank value is
     * not null. A value containing :// is migrated and returned, and a local path is returned only
     * if the file exists. Next comes AvatarCache's entry. Otherwise it starts a one-time fetch and
     * returns null.
     */
    private fun getSelfAvatarPath(): String? {
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (userId.isBlank()) return null
        val sp = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        val cached = sp.getString("avatar_path_$userId", null)?.trim()
            ?: sp.getString("avatar_path", null)?.trim().orEmpty()
        if (cached.isNotBlank()) {
            // 可能是本地路径，也可能是远程 URL，都可以直接给 Glide
            if (cached.contains("://")) {
                return com.example.bluechat.util.AvatarCache.migrateUrl(cached)
            }
            if (File(cached).exists()) return cached
        }
        // 从全局缓存获取
        val memCached = AvatarCache.get(userId)
        if (!memCached.isNullOrBlank()) {
            // Writes the cache hit back to preferences so the next call finds it without
            // AvatarCache.
            sp.edit().putString("avatar_path_$userId", memCached).apply()
            return memCached
        }
        // 缓存为空，异步从服务器拉取
        fetchSelfAvatarAsync(userId)
        return null
    }

    /**
     * Allows the fetch once per fragment instance; the flag is never reset.
     */
    private var selfAvatarFetchTriggered = false

    private fun fetchSelfAvatarAsync(userId: String) {
        if (selfAvatarFetchTriggered) return
        selfAvatarFetchTriggered = true
        // isAdded is checked before context is used. The header update runs on the fragment's
        // lifecycle scope and stops if the view is gone.
        AvatarCache.getOrFetch(userId) { url ->
            if (!url.isNullOrBlank() && isAdded) {
                // 缓存到本地 SP
                runCatching {
                    requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE).edit()
                        .putString("avatar_path_$userId", url).apply()
                }
                // 更新 UI
                lifecycleScope.launch(Dispatchers.Main) {
                    val b = _binding ?: return@launch
                    Glide.with(b.ivProfileAvatar)
                        .load(url)
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar_placeholder)
                        .error(R.drawable.ic_avatar_placeholder)
                        .into(b.ivProfileAvatar)
                }
            }
        }
    }

    /**
     * Unlike getSelfAvatarPath, this returns only http or https URLs and ignores local paths. It
     * is the face URL stored on new likes and comments. Sources are tried in order: AvatarCache,
     * avatar_url_<id>, then avatar_path_<id> or avatar_path. It returns null when none of them
     * holds a URL.
     */
    internal fun getSelfAvatarUrl(): String? {
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (userId.isBlank()) return null
        // 优先全局缓存（服务器URL）
        val memCached = AvatarCache.get(userId)
        if (!memCached.isNullOrBlank() && (memCached.startsWith("http://") || memCached.startsWith("https://"))) {
            return memCached
        }
        // 再查本地SP
        val sp = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        val cachedUrl = sp.getString("avatar_url_$userId", null)?.trim()
        if (!cachedUrl.isNullOrBlank() && (cachedUrl.startsWith("http://") || cachedUrl.startsWith("https://"))) {
            return cachedUrl
        }
        val cached = sp.getString("avatar_path_$userId", null)?.trim()
            ?: sp.getString("avatar_path", null)?.trim()
        if (!cached.isNullOrBlank() && (cached.startsWith("http://") || cached.startsWith("https://"))) {
            return cached
        }
        return null
    }

    private fun showMomentDetail(item: UiMoment) {
    }

    /**
     * Returns what Glide should load for a row's author. The viewer gets getSelfAvatarPath. Other
     * users get AvatarCache's entry, migrated. Failing that, the post's faceUrl is migrated and
     * returned as a string if it contains ://, or as a File if that file exists. On a miss it
     * returns null and asks AvatarCache to fetch, and once a URL arrives the visible rows are
     * rebound.
     */
    private fun resolveAvatarForUser(userId: String, faceUrl: String?): Any? {
        val selfId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty().trim() }.getOrDefault("")
        if (userId == selfId) return getSelfAvatarPath()
        // 优先返回全局缓存的直接URL
        val cached = com.example.bluechat.util.AvatarCache.get(userId)
        if (!cached.isNullOrBlank()) return com.example.bluechat.util.AvatarCache.migrateUrl(cached)
        if (!faceUrl.isNullOrBlank()) {
            val migrated = com.example.bluechat.util.AvatarCache.migrateUrl(faceUrl.trim())
            if (migrated.contains("://")) return migrated
            val f = File(migrated)
            if (f.exists()) return f
        }
        // 缓存未命中，异步获取
        if (userId.isNotBlank()) {
            com.example.bluechat.util.AvatarCache.getOrFetch(userId) { url ->
                if (!url.isNullOrBlank()) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        val b = _binding ?: return@launch
                        // 重新 bind 所有可见 item，刷新头像
                        b.rvMoments.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        return null
    }

    // 昵称缓存 userId -> nickname/remark
    private val nicknameCache: MutableMap<String, String> = mutableMapOf()

    /**
     * Returns a display name. A blank id gives "Unknown". For the viewer, nickname_<id> is tried
     * first, then nickname. Next comes nicknameCache, filled with friend remarks and nicknames.
     * Otherwise the trimmed id is returned after a fetch is requested, whose callback asks the SDK
     * for the user's profile.
     */
    private fun resolveNameForUser(userId: String): String {
        val uid = userId.trim()
        if (uid.isBlank()) return "Unknown"
        // 1. 优先从 SharedPreferences 获取自己的昵称
        val selfUserId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty().trim() }.getOrDefault("")
        if (uid == selfUserId) {
            val sp = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
            val name = sp.getString("nickname_$uid", null)
                ?: sp.getString("nickname", null)
            if (!name.isNullOrBlank()) return name
        }
        // 2. 从昵称缓存获取好友备注/昵称
        nicknameCache[uid]?.let { if (it.isNotBlank()) return it }
        // 3. 触发从服务器拉取昵称
        com.example.bluechat.util.AvatarCache.getOrFetch(uid) { _ ->
            fetchNicknameFromServer(uid)
        }
        return uid
    }

    /**
     * Finds a user manager through a public no-arg getUserInfoManager or getUserManager. It then
     * looks for a two-parameter getUsersInfo that takes a List and an OnBase and calls it with the
     * single id, in whichever order those parameters come. If no manager or method is found, it
     * returns without a request.
     */
    private fun fetchNicknameFromServer(userId: String) {
        val userManager = runCatching {
            val client = OpenIMClient.getInstance()
            listOf("getUserInfoManager", "getUserManager").firstNotNullOfOrNull { name ->
                runCatching { client.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }?.invoke(client) }.getOrNull()
            }
        }.getOrNull() ?: return
        val method = userManager.javaClass.methods.firstOrNull { m ->
            m.name == "getUsersInfo" && m.parameterTypes.size == 2 &&
                m.parameterTypes.any { List::class.java.isAssignableFrom(it) } &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        } ?: return
        val listener = object : OnBase<Any> {
            override fun onSuccess(data: Any?) {
                // A list, null, or a single object are all reduced to a list of entries.
                val list = when (data) {
                    is List<*> -> data.filterNotNull()
                    null -> emptyList<Any>()
                    else -> listOf(data)
                }
                list.forEach { item ->
                    val uid = listOf("userID", "userId").firstNotNullOfOrNull { getStringProperty(item, it) } ?: return@forEach
                    val nickname = listOf("remark", "nickname", "nickName", "name").firstNotNullOfOrNull { getStringProperty(item, it) }
                    if (!nickname.isNullOrBlank()) {
                        nicknameCache[uid.trim()] = nickname.trim()
                        // Each entry that yields a name posts its own full rebind, so ids shown as
                        // placeholders are replaced. The _binding check covers replies that arrive
                        // after the view is destroyed.
                        lifecycleScope.launch(Dispatchers.Main) {
                            if (_binding == null) return@launch
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            // Errors are ignored, and the raw id stays on screen.
            override fun onError(code: Int, error: String?) {}
        }
        runCatching {
            // Detects whether the List parameter comes first so the arguments can be passed in the
            // matching order.
            val useListFirst = List::class.java.isAssignableFrom(method.parameterTypes[0])
            if (useListFirst) method.invoke(userManager, listOf(userId), listener)
            else method.invoke(userManager, listener, listOf(userId))
        }
    }

    /**
     * requireContext throws if the fragment is detached, so call this only while it is attached.
     */
    internal fun showToast(text: String) {
        Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show()
    }

}
