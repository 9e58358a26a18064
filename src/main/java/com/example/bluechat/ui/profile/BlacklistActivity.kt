/*
 * Shows the user's blacklist from the OpenIM SDK and lets them remove entries. onCreate attaches
 * the adapter, then loadBlacklist fetches contacts on the IO dispatcher through
 * getBlacklistFromOpenIM. That method finds the friendship manager and its getBlackList method by
 * reflection, polls until the callback finishes, and maps each returned item to a BlacklistContact
 * with getStringProperty. The activity keeps the contacts in `blacklist` and passes that same list
 * object to BlacklistAdapter. A removal goes through a confirmation dialog and
 * removeBlacklistFromOpenIM, and only on success is the contact dropped locally.
 */
package com.example.bluechat.ui.profile

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityBlacklistBinding
import com.example.bluechat.util.DisplayName
import com.google.android.material.button.MaterialButton
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 黑名单管理页面
 * 功能：
 * 1. 显示已加入黑名单的用户列表
 * 2. 支持移除黑名单操作
 */
class BlacklistActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBlacklistBinding
    /**
     * Created with the activity and attached to the RecyclerView in setupUI, so it exists before
     * any data arrives.
     */
    private val blacklistAdapter = BlacklistAdapter()
    /**
     * The adapter keeps a reference to this list after submitList, so change it only on the main
     * thread and follow each change with submitList or a visibility switch.
     */
    private val blacklist = mutableListOf<BlacklistContact>()

    companion object {
        private const val TAG = "BlacklistActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBlacklistBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupUI()
        // Runs after setupUI so the adapter is already attached when the first submitList happens.
        loadBlacklist()
    }

    private fun setupUI() {
        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 设置 RecyclerView
        binding.rvBlacklist.apply {
            layoutManager = LinearLayoutManager(this@BlacklistActivity)
            adapter = blacklistAdapter
        }

        // 设置点击移除
        blacklistAdapter.onRemoveClick = { contact ->
            showRemoveConfirmDialog(contact)
        }
    }

    /**
     * 加载黑名单数据
     */
    private fun loadBlacklist() {
        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed, so the view updates below are allowed.
        lifecycleScope.launch {
            try {
                // 加载期间隐藏空状态和列表
                binding.layoutEmpty.visibility = View.GONE
                binding.rvBlacklist.visibility = View.GONE

                // The fetch blocks a thread while it polls, so it must stay off the main thread.
                val blacklistData = withContext(Dispatchers.IO) {
                    getBlacklistFromOpenIM()
                }

                // Clearing first makes a reload replace the contents instead of appending
                // duplicates.
                blacklist.clear()
                blacklist.addAll(blacklistData)

                if (blacklist.isEmpty()) {
                    binding.layoutEmpty.visibility = View.VISIBLE
                    binding.rvBlacklist.visibility = View.GONE
                } else {
                    binding.layoutEmpty.visibility = View.GONE
                    binding.rvBlacklist.visibility = View.VISIBLE
                    blacklistAdapter.submitList(blacklist)
                }

            } catch (e: Exception) {
                Log.e(TAG, "加载黑名单失败", e)
                // Any failure shows the same empty state as a blacklist with no entries.
                binding.layoutEmpty.visibility = View.VISIBLE
                binding.rvBlacklist.visibility = View.GONE
            }
        }
    }

    /**
     * 从 OpenIM SDK 获取黑名单数据
     */
    private suspend fun getBlacklistFromOpenIM(): List<BlacklistContact> = withContext(Dispatchers.IO) {
        // Filled from the SDK callback and returned after the wait, so a callback that has not
        // finished by the timeout yields whatever was added so far, possibly nothing.
        val result = mutableListOf<BlacklistContact>()

        try {
            val client = OpenIMClient.getInstance()
            // Without a friendship manager the result is an empty list, which the caller shows as
            // the empty state.
            val friendshipManager = resolveFriendshipManager(client) ?: return@withContext result

            // 使用同步方式获取黑名单
            var completed = false
            // Kept only for logging; the caller cannot tell an error from an empty blacklist.
            var error: String? = null

            val callback = object : OnBase<Any> {
                override fun onError(code: Int, errorMsg: String?) {
                    error = errorMsg
                    completed = true
                }

                override fun onSuccess(data: Any?) {
                    try {
                        // 解析黑名单数据
                        val list = if (data is List<*>) data else emptyList<Any>()
                        list.forEach { item ->
                            if (item != null) {
                                // Both spellings are tried; if neither exists the id becomes ""
                                // and the item is dropped by the blank check below.
                                val userId = getStringProperty(item, "userID")
                                    ?: getStringProperty(item, "userId")
                                    ?: ""
                                val originalName = getStringProperty(item, "nickname")
                                    ?: getStringProperty(item, "nickName")
                                // The shown name is built from the user id and the nickname, which
                                // may be null.
                                val name = DisplayName.of(this@BlacklistActivity, userId, originalName)
                                // An empty avatar makes the adapter show the placeholder image.
                                val avatar = getStringProperty(item, "faceURL")
                                    ?: getStringProperty(item, "faceUrl")
                                    ?: ""
                                if (userId.isNotBlank()) {
                                    result.add(BlacklistContact(userId, name, avatar))
                                }
                            }
                        }
                    } catch (parseEx: Exception) {
                        Log.e(TAG, "解析黑名单数据失败", parseEx)
                    } finally {
                        // Set in finally so the wait loop ends even when parsing throws.
                        completed = true
                    }
                }
            }

            // 使用反射调用 getBlackList 方法（带回调）
            val getBlackListMethod = friendshipManager.javaClass.methods.firstOrNull {
                // Matches by name and one parameter only; if no such method exists, the invoke is
                // skipped and the loop waits the full time before returning an empty list.
                it.name == "getBlackList" && it.parameterTypes.size == 1
            }
            getBlackListMethod?.invoke(friendshipManager, callback)

            // 等待回调完成（简单轮询，最多约 5 秒）
            var waitCount = 0
            // 50 checks × 100 ms caps the wait at about 5 seconds; it returns as soon as either
            // callback sets completed.
            while (!completed && waitCount < 50) {
                Thread.sleep(100)
                waitCount++
            }

            // The SDK error is only logged; the caller still gets an empty list.
            if (error != null) {
                Log.e(TAG, "获取黑名单失败: $error")
            }

        } catch (ex: Exception) {
            Log.e(TAG, "获取黑名单异常", ex)
        }

        result
    }

    /**
     * 显示移除确认对话框
     */
    private fun showRemoveConfirmDialog(contact: BlacklistContact) {
        // Removal happens only on the positive button; the negative button just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("移除黑名单")
            .setMessage("确认将 ${contact.name} 从黑名单中移除？")
            .setPositiveButton("确认移除") { _, _ ->
                removeFromBlacklist(contact)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 从黑名单移除
     */
    private fun removeFromBlacklist(contact: BlacklistContact) {
        lifecycleScope.launch {
            try {
                // 调用 OpenIM SDK 移除黑名单
                val success = withContext(Dispatchers.IO) {
                    removeBlacklistFromOpenIM(contact.id)
                }

                if (success) {
                    // 从本地列表移除
                    blacklist.remove(contact)
                    // When the last entry is removed, the empty layout replaces the list.
                    if (blacklist.isEmpty()) {
                        binding.layoutEmpty.visibility = View.VISIBLE
                        binding.rvBlacklist.visibility = View.GONE
                    } else {
                        blacklistAdapter.submitList(blacklist)
                    }
                } else {
                    // False covers an SDK error, a missing manager or method, and a callback that
                    // did not arrive in time.
                    Toast.makeText(this@BlacklistActivity, "移除失败，请重试", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                // Rethrown so that coroutine cancellation is not reported to the user as a failed
                // removal.
                if (e is CancellationException) throw e
                Log.e(TAG, "移除黑名单失败", e)
                Toast.makeText(this@BlacklistActivity, "移除失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 调用 OpenIM SDK 移除黑名单
     */
    private suspend fun removeBlacklistFromOpenIM(userId: String): Boolean = withContext(Dispatchers.IO) {
        // Becomes true only in onSuccess; a success that arrives after the wait ends is not seen.
        var success = false

        try {
            val client = OpenIMClient.getInstance()
            val friendshipManager = resolveFriendshipManager(client) ?: return@withContext false

            var completed = false

            val callback = object : OnBase<Any> {
                override fun onError(code: Int, errorMsg: String?) {
                    Log.e(TAG, "移除黑名单失败: $errorMsg")
                    completed = true
                }

                override fun onSuccess(data: Any?) {
                    success = true
                    completed = true
                }
            }

            // 使用反射调用 removeBlack 方法
            val removeBlackMethod = friendshipManager.javaClass.methods.firstOrNull {
                // The two-parameter overload is called with the user id and then the callback.
                it.name == "removeBlack" && it.parameterTypes.size == 2
            }
            removeBlackMethod?.invoke(friendshipManager, userId, callback)

            // 等待回调完成
            var waitCount = 0
            // 30 checks × 100 ms caps the wait at about 3 seconds.
            while (!completed && waitCount < 30) {
                Thread.sleep(100)
                waitCount++
            }

        } catch (ex: Exception) {
            Log.e(TAG, "移除黑名单异常", ex)
        }

        success
    }

    // 辅助方法：获取好友管理器
    private fun resolveFriendshipManager(client: Any): Any? {
        // Tries a public no-argument getFriendshipManager first, then a field named
        // friendshipManager declared on the client's own class (not on superclasses), made
        // accessible. Any Throwable gives null.
        return try {
            val method = client.javaClass.methods.firstOrNull { it.name == "getFriendshipManager" && it.parameterTypes.isEmpty() }
            if (method == null) {
                client.javaClass.declaredFields.firstOrNull { it.name == "friendshipManager" }
                    ?.apply { isAccessible = true }
                    ?.get(client)
            } else {
                method.invoke(client)
            }
        } catch (_: Throwable) {
            null
        }
    }

    // 辅助方法：安全获取字符串属性
    private fun getStringProperty(any: Any?, name: String): String? {
        // Called with an SDK item and a property name; returns the value as text, or null when it
        // cannot be found.
        if (any == null) return null
        return try {
            val method = any.javaClass.methods.firstOrNull {
                // Matches a no-argument method named exactly as given or named get plus the
                // capitalized name, ignoring case. For "userID" that is userID() or getUserID(),
                // and getUserId() also matches, so the "userId" fallback in the caller finds the
                // same members.
                it.parameterTypes.isEmpty() && (it.name == name || it.name.equals("get${name.replaceFirstChar { c -> c.uppercaseChar() }}", ignoreCase = true))
            }
            if (method == null) {
                // If no method matches, a field on the item's own class whose name equals the
                // property name, ignoring case, is read instead.
                any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?.apply { isAccessible = true }
                    ?.get(any)
                    ?.toString()
            } else {
                // Non-string values are turned into text with toString; a null return gives null.
                method.invoke(any)?.toString()
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 黑名单联系人数据类
     */
    data class BlacklistContact(
        val id: String,
        val name: String,
        val avatar: String
    )

    /**
     * 黑名单列表适配器
     */
    class BlacklistAdapter : RecyclerView.Adapter<BlacklistAdapter.ViewHolder>() {

        /**
         * Replaced as a whole by submitList and never changed by the adapter itself.
         */
        private var contacts: List<BlacklistContact> = emptyList()
        var onRemoveClick: ((BlacklistContact) -> Unit)? = null

        fun submitList(newList: List<BlacklistContact>) {
            contacts = newList
            // Redraws every row; the adapter does no item-level diffing.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_blacklist_contact, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // position always comes from the range given by getItemCount, so it indexes the
            // current list.
            holder.bind(contacts[position])
        }

        override fun getItemCount() = contacts.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val btnRemove: MaterialButton = itemView.findViewById(R.id.btnRemove)

            fun bind(contact: BlacklistContact) {
                tvName.text = contact.name

                // 显示头像
                if (contact.avatar.isNotBlank()) {
                    // While loading and on failure, the placeholder drawable is shown.
                    Glide.with(ivAvatar)
                        .load(contact.avatar)
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar_placeholder)
                        .error(R.drawable.ic_avatar_placeholder)
                        .into(ivAvatar)
                } else {
                    // Set explicitly so a recycled row does not keep the image of the contact it
                    // showed before.
                    ivAvatar.setImageResource(R.drawable.ic_avatar_placeholder)
                }

                // Reassigned on every bind so a click reports the contact the row currently shows,
                // not one from an earlier binding.
                btnRemove.setOnClickListener {
                    onRemoveClick?.invoke(contact)
                }
            }
        }
    }
}
