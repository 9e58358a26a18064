/*
 * Runs the main message screen: three tabs (conversations, contacts, groups), each a RecyclerView,
 * with only the selected one visible. The conversation list is fully reloaded on resume and on a
 * local broadcast. Between loads, SDK conversation events edit entries in place, and
 * touchedSinceLoad keeps those edits when a load that was already in flight returns. The groups
 * tab is taken from the same list, and contacts come from the friend list. Every SDK callback goes
 * through withUi, which runs it on the UI thread and drops it once the view is gone. The "+" menu
 * adds friends and creates groups; group creation calls the SDK's createGroup by reflection, and a
 * hand-built REST request for the same route is also provided.
 */
package com.example.bluechat.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.databinding.ItemContactBinding
import com.example.bluechat.databinding.ItemGroupBinding
import com.example.bluechat.databinding.ItemNewFriendsBinding
import com.example.bluechat.databinding.PopupActionMenuBinding
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.ui.main.ConversationListAdapter.ConversationItem
import com.example.bluechat.ui.profile.ContactProfileActivity
import com.example.bluechat.util.ConversationMuteStore
import com.example.bluechat.util.DisplayName
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo
import io.openim.android.sdk.models.GroupMemberInfo
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 消息页：会话 / 通讯录 / 群聊三个标签。会话列表由 SDK 会话监听保持最新，通讯录顶部是新的朋友入口（好友申请角标）。
 */
class ChatFragment : Fragment() {

    /**
     * groupId is null when the response has no data.groupInfo.groupID; errCode is -1 when the
     * response has no errCode field.
     */
    data class RestCreateGroupResult(val groupId: String?, val errCode: Int, val errMsg: String, val errDlt: String)

    /**
     * The backing list for both the conversations and groups tabs. submitConversations sorts it in
     * place and hands the adapters copies, so editing it later does not change a list an adapter
     * already holds.
     */
    internal val conversations = mutableListOf<ConversationItem>()
    /**
     * Tab index: 0 conversations, 1 contacts, 2 groups. It indexes tabs and lists, and it outlives
     * the view, so onViewCreated restores it.
     */
    internal var currentTabPosition = 0

    /**
     * The first callback opens the clicked conversation; the second asks before deleting it.
     */
    private val adapter = ConversationListAdapter({ openConversation(it) }, { confirmDeleteConversation(it) })
    private val contactsAdapter = ContactsAdapter()
    private val groupsAdapter = GroupsAdapter()
    /**
     * The friends behind ContactsAdapter, shown from adapter position 2 onward.
     */
    private val friends = ArrayList<FriendInfo>()
    /** Conversations changed by listener events since the last full load was requested. */
    private val touchedSinceLoad = HashSet<String>()
    /**
     * Read by contacts row 0 when its badge is bound; set only by updateContactsTabBadge.
     */
    private var friendRequestCount = 0
    /**
     * tabs and lists match each other, and the adapters, by index; both are emptied in
     * onDestroyView so no views outlive it.
     */
    private var tabs: List<View> = emptyList()
    private var lists: List<RecyclerView> = emptyList()
    private var tvContactsBadge: TextView? = null
    /**
     * Any matching broadcast triggers a full reload. It is registered only between onResume and
     * onPause.
     */
    private val conversationsChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = loadConversations()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvContactsBadge = view.findViewById(R.id.tvContactsBadge)
        tabs = listOf(R.id.tabChat, R.id.tabContacts, R.id.tabGroups).map { view.findViewById(it) }
        lists = listOf(R.id.rvConversations, R.id.rvContacts, R.id.rvGroups).map { view.findViewById(it) }
        // The adapter order must match the list order: conversations, contacts, groups.
        listOf(adapter, contactsAdapter, groupsAdapter).forEachIndexed { i, a ->
            lists[i].layoutManager = LinearLayoutManager(requireContext())
            lists[i].adapter = a
        }
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { selectTab(i) } }
        // On the contacts tab "+" opens the add screen; elsewhere it opens the quick menu.
        view.findViewById<View>(R.id.ivToolbarAdd).setOnClickListener { v ->
            if (currentTabPosition == 1) startActivity(Intent(requireContext(), ContactsAddActivity::class.java))
            else showActionMenu(v)
        }
        // Restores the tab chosen before the view was recreated; choosing the contacts tab also
        // loads contacts.
        selectTab(currentTabPosition)
        // Runs on every view creation, so the listeners always capture the fragment that currently
        // has a view.
        registerSdkListeners()
    }

    /**
     * Reloads the list and the request count each time the screen returns, in addition to the
     * listener updates.
     */
    override fun onResume() {
        super.onResume()
        // While the list is on screen new messages show here instead of as notifications.
        BlueChatApplication.inConversationList = true
        // Paired with the unregister in onPause, so broadcasts are handled only while the screen
        // is resumed.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(conversationsChanged, IntentFilter(BlueChatApplication.ACTION_CONVERSATIONS_CHANGED))
        loadConversations()
        loadFriendApplicationCount()
    }

    override fun onPause() {
        BlueChatApplication.inConversationList = false
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(conversationsChanged)
        super.onPause()
    }

    override fun onDestroyView() {
        // After this, selectTab and badge updates find nothing to touch, and withUi drops its
        // blocks.
        tabs = emptyList()
        lists = emptyList()
        tvContactsBadge = null
        super.onDestroyView()
    }

    /**
     * The chosen tab is selected at full alpha and the others are dimmed to 0.6. Only the list at
     * the same index is visible. Choosing tab 1 reloads the friends every time.
     */
    private fun selectTab(position: Int) {
        currentTabPosition = position
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = i == position
            tab.alpha = if (i == position) 1f else 0.6f
        }
        lists.forEachIndexed { i, rv -> rv.visibility = if (i == position) View.VISIBLE else View.GONE }
        if (position == 1) loadContactsList()
    }

    /** The SDK keeps one conversation and one friendship listener: this screen owns both. */
    private fun registerSdkListeners() {
        val client = OpenIMClient.getInstance()
        client.conversationManager.setOnConversationListener(object : OnConversationListener {
            override fun onNewConversation(conversationList: List<ConversationInfo>) =
                withUi(NewConversationAction(this@ChatFragment, conversationList))

            override fun onConversationChanged(conversationList: List<ConversationInfo>) =
                withUi(ConversationChangedAction(this@ChatFragment, conversationList))
        })
        client.friendshipManager.setOnFriendshipListener(object : OnFriendshipListener {
            // Request events refresh the badge count; friend added or deleted reloads the contact
            // list.
            override fun onFriendApplicationAdded(info: FriendApplicationInfo) = withUi { loadFriendApplicationCount() }
            override fun onFriendApplicationAccepted(info: FriendApplicationInfo) = withUi { loadFriendApplicationCount() }
            override fun onFriendAdded(info: FriendInfo) = withUi { loadContactsList() }
            override fun onFriendDeleted(info: FriendInfo) = withUi { loadContactsList() }
        })
    }

    /**
     * Two checks: no host activity means nothing is posted; then, on the UI thread, the fragment
     * must still be added and have a view, since it may detach between posting and running.
     */
    internal fun withUi(block: () -> Unit) {
        val act = activity ?: return
        // A late callback after the view is gone is dropped.
        act.runOnUiThread { if (isAdded && view != null) block() }
    }

    internal fun showToast(msg: String) {
        // Does nothing when the fragment is not attached to a context.
        val ctx = context ?: return
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    // ---- conversations ----

    private fun loadConversations() {
        // Cleared before the request, so only events that arrive after this point count as newer
        // than the loaded data.
        touchedSinceLoad.clear()
        OpenIMClient.getInstance().conversationManager.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) {
                // On error the current list stays as it is.
                Log.w(TAG, "getAllConversationList error: $code $error")
            }

            override fun onSuccess(data: List<ConversationInfo>?) = withUi {
                // An event that arrived while the list was loading is newer than the loaded copy.
                val kept = conversations.filter { it.conversationId in touchedSinceLoad }
                conversations.clear()
                // Example: A is touched while loading, and the server returns the old A and B. The
                // result is B from the server plus the event's A, sorted next. Items that toItem
                // rejects are dropped.
                conversations.addAll(data.orEmpty().mapNotNull { toItem(it) }.filter { it.conversationId !in touchedSinceLoad } + kept)
                submitConversations()
            }
        })
    }

    /** Changed or new conversations replace their old entry, or are added. */
    internal fun updateConversations(list: List<ConversationInfo?>) {
        // Null entries and those toItem rejects are skipped. Each accepted id joins
        // touchedSinceLoad, so a load already in flight keeps this copy.
        for (info in list) {
            val item = toItem(info ?: continue) ?: continue
            touchedSinceLoad.add(item.conversationId)
            val idx = conversations.indexOfFirst { it.conversationId == item.conversationId }
            if (idx >= 0) conversations[idx] = item else conversations.add(item)
        }
        // Submits once after the whole batch rather than once per item.
        submitConversations()
    }

    internal fun submitConversations() {
        // Pinned first, then newest first. Example: a pinned chat at time 5 comes before an
        // unpinned one at time 9. sortWith is stable, so equal keys keep their current order.
        conversations.sortWith(compareByDescending<ConversationItem> { it.isPinned }.thenByDescending { it.sendTime })
        adapter.submitList(conversations.toList())
        // The groups tab shows, in the same order, the conversations with a non-blank groupId.
        groupsAdapter.submit(conversations.filter { it.groupId.isNotBlank() })
    }

    /**
     * Returns null when detached or when the conversation id is blank. As a side effect, it stores
     * each conversation's mute setting from recvMsgOpt every time it converts one.
     */
    private fun toItem(info: ConversationInfo): ConversationItem? {
        val ctx = context ?: return null
        val cid = info.conversationID?.trim().orEmpty()
        if (cid.isBlank()) return null
        ConversationMuteStore.setMutedByOpt(ctx, cid, info.recvMsgOpt)
        val gid = info.groupID?.trim().orEmpty()
        val self = OpenIMClient.getInstance().loginUserID.orEmpty()
        // A single chat without its peer id takes it from si_<a>_<b>.
        val uid = info.userID?.trim()?.takeIf { it.isNotBlank() }
            ?: if (gid.isBlank()) cid.split("_").drop(1).map(Trim).filter(NotBlank).firstOrNull { it != self }.orEmpty() else ""
        // A single chat's title comes from DisplayName; a group uses showName, or the group id
        // when showName is blank.
        val title = if (gid.isBlank()) DisplayName.of(ctx, uid, info.showName) else info.showName?.takeIf { it.isNotBlank() } ?: gid
        return ConversationItem(
            conversationId = cid,
            userId = uid,
            groupId = gid,
            title = title,
            faceUrl = info.faceURL?.trim().orEmpty(),
            lastMessage = ConversationListAdapter.previewOf(info.latestMsg),
            sendTime = info.latestMsgSendTime,
            unreadCount = info.unreadCount,
            isPinned = info.isPinned,
        )
    }

    /** The same extras MyFriendsActivity hands the chat screen. */
    private fun openConversation(item: ConversationItem) {
        // Both userID and groupID are sent even when one of them is empty.
        startActivity(Intent(requireContext(), ChatActivity::class.java)
            .putExtra("conversationID", item.conversationId)
            .putExtra("userID", item.userId)
            .putExtra("groupID", item.groupId)
            .putExtra("title", item.title)
            .putExtra("faceURL", item.faceUrl))
    }

    private fun confirmDeleteConversation(item: ConversationItem) {
        val ctx = context ?: return
        // Nothing is deleted unless the positive button is pressed.
        AlertDialog.Builder(ctx)
            .setTitle("删除会话")
            .setMessage("删除后将清空与「${item.title}」的聊天记录")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> deleteConversation(item.conversationId) }
            .show()
    }

    private fun deleteConversation(conversationId: String) {
        // The SDK removes the conversation together with all its messages. On failure, the error
        // code and message are shown in a toast.
        OpenIMClient.getInstance().conversationManager.deleteConversationAndDeleteAllMsg(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = withUi { showToast("删除失败: $code ${error.orEmpty()}") }
            override fun onSuccess(data: String?) = withUi(DeleteConversationAction(this@ChatFragment, conversationId))
        }, conversationId)
    }

    // ---- friend requests and contacts ----

    private fun loadFriendApplicationCount() {
        // count and latch are shared with the callback. The IO coroutine waits up to 10 seconds,
        // then passes the ref on whether or not the latch was released; IntRef starts at 0.
        val count = Ref.IntRef()
        val latch = CountDownLatch(1)
        @Suppress("UNCHECKED_CAST")
        OpenIMClient.getInstance().friendshipManager.getFriendApplicationListAsRecipient(
            FriendApplicationCountCallback(this, count, latch) as OnBase<List<FriendApplicationInfo>>
        )
        // This scope is not tied to the fragment; withUi drops the badge update if the view is
        // gone by then.
        CoroutineScope(Dispatchers.IO).launch {
            latch.await(10, TimeUnit.SECONDS)
            withUi { refreshFriendBadge(count) }
        }
    }

    /**
     * Example: 150 shows "99+" and 0 hides the tab badge. It also stores the count for row 0 and
     * forwards it to MainActivity when that is the host.
     */
    internal fun updateContactsTabBadge(count: Int) {
        friendRequestCount = count
        tvContactsBadge?.apply {
            visibility = if (count > 0) View.VISIBLE else View.GONE
            text = if (count > 99) "99+" else count.toString()
        }
        // Row 0 is the new-friends entry, whose badge reads friendRequestCount.
        contactsAdapter.notifyItemChanged(0)
        (activity as? MainActivity)?.updateContactsBadge(count)
    }

    internal fun loadContactsList() {
        OpenIMClient.getInstance().friendshipManager.getFriendList(object : OnBase<List<FriendInfo>> {
            override fun onError(code: Int, error: String?) {
                Log.w(TAG, "getFriendList error: $code $error")
            }

            override fun onSuccess(data: List<FriendInfo>?) = withUi {
                friends.clear()
                // Friends without a user id are dropped; the rest are sorted by user id, not by
                // display name.
                friends.addAll(data.orEmpty().filter { !it.userID.isNullOrBlank() }.sortedBy { it.userID })
                contactsAdapter.notifyDataSetChanged()
            }
        })
    }

    /** The pending requests; picking one offers to accept it. */
    private fun showNewFriends() {
        OpenIMClient.getInstance().friendshipManager.getFriendApplicationListAsRecipient(object : OnBase<List<FriendApplicationInfo>> {
            override fun onError(code: Int, error: String?) = withUi { showToast("加载好友申请失败: $code") }
            override fun onSuccess(data: List<FriendApplicationInfo>?) = withUi {
                val ctx = requireContext()
                // Only applications whose handleResult reads as 0 and that have a sender are
                // shown; a missing or non-numeric handleResult gives null and is excluded.
                val pending = data.orEmpty().filter { getIntProperty(it, "handleResult") == 0 && !it.fromUserID.isNullOrBlank() }
                if (pending.isEmpty()) {
                    showToast("暂无新的好友申请")
                    return@withUi
                }
                // rows and pending share indexes, so the clicked position maps straight back to
                // its application.
                val rows = pending.map { "${DisplayName.of(ctx, it.fromUserID, it.fromNickname)}  ${it.reqMsg.orEmpty()}".trim() }
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.new_friends)
                    .setItems(rows.toTypedArray()) { _, which -> confirmAccept(pending[which], rows[which]) }
                    .setNegativeButton("关闭", null)
                    .show()
            }
        })
    }

    private fun confirmAccept(application: FriendApplicationInfo, label: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("好友申请")
            .setMessage(label)
            .setNegativeButton("取消", null)
            .setPositiveButton("接受") { _, _ -> acceptFriend(application.fromUserID.orEmpty()) }
            .show()
    }

    private fun acceptFriend(fromUserId: String) {
        OpenIMClient.getInstance().friendshipManager.acceptFriendApplication(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = withUi { showToast("操作失败: $code ${error.orEmpty()}") }
            override fun onSuccess(data: String?) = withUi {
                showToast("已添加好友")
                // After accepting, both the badge count and the contact list are reloaded.
                loadFriendApplicationCount()
                loadContactsList()
            }
        }, fromUserId, "")
    }

    // ---- the "+" menu: add friend, create group ----

    private fun showActionMenu(anchor: View) {
        val menu = PopupActionMenuBinding.inflate(layoutInflater)
        val popup = PopupWindow(menu.root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        menu.menuAddFriend.setOnClickListener {
            popup.dismiss()
            showAddFriendDialog()
        }
        menu.menuCreateGroup.setOnClickListener {
            popup.dismiss()
            pickGroupMembers()
        }
        popup.showAsDropDown(anchor)
    }

    private fun showAddFriendDialog() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = "输入对方用户ID"
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_friend)
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送") { _, _ ->
                val targetId = input.text?.toString().orEmpty().trim()
                // Blank input closes the dialog without doing anything.
                if (targetId.isNotBlank()) addFriend(targetId)
            }
            .show()
    }

    private fun addFriend(targetId: String) {
        // Adding yourself is refused locally; the input was trimmed before this comparison.
        if (targetId == OpenIMClient.getInstance().loginUserID) {
            showToast("不能添加自己")
            return
        }
        OpenIMClient.getInstance().friendshipManager.addFriend(object : OnBase<String> {
            override fun onError(code: Int, error: String?) = withUi(AddFriendErrorAction(code, error, this@ChatFragment))
            override fun onSuccess(data: String?) = withUi(AddFriendSuccessAction(this@ChatFragment, data.orEmpty()))
        }, targetId, "")
    }

    /** Members come from the friend list; then the group is named. */
    private fun pickGroupMembers() {
        OpenIMClient.getInstance().friendshipManager.getFriendList(object : OnBase<List<FriendInfo>> {
            override fun onError(code: Int, error: String?) = withUi { showToast("加载好友失败: $code") }
            override fun onSuccess(data: List<FriendInfo>?) = withUi {
                val ctx = requireContext()
                // Same filter and order as the contacts tab.
                val all = data.orEmpty().filter { !it.userID.isNullOrBlank() }.sortedBy { it.userID }
                if (all.isEmpty()) {
                    showToast("暂无好友")
                    return@withUi
                }
                // checked is indexed like all and updated by the dialog's listener; the positive
                // button reads it back by index.
                val checked = BooleanArray(all.size)
                AlertDialog.Builder(ctx)
                    .setTitle("选择群成员")
                    .setMultiChoiceItems(all.map { DisplayName.of(ctx, it.userID, it.nickname) }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
                    .setNegativeButton("取消", null)
                    .setPositiveButton("下一步") { _, _ ->
                        val ids = all.filterIndexed { i, _ -> checked[i] }.mapNotNull { it.userID }
                        // With no friend chosen, or with a blank name later on, the flow stops
                        // with a toast.
                        if (ids.isEmpty()) showToast("请先选择好友") else showGroupNameDialog(ids)
                    }
                    .show()
            }
        })
    }

    private fun showGroupNameDialog(memberIds: List<String>) {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = "群名称"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("创建群聊")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("创建") { _, _ ->
                val name = input.text?.toString().orEmpty().trim()
                if (name.isBlank()) showToast("请输入群名称") else createGroup(name, memberIds)
            }
            .show()
    }

    private fun createGroup(groupName: String, memberIds: List<String>) {
        val ownerUserId = OpenIMClient.getInstance().loginUserID.orEmpty()
        val manager = OpenIMClient.getInstance().groupManager
        runCatching {
            // Takes the first public method named createGroup, whatever its parameter list.
            val method = manager.javaClass.methods.firstOrNull { it.name == "createGroup" } ?: throw NoSuchMethodException("createGroup")
            // The request/info parameter: whatever is neither the callback, a String nor a List.
            val infoType = method.parameterTypes.firstOrNull {
                !OnBase::class.java.isAssignableFrom(it) && it != String::class.java && !List::class.java.isAssignableFrom(it) && !it.isPrimitive
            }
            // The info object is built with a no-arg constructor and filled through setters. With
            // no such parameter, a plain Any() is used, which only an Object-typed parameter
            // accepts.
            val groupInfo: Any = infoType?.getDeclaredConstructor()?.newInstance()?.apply {
                setAnyProperty(this, "groupName", groupName)
                setAnyProperty(this, "groupType", 2)
                setAnyProperty(this, "ownerUserID", ownerUserId)
                setAnyProperty(this, "memberUserIDs", memberIds)
            } ?: Any()
            val memberInfoList = memberIds.map { GroupMemberInfo().apply { userID = it; roleLevel = 20 } }
            // The callback holds the manager, the method and every argument passed below, plus two
            // boolean refs of its own.
            val callback = CreateGroupCallback(Ref.BooleanRef(), Ref.BooleanRef(), this, manager, method, groupName, ownerUserId, memberIds, groupInfo, memberInfoList)
            invokeCreateGroup(manager, method, callback, groupName, ownerUserId, memberIds, groupInfo, memberInfoList, false)
        }.onFailure { showToast("创建群失败: ${it.message.orEmpty()}") }
    }

    /**
     * Fills the SDK method's parameters by type. String parameters take the group name then the
     * owner, or the reverse when [swapStringOrder].
     */
    internal fun invokeCreateGroup(
        manager: Any,
        method: Method,
        callback: OnBase<Any?>,
        groupName: String,
        ownerUserId: String,
        memberIds: List<String>,
        groupInfo: Any,
        memberInfoList: Any,
        swapStringOrder: Boolean,
    ) {
        // Each String parameter takes the next value. Example: (String, String, OnBase) without
        // swap gets (groupName, ownerUserId, callback); a third String would get "".
        val strings = ArrayDeque(if (swapStringOrder) listOf(ownerUserId, groupName) else listOf(groupName, ownerUserId))
        val args = method.parameterTypes.mapIndexed { i, t ->
            when {
                OnBase::class.java.isAssignableFrom(t) -> callback
                t == String::class.java -> strings.removeFirstOrNull().orEmpty()
                // A List<String> parameter gets the member ids. Any other List, including a raw
                // one, gets the GroupMemberInfo list.
                List::class.java.isAssignableFrom(t) ->
                    if ((method.genericParameterTypes[i] as? ParameterizedType)?.actualTypeArguments?.firstOrNull() == String::class.java) memberIds
                    else memberInfoList
                t.isInstance(groupInfo) -> groupInfo
                // An int parameter gets 2; any other unmatched type gets null.
                t == Int::class.javaPrimitiveType -> 2
                else -> null
            }
        }
        // Blocks until the method returns and passes on anything it throws.
        method.invoke(manager, *args.toTypedArray())
    }

    /** The IM server's create_group route, used when the SDK keeps refusing the owner. */
    internal suspend fun createGroupByRest(opId: String, ownerUserId: String, groupName: String, memberIds: List<String>): RestCreateGroupResult =
        withContext(Dispatchers.IO) {
            // Sends an empty token when the SDK has none.
            val token = OpenIMClient.getInstance().token.orEmpty()
            // The body repeats ownerUserID at the top level and inside groupInfo.
            val body = JsonObject().apply {
                addProperty("ownerUserID", ownerUserId)
                add("groupInfo", JsonObject().apply {
                    addProperty("groupName", groupName)
                    addProperty("groupType", 2)
                    addProperty("ownerUserID", ownerUserId)
                })
                add("memberUserIDs", JsonArray().apply { memberIds.forEach { add(it) } })
            }.toString()
            // Trailing slashes are trimmed from API_URL, so the path joins with exactly one slash.
            val request = Request.Builder().url(Config.API_URL.trimEnd('/') + "/group/create_group")
                .header("operationID", opId)
                .header("token", token)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // A blocking call, which is why it runs on Dispatchers.IO; use closes the response.
            // Network errors and a body that is not a JSON object are thrown to the caller.
            OkHttpClient().newCall(request).execute().use { resp ->
                val obj = JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject
                val groupId = obj.getAsJsonObject("data")?.getAsJsonObject("groupInfo")?.get("groupID")?.asString
                RestCreateGroupResult(
                    groupId = groupId,
                    errCode = obj.get("errCode")?.asInt ?: -1,
                    errMsg = obj.get("errMsg")?.asString.orEmpty(),
                    errDlt = obj.get("errDlt")?.asString.orEmpty(),
                )
            }
        }

    // ---- reflection helpers for SDK models ----

    internal fun getAnyProperty(any: Any?, name: String): Any? = ConversationListAdapter.getAnyProperty(any, name)

    /**
     * Any Number is narrowed to Int; a missing or non-numeric value gives null.
     */
    internal fun getIntProperty(any: Any?, name: String): Int? = (getAnyProperty(any, name) as? Number)?.toInt()

    private fun setAnyProperty(target: Any, name: String, value: Any?) {
        runCatching {
            // Example: "groupName" looks up setGroupName with one parameter. A missing setter or a
            // failed call is ignored, so the field keeps its default.
            target.javaClass.methods.firstOrNull { it.name == "set" + name.replaceFirstChar { c -> c.uppercaseChar() } && it.parameterCount == 1 }
                ?.invoke(target, value)
        }
    }

    // ---- contacts and groups tabs ----

    /** Row 0 is the new-friends entry, row 1 opens My friends, then the friends. */
    private inner class ContactsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Always at least two rows, even with no friends.
         */
        override fun getItemCount() = friends.size + 2
        /**
         * Both fixed rows use view type 0, the new-friends layout.
         */
        override fun getItemViewType(position: Int) = if (position < 2) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val root = if (viewType == 0) ItemNewFriendsBinding.inflate(inflater, parent, false).root
            else ItemContactBinding.inflate(inflater, parent, false).root
            return object : RecyclerView.ViewHolder(root) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Row 1 reuses the new-friends layout with its own title and no badge.
            if (position == 1) {
                val b = ItemNewFriendsBinding.bind(holder.itemView)
                b.newFriendsTitle.text = "我的好友"
                b.newFriendsBadge.visibility = View.GONE
                b.root.setOnClickListener { startActivity(Intent(requireContext(), MyFriendsActivity::class.java)) }
                return
            }
            if (position == 0) {
                val b = ItemNewFriendsBinding.bind(holder.itemView)
                b.newFriendsTitle.setText(R.string.new_friends)
                // Shows the raw count, with no 99+ cap as on the tab badge.
                b.newFriendsBadge.visibility = if (friendRequestCount > 0) View.VISIBLE else View.GONE
                b.newFriendsBadge.text = friendRequestCount.toString()
                b.root.setOnClickListener { showNewFriends() }
                return
            }
            // Friends start at position 2, hence the offset.
            val f = friends[position - 2]
            val b = ItemContactBinding.bind(holder.itemView)
            val uid = f.userID.orEmpty()
            b.nameTextView.text = DisplayName.of(b.root.context, uid, f.nickname)
            b.lastMessageTextView.text = uid
            // A blank URL becomes null, so Glide shows ic_avatar_placeholder.
            Glide.with(b.avatarImageView).load(f.faceURL?.takeIf { it.isNotBlank() }).centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder).error(R.drawable.ic_avatar_placeholder)
                .into(b.avatarImageView)
            b.root.setOnClickListener {
                startActivity(Intent(requireContext(), ContactProfileActivity::class.java).putExtra(ContactProfileActivity.EXTRA_USER_ID, uid))
            }
        }
    }

    /**
     * Rows are group conversations, so a group appears only once it has a conversation; clicking
     * one opens that conversation.
     */
    private inner class GroupsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var groups: List<ConversationItem> = emptyList()

        fun submit(list: List<ConversationItem>) {
            groups = list
            // Replaces the whole list and rebinds every row.
            notifyDataSetChanged()
        }

        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(ItemGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val g = groups[position]
            val b = ItemGroupBinding.bind(holder.itemView)
            b.groupNameTextView.text = g.title
            b.groupLastMessageTextView.text = g.lastMessage
            // The badge is hidden at zero and otherwise shows the exact unread count.
            b.groupUnreadBadge.visibility = if (g.unreadCount > 0) View.VISIBLE else View.GONE
            b.groupUnreadBadge.text = g.unreadCount.toString()
            Glide.with(b.groupAvatarImageView).load(g.faceUrl.takeIf { it.isNotBlank() }).centerCrop()
                .placeholder(R.drawable.ic_avatar_placeholder).error(R.drawable.ic_avatar_placeholder)
                .into(b.groupAvatarImageView)
            b.root.setOnClickListener { openConversation(g) }
        }
    }

    private companion object {
        const val TAG = "ChatFragment"
    }
}
