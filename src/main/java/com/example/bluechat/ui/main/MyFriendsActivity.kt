/*
 * Shows the signed-in user's friends from the OpenIM SDK. Tapping a friend opens a one-to-one
 * chat, or, when started with the select-mode extra, the user picks up to a limit and the chosen
 * IDs are returned as the activity result. Each onResume calls loadFriends, which finds the
 * friendship manager and a friend-list method by reflection, maps the returned objects into
 * UiFriend through reflective property lookup, and stores them in allFriends. submitFiltered
 * narrows allFriends by the search text for FriendsAdapter. selectedUserIds is shared state: the
 * adapter reads it through isSelected and writes it through onSelectChanged, and updateAction
 * shows its size.
 */
package com.example.bluechat.ui.main

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityMyFriendsBinding
import com.example.bluechat.databinding.ItemConversationListBinding
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.util.DisplayName
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.lang.reflect.Method
import java.util.Locale

class MyFriendsActivity : AppCompatActivity() {

    /**
     * Minimal friend record built from SDK objects. userId is required, while nickname and faceUrl
     * stay null when no matching property exists. Data-class equality drives DIFF's content check.
     */
    private data class UiFriend(
        val userId: String,
        val nickname: String?,
        val faceUrl: String?
    )

    private lateinit var binding: ActivityMyFriendsBinding
    private val adapter = FriendsAdapter()
    /**
     * Unfiltered list sorted by userId. It is replaced as a whole on each successful load and
     * reaches the adapter only through submitFiltered.
     */
    private val allFriends = ArrayList<UiFriend>()
    private var selectMode = false
    /**
     * Insertion-ordered, so the returned IDs list preselected ones first, then later picks in the
     * order they were checked. It is kept apart from allFriends, so selections survive reloads and
     * filtering.
     */
    private val selectedUserIds = linkedSetOf<String>()
    private var maxSelectCount = DEFAULT_MAX_SELECT_COUNT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        selectMode = intent.getBooleanExtra(EXTRA_SELECT_MODE, false)
        maxSelectCount = intent.getIntExtra(EXTRA_MAX_SELECT_COUNT, DEFAULT_MAX_SELECT_COUNT)
        // Preselected IDs replace the current selection and blank ones are dropped. Their count is
        // not checked against maxSelectCount, so if a caller passes more than the limit, nothing
        // further can be checked.
        intent.getStringArrayListExtra(EXTRA_PRESELECTED_USER_IDS)?.let {
            selectedUserIds.clear()
            selectedUserIds.addAll(it.filter { uid -> uid.isNotBlank() })
        }
        binding.ivBack.setOnClickListener { finish() }

        binding.rvFriends.layoutManager = LinearLayoutManager(this)
        binding.rvFriends.adapter = adapter
        adapter.selectMode = selectMode
        adapter.isSelected = { userId -> selectedUserIds.contains(userId) }
        // Called from a row's checkbox listener, after the box has already changed state.
        adapter.onSelectChanged = { userId, checked ->
            if (checked) {
                // At the limit the add is refused. The box already shows checked, so notifying the
                // row rebinds it, and bind reads isSelected (false here) and unchecks it.
                if (selectedUserIds.size >= maxSelectCount) {
                    toast("最多选择 $maxSelectCount 人")
                    val idx = adapter.currentList.indexOfFirst { it.userId == userId }
                    if (idx >= 0) adapter.notifyItemChanged(idx)
                } else {
                    selectedUserIds.add(userId)
                    updateAction()
                }
            } else {
                selectedUserIds.remove(userId)
                updateAction()
            }
        }
        adapter.onItemClick = { friend -> if (selectMode) {
            val nextChecked = !selectedUserIds.contains(friend.userId)
            if (nextChecked && selectedUserIds.size >= maxSelectCount) {
                toast("最多选择 $maxSelectCount 人")
            } else {
                if (nextChecked) selectedUserIds.add(friend.userId) else selectedUserIds.remove(friend.userId)
                val idx = adapter.currentList.indexOfFirst { it.userId == friend.userId }
                if (idx >= 0) adapter.notifyItemChanged(idx)
                updateAction()
            }
        } else openChat(friend) }
        binding.tvTitle.text = if (selectMode) "选择好友 (已选 ${selectedUserIds.size}/$maxSelectCount)" else "我的好友"
        binding.tvAction.visibility = if (selectMode) View.VISIBLE else View.GONE
        // Returns a copy of the selection as an ArrayList under RESULT_SELECTED_USER_IDS.
        // updateAction disables this button while nothing is selected.
        binding.tvAction.setOnClickListener {
            setResult(RESULT_OK, Intent().apply {
                putStringArrayListExtra(RESULT_SELECTED_USER_IDS, ArrayList(selectedUserIds))
            })
            finish()
        }
        // Sets the title and button from the preselected count, which overwrites the select-mode
        // title set above.
        updateAction()

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Runs on every edit and filters the most recently loaded allFriends.
            override fun afterTextChanged(s: Editable?) {
                submitFiltered(s?.toString().orEmpty())
            }
        })
    }

    /**
     * Does nothing outside select mode, where the title stays fixed. Example: with 3 selected and
     * a limit of 100, the title shows 3/100 and the button shows the count, enabled at full alpha.
     * At 0 the button is disabled and dimmed to half alpha.
     */
    private fun updateAction() {
        if (!selectMode) return
        val selected = selectedUserIds.size
        binding.tvTitle.text = "选择好友 (已选 $selected/$maxSelectCount)"
        binding.tvAction.text = if (selected > 0) "完成($selected)" else "完成"
        binding.tvAction.isEnabled = selected > 0
        binding.tvAction.alpha = if (selected > 0) 1f else 0.5f
    }

    /**
     * Reloads every time the activity returns to the foreground. The search text and selections
     * are kept and applied again to the new list.
     */
    override fun onResume() {
        super.onResume()
        loadFriends()
    }

    private fun loadFriends() {
        // Stops here, with the login prompt already shown, when no user ID is available.
        requireLoginUserId() ?: return
        val client = OpenIMClient.getInstance()
        val friendshipManager = resolveFriendshipManager(client)
        if (friendshipManager == null) {
            showEmpty(true, "IM 未就绪，无法加载好友")
            return
        }

        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                showEmpty(true, "加载好友失败($code)：${error.orEmpty()}")
            }

            override fun onSuccess(data: Any?) {
                // Accepts either a bare list or a wrapper object. For a wrapper, it tries the
                // property names in order and takes the first value that is a List. Null, or a
                // wrapper with no such list, yields an empty list.
                val listAny = when (data) {
                    is List<*> -> data
                    null -> null
                    else -> {
                        getAnyProperty(data, "friendInfoList") as? List<*>
                            ?: getAnyProperty(data, "friendList") as? List<*>
                            ?: getAnyProperty(data, "data") as? List<*>
                            ?: getAnyProperty(data, "list") as? List<*>
                            ?: getAnyProperty(data, "result") as? List<*>
                    }
                }.orEmpty()
                    .filterNotNull()

                // Items with none of the ID properties are dropped. Sorting by userId keeps the
                // order stable between loads.
                val ui = listAny.mapNotNull { item ->
                    val userId = item.getStringProperty("userID")
                        ?: item.getStringProperty("userId")
                        ?: item.getStringProperty("friendUserID")
                        ?: item.getStringProperty("uid")
                    userId ?: return@mapNotNull null
                    UiFriend(
                        userId = userId,
                        nickname = item.getStringProperty("nickname")
                            ?: item.getStringProperty("nickName")
                            ?: item.getStringProperty("name"),
                        faceUrl = item.getStringProperty("faceURL")
                            ?: item.getStringProperty("faceUrl")
                            ?: item.getStringProperty("avatar")
                    )
                }.sortedBy { it.userId }

                allFriends.clear()
                allFriends.addAll(ui)
                // Applies the current search text again so a reload does not clear an active
                // filter.
                submitFiltered(binding.etSearch.text?.toString().orEmpty())
            }
        }

        // Failing to find or call the method, including exceptions thrown by invoke, shows the
        // incompatibility message. Errors the SDK reports itself arrive through onError instead.
        runCatching {
            val m = resolveGetFriendListMethod(friendshipManager)
                ?: throw NoSuchMethodException("getFriendList")
            invokeGetList(friendshipManager, m, cb)
        }.onFailure {
            showEmpty(true, "加载好友失败：接口不兼容")
        }
    }

    private fun submitFiltered(query: String) {
        val q = query.trim().lowercase(Locale.getDefault())
        // Matching is a case-insensitive substring test on userId or nickname. Example: the query
        // " Ab " becomes "ab" and matches userId "xAbc" or nickname "ABle". A blank query passes a
        // copy of allFriends, so later in-place changes to allFriends do not alter the submitted
        // list.
        val filtered = if (q.isBlank()) allFriends.toList() else allFriends.filter { f ->
            f.userId.lowercase(Locale.getDefault()).contains(q) ||
                (f.nickname?.lowercase(Locale.getDefault())?.contains(q) == true)
        }
        adapter.submitList(filtered)
        // The message depends on whether the list is empty because there are no friends or because
        // the search found no match.
        showEmpty(filtered.isEmpty(), if (q.isBlank()) "暂无好友" else "未找到相关好友")
    }

    /**
     * Shows either the message or the list, never both. The text is written even when it is being
     * hidden.
     */
    private fun showEmpty(show: Boolean, msg: String) {
        binding.tvEmpty.text = msg
        binding.tvEmpty.visibility = if (show) View.VISIBLE else View.GONE
        binding.rvFriends.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Asks the conversation manager for the conversation with this friend. Once the SDK returns
     * it, starts ChatActivity with the conversation ID, the friend ID, an empty group ID, the
     * display name and the avatar URL.
     */
    private fun openChat(friend: UiFriend) {
        val manager = OpenIMClient.getInstance().conversationManager
        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                toast("打开聊天失败($code)：${error.orEmpty()}")
            }

            override fun onSuccess(data: Any?) {
                val conversationId = data.getStringProperty("conversationID")
                    ?: data.getStringProperty("conversationId")
                    ?: ""
                // A missing or blank ID shows a toast and does not navigate.
                if (conversationId.isBlank()) {
                    toast("打开聊天失败：会话ID为空")
                    return
                }
                val intent = Intent(this@MyFriendsActivity, ChatActivity::class.java)
                intent.putExtra("conversationID", conversationId)
                intent.putExtra("userID", friend.userId)
                intent.putExtra("groupID", "")
                intent.putExtra("title", DisplayName.of(this@MyFriendsActivity, friend.userId, friend.nickname))
                intent.putExtra("faceURL", friend.faceUrl.orEmpty())
                startActivity(intent)
            }
        }

        runCatching {
            // The method is matched only by name and a parameter count of three, and arguments are
            // placed by type rather than position. The first OnBase-compatible slot gets the
            // callback (slot 0 if none matches), the first int slot gets 1, and the first String
            // slot gets the friend's user ID.
            val m = manager.javaClass.methods.firstOrNull { it.name == "getOneConversation" && it.parameterCount == 3 }
                ?: throw NoSuchMethodException("getOneConversation")
            val ptypes = m.parameterTypes

            val args = arrayOfNulls<Any>(3)
            val callbackIndex = ptypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }.takeIf { it >= 0 } ?: 0
            args[callbackIndex] = cb

            val convType = ptypes.indexOfFirst { it == Int::class.javaPrimitiveType || it == Int::class.javaObjectType }
            val sourceId = ptypes.indexOfFirst { it == String::class.java }
            // Without both an int and a String parameter, the exception leads to the failure toast
            // below.
            if (convType >= 0 && sourceId >= 0) {
                args[convType] = 1
                args[sourceId] = friend.userId
            } else {
                throw IllegalStateException("getOneConversation signature unsupported")
            }
            m.invoke(manager, *args)
        }.onFailure {
            toast("打开聊天失败：${it.message.orEmpty()}")
        }
    }

    /**
     * Tries a public no-argument getter first, then a field. Any reflection failure, or finding
     * neither, yields null, and loadFriends then shows the not-ready message.
     */
    private fun resolveFriendshipManager(client: Any): Any? {
        return runCatching {
            val getter = client.javaClass.methods.firstOrNull { it.name == "getFriendshipManager" && it.parameterTypes.isEmpty() }
            if (getter != null) return getter.invoke(client)

            // Only fields declared on the client's own class are searched, with the name compared
            // case-insensitively. The field is made accessible before it is read.
            val field = client.javaClass.declaredFields.firstOrNull { it.name.equals("friendshipManager", true) }
            if (field != null) {
                field.isAccessible = true
                return field.get(client)
            }
            null
        }.getOrNull()
    }

    private fun resolveGetFriendListMethod(friendshipManager: Any): Method? {
        // Candidates must start with get and mention friend and list, must not be application or
        // request lookups, and must take an OnBase-compatible callback among their parameters.
        val methods = friendshipManager.javaClass.methods.filter { m ->
            val name = m.name.lowercase(Locale.ROOT)
            name.startsWith("get") &&
                name.contains("friend") &&
                name.contains("list") &&
                !name.contains("application") &&
                !name.contains("request") &&
                m.parameterCount >= 1 &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }
        if (methods.isEmpty()) return null

        val preferred = listOf(
            "getfriendlist",
            "getfriendlistpage",
            "getfriendlistbypage"
        )
        // The highest score wins. On a tie, maxByOrNull keeps the first method in reflection
        // order.
        return methods.maxByOrNull { scoreGetFriendListMethod(preferred, it) }
    }

    /**
     * An exact preferred name scores 100 minus its index, containing a preferred name adds 50
     * minus that index, three or fewer parameters add 5, and each int or long parameter subtracts
     * 1. Example: getFriendList(OnBase) scores 100+50+5=155, while
     * getFriendListPage(OnBase,int,int) scores 99+50+5-2=152, so the plain list call is chosen.
     */
    private fun scoreGetFriendListMethod(preferred: List<String>, method: Method): Int {
        val name = method.name.lowercase(Locale.ROOT)
        val idx = preferred.indexOf(name).let { if (it >= 0) 100 - it else 0 }
        val prefIdx = preferred.indexOfFirst { name.contains(it) }.let { if (it >= 0) 50 - it else 0 }
        val intArgs = method.parameterTypes.count { it == Int::class.javaPrimitiveType || it == Int::class.javaObjectType }
        val longArgs = method.parameterTypes.count { it == Long::class.javaPrimitiveType || it == Long::class.javaObjectType }
        val simpler = if (method.parameterCount <= 3) 5 else 0
        return idx + prefIdx + simpler - (intArgs + longArgs)
    }

    /**
     * Fills every parameter so the call can run without real paging or filter values.
     */
    private fun invokeGetList(manager: Any, m: Method, base: OnBase<Any>) {
        val ptypes = m.parameterTypes
        val args = arrayOfNulls<Any>(m.parameterCount)
        // The callback goes into the first OnBase-compatible slot, or the last slot if none
        // matches.
        val baseIdx = ptypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }.takeIf { it >= 0 } ?: (m.parameterCount - 1)
        args[baseIdx] = base
        for (i in ptypes.indices) {
            if (i == baseIdx) continue
            val t = ptypes[i]
            // Each other slot gets a neutral value: zero, false, an empty string, an empty list, a
            // new instance from a no-argument constructor, or null when construction fails.
            args[i] = when {
                t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> 0
                t == Long::class.javaPrimitiveType || t == Long::class.javaObjectType -> 0L
                t == Boolean::class.javaPrimitiveType || t == Boolean::class.javaObjectType -> false
                t == String::class.java -> ""
                java.util.List::class.java.isAssignableFrom(t) -> emptyList<Any>()
                else -> runCatching { t.getDeclaredConstructor().newInstance() }.getOrNull()
            }
        }
        m.invoke(manager, *args)
    }

    /**
     * Reads a property reflectively and returns it as text via toString. A missing property, or a
     * toString that throws, gives null.
     */
    private fun Any?.getStringProperty(name: String): String? {
        val v = getAnyProperty(this, name) ?: return null
        return runCatching { v.toString() }.getOrNull()
    }

    /**
     * Prefers a getter over a field. Any exception during lookup or invocation yields null.
     */
    private fun getAnyProperty(any: Any?, name: String): Any? {
        if (any == null) return null
        return runCatching {
            val getter = any.findNoArgGetter(name)
            if (getter != null) {
                getter.invoke(any)
            } else {
                // Only fields declared directly on the object's class are checked, not inherited
                // ones.
                val field = any.javaClass.declaredFields.firstOrNull { f -> f.name.equals(name, true) }
                if (field == null) return null
                field.isAccessible = true
                field.get(any)
            }
        }.getOrNull()
    }

    /**
     * Example: "userID" matches a method named userID or one equal to getUserID ignoring case.
     * Because case is ignored, "userID" and "userId" both find the same getUserId or getUserID
     * getter.
     */
    private fun Any?.findNoArgGetter(name: String): Method? {
        val camel = if (name.isNotEmpty()) {
            name[0].uppercaseChar() + name.substring(1)
        } else {
            name
        }
        return this?.javaClass?.methods?.firstOrNull { m ->
            m.parameterCount == 0 && (m.name == name || m.name.equals("get$camel", ignoreCase = true))
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Any exception while reading the login ID counts as blank. In that case the login prompt
     * replaces the list and null is returned.
     */
    private fun requireLoginUserId(): String? {
        val uid = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        if (uid.isBlank()) {
            showEmpty(true, "请先登录")
            return null
        }
        return uid
    }

    /**
     * Callbacks and selectMode are set by the activity in onCreate and passed to each holder on
     * bind.
     */
    private class FriendsAdapter : ListAdapter<UiFriend, FriendsAdapter.VH>(DIFF) {
        var isSelected: ((String) -> Boolean)? = null
        var onItemClick: ((UiFriend) -> Unit)? = null
        var onSelectChanged: ((String, Boolean) -> Unit)? = null
        var selectMode: Boolean = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inflater = LayoutInflater.from(parent.context)
            val b = ItemConversationListBinding.inflate(inflater, parent, false)
            return VH(b)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(getItem(position), selectMode, isSelected, onSelectChanged, onItemClick)
        }

        class VH(private val binding: ItemConversationListBinding) :
            RecyclerView.ViewHolder(binding.root) {

            /**
             * Rebinds the whole row each time, so a recycled holder carries nothing over from its
             * previous item.
             */
            fun bind(
                item: UiFriend,
                selectMode: Boolean,
                isSelected: ((String) -> Boolean)?,
                onSelectChanged: ((String, Boolean) -> Unit)?,
                onItemClick: ((UiFriend) -> Unit)?
            ) {
                binding.root.setOnClickListener { onItemClick?.invoke(item) }
                binding.tvNickname.text = DisplayName.of(
                    binding.root.context,
                    item.userId,
                    item.nickname
                )
                binding.tvLastMessage.text = item.userId
                binding.tvTime.text = ""
                binding.tvTime.visibility = if (selectMode) View.GONE else View.VISIBLE
                binding.cvUnreadBadge.visibility = View.GONE
                binding.cbSelect.visibility = if (selectMode) View.VISIBLE else View.GONE
                // The old listener is cleared before isChecked is set. Otherwise restoring the
                // state from isSelected would fire the previous item's listener.
                binding.cbSelect.setOnCheckedChangeListener(null)
                if (selectMode) {
                    binding.cbSelect.isChecked = isSelected?.invoke(item.userId) == true
                    // 选择模式下点击整行切换勾选状态
                    binding.root.setOnClickListener { binding.cbSelect.isChecked = !binding.cbSelect.isChecked }
                    binding.cbSelect.setOnCheckedChangeListener { _, checked ->
                        onSelectChanged?.invoke(item.userId, checked)
                    }
                } else {
                    binding.cbSelect.isChecked = false
                    binding.cbSelect.setOnCheckedChangeListener(null)
                    binding.root.setOnClickListener { onItemClick?.invoke(item) }
                }
                // A blank URL becomes null, so the placeholder drawable is shown instead of a
                // failed request.
                Glide.with(binding.ivAvatar)
                    .load(item.faceUrl?.takeIf { it.isNotBlank() })
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .into(binding.ivAvatar)
            }
        }

        private companion object {
            /**
             * Rows are matched by userId and redrawn only when any of the three fields change.
             */
            val DIFF = object : DiffUtil.ItemCallback<UiFriend>() {
                override fun areItemsTheSame(oldItem: UiFriend, newItem: UiFriend): Boolean {
                    return oldItem.userId == newItem.userId
                }

                override fun areContentsTheSame(oldItem: UiFriend, newItem: UiFriend): Boolean {
                    return oldItem == newItem
                }
            }
        }
    }

    /**
     * Intent extra keys and the result key shared with callers that start this screen in select
     * mode.
     */
    companion object {
        const val EXTRA_SELECT_MODE = "my_friends_select_mode"
        const val EXTRA_MAX_SELECT_COUNT = "my_friends_max_select_count"
        const val EXTRA_PRESELECTED_USER_IDS = "my_friends_preselected_user_ids"
        const val RESULT_SELECTED_USER_IDS = "my_friends_selected_user_ids"
        const val DEFAULT_MAX_SELECT_COUNT = 100
    }
}
