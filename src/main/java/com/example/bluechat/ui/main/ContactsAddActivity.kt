/*
 * Offers four contact actions on one screen: scanning a QR code or barcode, sending a friend
 * request by user ID, creating a group from friends picked in MyFriendsActivity, and joining a
 * group by ID. Friend and group calls go through the OpenIM SDK's friendship and group managers.
 * The SDK method to call is found at runtime by reflection, matched on name keywords and on having
 * an OnBase listener parameter, and its arguments are filled according to parameter type. Each SDK
 * friend or group call first checks for a logged-in user through requireLoginUserId, and outcomes
 * reach the user only as toasts. A separate suspend path posts a create-group JSON body straight
 * to the server's REST API, trying each configured base URL in turn.
 */
package com.example.bluechat.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.Config
import com.example.bluechat.databinding.ActivityContactsAddBinding
import com.google.zxing.integration.android.IntentIntegrator
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ContactsAddActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra carrying a user ID; when it is present and not blank, onCreate opens the
         * add-friend confirmation for it immediately.
         */
        const val EXTRA_SCAN_ADD_USER_ID = "scan_add_user_id"
    }

    private lateinit var binding: ActivityContactsAddBinding

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the activity starts. It receives the friend picker's result and passes the selection
     * on to the group-name dialog; a cancelled pick returns without any toast.
     */
    private val pickGroupMembersLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // IDs are trimmed, blank ones are dropped and duplicates are removed, so [" a", "a",
            // ""] becomes ["a"]; a missing extra becomes an empty list through orEmpty.
            val selected = result.data?.getStringArrayListExtra(MyFriendsActivity.RESULT_SELECTED_USER_IDS)
                .orEmpty()
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            if (selected.isEmpty()) {
                toast("请先选择好友")
                return@registerForActivityResult
            }
            showInitiateGroupNameDialog(selected)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactsAddBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener { finish() }

        binding.rowScan.setOnClickListener { startScan() }
        binding.rowAddFriend.setOnClickListener { showAddFriendDialog() }
        binding.rowCreateGroup.setOnClickListener { launchPickGroupMembers() }
        binding.rowAddGroup.setOnClickListener { showAddGroupDialog() }
        // Only a non-blank trimmed value triggers the prompt; whitespace-only extras are ignored.
        intent.getStringExtra(EXTRA_SCAN_ADD_USER_ID)?.trim()?.takeIf { it.isNotBlank() }?.let { promptAddFriend(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // ZXing's IntentIntegrator delivers scan results through this deprecated callback.
        // parseActivityResult returns null for request codes that are not its scan request, and
        // those fall through to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // A cancelled scan has null contents, which becomes an empty string here, so neither a
            // prompt nor a toast appears.
            val contents = result.contents.orEmpty()
            val userId = parseScannedUserId(contents)
            if (userId != null) {
                promptAddFriend(userId)
            } else if (contents.isNotBlank()) {
                Toast.makeText(this, "无法识别的二维码：$contents", Toast.LENGTH_SHORT).show()
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun parseScannedUserId(text: String): String? {
        val t = text.trim()
        if (t.startsWith("bluechat://user/")) {
            val id = t.removePrefix("bluechat://user/").trim()
            if (id.isNotBlank()) return id
        }
        // Any text that contains a scheme separator but did not match the prefix is rejected here,
        // so a URL is never taken as a user ID.
        if (t.isNotBlank() && !t.contains("://")) {
            // allow plain user id
            if (t.length in 1..64 && !t.contains('\n')) return t
        }
        return null
    }

    /**
     * Asks for confirmation before sending: the dialog shows the target ID, and only the positive
     * button calls addFriend. A self-add is refused here. If no login ID is available,
     * requireLoginUserId has already shown its toast, the dialog still opens, and addFriend then
     * stops on the same check.
     */
    private fun promptAddFriend(targetId: String) {
        val loginId = requireLoginUserId()
        if (loginId != null && loginId == targetId) {
            Toast.makeText(this, "不能添加自己", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setMessage("$targetId")
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                addFriend(targetId, false)
            }
            .show()
    }

    /**
     * Launches the ZXing scanner for every barcode format, with orientation unlocked and a beep on
     * success; the result comes back in onActivityResult.
     */
    private fun startScan() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        integrator.setPrompt("对准二维码/条码")
        integrator.setBeepEnabled(true)
        integrator.setOrientationLocked(false)
        integrator.initiateScan()
    }

    /**
     * Asks for a target user ID. The dialog button dismisses the dialog first, so blank input just
     * closes it; otherwise addFriend receives the trimmed text without a confirmation step.
     */
    private fun showAddFriendDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = "输入对方用户ID"
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                val targetId = input.text?.toString().orEmpty().trim()
                if (targetId.isBlank()) return@setPositiveButton
                addFriend(targetId, false)
            }
            .show()
    }

    /**
     * Sends a friend request through whichever matching method the SDK's friendship manager
     * exposes. Checks run in this order: login, manager lookup, self-add, then method lookup and
     * reflective invocation. Failures during lookup or invocation are caught by runCatching and
     * shown as a toast of the exception message.
     */
    private fun addFriend(targetId: String, triedRegister: Boolean) {
        val loginId = requireLoginUserId() ?: return

        val client = OpenIMClient.getInstance()
        val manager = resolveFriendshipManager(client)
        if (manager == null) {
            toast("")
            return
        }

        // The self-add check is repeated here because the manual-entry dialog reaches addFriend
        // without passing through promptAddFriend.
        if (loginId.isNotBlank() && loginId == targetId) {
            toast("不能添加自己")
            return
        }

        // A "record not found" error, as judged by isRecordNotFound, gets its own message; any
        // other error shows its code followed by its text.
        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                if (isRecordNotFound(code, error)) {
                    toast("用户不存在，无法添加")
                    return
                }
                toast("$code${error.orEmpty()}")
            }

            override fun onSuccess(data: Any?) {
                toast("已发送好友申请")
            }
        }

        // Method choice and argument filling are split between resolveAddFriendMethod and
        // invokeAddFriend. A null method becomes a NoSuchMethodException, so it ends in the same
        // onFailure toast as an invocation error.
        runCatching {
            val m = resolveAddFriendMethod(manager)
                ?: throw NoSuchMethodException("addFriend/sendFriendRequest")
            invokeAddFriend(manager, m, targetId, "", callback)
        }.onFailure {
            toast(it.message ?: "")
        }
    }

    /**
     * Reads a group ID; blank input just closes the dialog, and a trimmed value goes to joinGroup.
     */
    private fun showAddGroupDialog() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = ""
        }
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(input)
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                val groupId = input.text?.toString().orEmpty().trim()
                if (groupId.isBlank()) return@setPositiveButton
                joinGroup(groupId)
            }
            .show()
    }

    /**
     * Picks the SDK group-join method by name. It first takes a method whose lowercased name
     * contains both "join" and "group" and that has an OnBase parameter, and otherwise one with
     * "apply" and "group". Java's getMethods returns methods in no fixed order, so when several
     * methods match, which one is chosen is not fixed.
     */
    private fun joinGroup(groupId: String) {
        // Ensure SDK is logged in before group operations.
        requireLoginUserId() ?: return
        // Any exception raised while reaching the group manager is treated the same as a null
        // manager.
        val groupManager = runCatching {
            OpenIMClient.getInstance().groupManager
        }.getOrNull()
        if (groupManager == null) {
            toast("")
            return
        }

        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                toast("$code${error.orEmpty()}")
            }

            override fun onSuccess(data: Any?) {
                toast("已提交群申请")
            }
        }

        runCatching {
            val methods = groupManager.javaClass.methods
            val m = methods.firstOrNull {
                val n = it.name.lowercase(Locale.ROOT)
                n.contains("join") &&
                    n.contains("group") &&
                    it.parameterTypes.any { p -> OnBase::class.java.isAssignableFrom(p) }
            }
                ?: methods.firstOrNull {
                    val n = it.name.lowercase(Locale.ROOT)
                    n.contains("apply") &&
                        n.contains("group") &&
                        it.parameterTypes.any { p -> OnBase::class.java.isAssignableFrom(p) }
                }
                ?: throw NoSuchMethodException("joinGroup")

            // invokeWithGroupId fills every non-listener argument from the single group ID.
            invokeWithGroupId(groupManager, m, groupId, callback)
        }.onFailure {
            toast(it.message ?: "")
        }
    }

    /**
     * Opens MyFriendsActivity in selection mode with its default selection cap; the chosen IDs
     * come back through pickGroupMembersLauncher.
     */
    private fun launchPickGroupMembers() {
        pickGroupMembersLauncher.launch(
            Intent(this, MyFriendsActivity::class.java).apply {
                putExtra(MyFriendsActivity.EXTRA_SELECT_MODE, true)
                putExtra(MyFriendsActivity.EXTRA_MAX_SELECT_COUNT, MyFriendsActivity.DEFAULT_MAX_SELECT_COUNT)
            }
        )
    }

    private fun showInitiateGroupNameDialog(memberIds: List<String>) {
        // 16dp converted to pixels and truncated; at density 2.75 this is 16 × 2.75 = 44 px.
        val dp16 = (16 * resources.displayMetrics.density).toInt()

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp16, dp16, dp16, 0)
        }

        val nameInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            hint = ""
        }
        container.addView(nameInput)

        val forbidPrivateChatCb = CheckBox(this).apply {
            text = "禁止群内成员私聊"
        }
        container.addView(forbidPrivateChatCb)

        // On confirm, a non-blank trimmed name, the checkbox state and the member IDs picked
        // earlier go to createGroup; a blank name just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("")
            .setView(container)
            .setNegativeButton("", null)
            .setPositiveButton("") { _, _ ->
                val groupName = nameInput.text?.toString().orEmpty().trim()
                if (groupName.isBlank()) return@setPositiveButton
                createGroup(groupName, memberIds, forbidPrivateChat = forbidPrivateChatCb.isChecked)
            }
            .show()
    }

    /**
     * Creates the group through the SDK. It uses the method named createGroup in any letter case,
     * or else any method whose name contains both "create" and "group", and lets invokeCreateGroup
     * fill the arguments by type. Errors from lookup or invocation are shown as a toast of the
     * exception message.
     */
    private fun createGroup(groupName: String, memberIds: List<String>, forbidPrivateChat: Boolean = false) {
        val loginId = requireLoginUserId() ?: return
        val groupManager = runCatching { OpenIMClient.getInstance().groupManager }.getOrNull()
        if (groupManager == null) {
            toast("")
            return
        }
        // Shared with the callback below: when its element is true, onError shows no toast.
        val fallbackCreateSucceeded = Ref.BooleanRef()

        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                if (fallbackCreateSucceeded.element) return
                toast("$code${error.orEmpty()}")
            }

            override fun onSuccess(data: Any?) {
                toast("已提交建群申请")
            }
        }

        runCatching {
            val methods = groupManager.javaClass.methods
            val createGroupMethod = methods.firstOrNull { it.name.equals("createGroup", ignoreCase = true) }
                ?: methods.firstOrNull {
                    val n = it.name.lowercase(Locale.ROOT)
                    n.contains("create") && n.contains("group")
                }
                ?: throw NoSuchMethodException("createGroup")
            invokeCreateGroup(groupManager, createGroupMethod, groupName, memberIds, callback, forbidPrivateChat = forbidPrivateChat)
        }.onFailure {
            toast(it.message ?: "")
        }
    }

    /**
     * A single shape for an OpenIM REST reply: error code, error message, errDlt, and the data
     * field when it is a JSON object. postOpenImJson also uses it to report HTTP and transport
     * failures, with codes it sets itself.
     */
    private data class CommonParsed(val errCode: Int, val errMsg: String, val errDlt: String, val dataObj: com.google.gson.JsonObject?)

    /**
     * Result of createGroupByRest. groupId is null on every failure, and it can also be null on
     * success when the reply carries none of the recognised ID keys.
     */
    internal data class RestCreateGroupResult(val groupId: String?, val errCode: Int, val errMsg: String, val errDlt: String)

    /**
     * Creates a group by POSTing to /group/create_group instead of going through the SDK. It needs
     * at least one configured base URL and a token stored under im_token in the im_token_prefs
     * preferences; if either is missing it returns errCode -1 with a short reason and sends
     * nothing. Being suspend does not move the work off the caller's thread: postOpenImJson blocks
     * on OkHttp's execute, so the caller must pick a background dispatcher.
     */
    internal suspend fun createGroupByRest(
        ownerUserId: String,
        groupName: String,
        memberIds: List<String>,
        forbidPrivateChat: Boolean = false,
    ): RestCreateGroupResult {
        val apiUrl = Config.API_URL.trim().trimEnd(*charArrayOf())
        val chatUrl = Config.CHAT_API_URL.trim().trimEnd(*charArrayOf())
        /**
         * The two configured base URLs are tried in this order. Blank ones are dropped, and if
         * both are equal only one target remains.
         */
        val endpoints = listOfNotNull(
            apiUrl.ifBlank { null },
            chatUrl.ifBlank { null },
        ).distinct()
        if (endpoints.isEmpty()) {
            return RestCreateGroupResult(null, -1, "no_endpoints", "")
        }

        /**
         * The current time in milliseconds is sent as the operationID header.
         */
        val operationId = System.currentTimeMillis().toString()
        val token = getSharedPreferences("im_token_prefs", MODE_PRIVATE)
            .getString("im_token", null)
            ?.trim()
            .orEmpty()
        if (token.isBlank()) {
            return RestCreateGroupResult(null, -1, "no_user_token", "")
        }

        /**
         * Uses the same groupType value and the same 1/0 mapping of applyMemberFriend as the SDK
         * path in invokeCreateGroup.
         */
        val groupInfo = com.google.gson.JsonObject().apply {
            addProperty("groupName", groupName)
            addProperty("groupType", 2)
            addProperty("ownerUserID", ownerUserId)
            addProperty("applyMemberFriend", if (forbidPrivateChat) 1 else 0)
        }

        val memberUserIDs = com.google.gson.JsonArray().apply {
            memberIds.forEach { add(it) }
        }

        /**
         * Members are sent twice: as plain IDs in memberUserIDs and as objects with roleLevel 1 in
         * memberList. adminUserIDs is always an empty array.
         */
        val memberList = com.google.gson.JsonArray().apply {
            memberIds.forEach { uid ->
                add(
                    com.google.gson.JsonObject().apply {
                        addProperty("userID", uid)
                        addProperty("roleLevel", 1)
                    }
                )
            }
        }

        val body = com.google.gson.JsonObject().apply {
            addProperty("ownerUserID", ownerUserId)
            add("groupInfo", groupInfo)
            add("memberUserIDs", memberUserIDs)
            add("memberList", memberList)
            add("adminUserIDs", com.google.gson.JsonArray())
        }.toString()

        val parsed = postOpenImJson(
            candidates = endpoints,
            operationID = operationId,
            token = token,
            path = "/group/create_group",
            jsonBody = body,
        )
        /**
         * Any non-zero code ends the call without a group ID, including the -1 and HTTP status
         * codes that postOpenImJson sets itself.
         */
        if (parsed.errCode != 0) {
            return RestCreateGroupResult(null, parsed.errCode, parsed.errMsg, parsed.errDlt)
        }

        val data = parsed.dataObj
        /**
         * The group ID is looked up under several keys, first at the top level of data and then
         * inside a nested groupInfo object; the first value found wins.
         */
        val groupId = data?.get("groupID")?.asString
            ?: data?.get("groupId")?.asString
            ?: data?.get("")?.asString
            ?: data?.getAsJsonObject("groupInfo")?.get("groupID")?.asString
            ?: data?.getAsJsonObject("groupInfo")?.get("groupId")?.asString

        return RestCreateGroupResult(groupId, 0, "", "")
    }

    /**
     * Fills the arguments of a createGroup method whose signature is not known in advance, by
     * parameter type. The listener goes into the first OnBase slot. Strings follow the position
     * rules below and ints receive 2. Lists receive either member IDs or member objects, and
     * Json-named types receive a JSON object. Any other type is assumed to be a group-info class
     * and is built with its no-arg constructor. If the SDK reports no owner, the method shows a
     * toast and returns without invoking anything.
     */
    private fun invokeCreateGroup(
        groupManager: Any,
        m: Method,
        groupName: String,
        memberIds: List<String>,
        base: OnBase<Any>,
        forbidPrivateChat: Boolean = false,
    ) {
        val paramTypes = m.parameterTypes
        val genericTypes = m.genericParameterTypes
        val args = arrayOfNulls<Any>(m.parameterCount)

        // If no parameter is an OnBase, the listener overwrites slot 0 and the loop skips that
        // slot.
        val baseIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }
            .takeIf { it >= 0 }
            ?: 0
        args[baseIndex] = base

        val ownerUserId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty().trim()
        if (ownerUserId.isBlank()) {
            toast("")
            return
        }
        // Current time in milliseconds, placed in whichever slot is chosen as the temporary group
        // ID below.
        val groupTempId = System.currentTimeMillis().toString()

        // Reads the first generic type argument of a parameter. For List<String> the argument is a
        // Class whose toString is "class java.lang.String", which is why callers match with
        // contains. A raw List gives an empty name, which matches neither the String check nor the
        // GroupMember check.
        fun firstTypeArgumentName(index: Int): String {
            val t = genericTypes.getOrNull(index) ?: return ""
            val pt = t as? ParameterizedType ?: return ""
            return pt.actualTypeArguments.firstOrNull()?.toString().orEmpty()
        }

        // Detected by class name alone, so any parameter type whose name contains GroupInfo in any
        // letter case counts.
        val hasGroupInfoParam = paramTypes.any { it.name.contains("GroupInfo", ignoreCase = true) }
        // True when some List parameter's element type names GroupMember. In that case member
        // objects go to the non-String list, and every List<String> receives an empty list.
        val hasListOfGroupMembersParam = paramTypes.indices.any { i ->
            val t = paramTypes[i]
            if (!List::class.java.isAssignableFrom(t)) return@any false
            firstTypeArgumentName(i).contains("GroupMember", ignoreCase = true)
        }

        val stringParamIndexes = paramTypes.indices
            .filter { it != baseIndex && paramTypes[it] == String::class.java }
        // The last String parameter is treated as groupTempID.
        // If a GroupInfo param exists and only one String param exists, treat it as groupTempID.
        val groupTempIdIndex = when {
            stringParamIndexes.isEmpty() -> null
            hasGroupInfoParam && stringParamIndexes.size == 1 -> stringParamIndexes.single()
            else -> stringParamIndexes.lastOrNull()
        }
        // Example for (String, String, String, OnBase) with no GroupInfo parameter: the string
        // indexes are [0, 1, 2], the temp ID takes 2, and the remaining [0, 1] become the name
        // slot 0 and the owner slot 1 below.
        val otherStringIndexes = if (groupTempIdIndex == null) {
            stringParamIndexes
        } else {
            stringParamIndexes.filterNot { it == groupTempIdIndex }
        }
        // With a GroupInfo parameter, the name and owner travel inside that object, so no plain
        // string slot receives them.
        val groupNameIndex = if (hasGroupInfoParam) null else otherStringIndexes.getOrNull(0)
        val ownerUserIdIndex = if (hasGroupInfoParam) null else otherStringIndexes.getOrNull(1)

        // These flags make only the first non-String list receive the member objects and only the
        // first List<String> receive the member IDs; later lists of each kind receive empty lists.
        var didAssignGroupInfoOrFirstListField = false
        var didAssignFirstStringListField = false

        // Built once before the loop. It holds SDK member objects, or the raw ID list if no member
        // class loads.
        val memberListJson = createGroupMembers(memberIds)

        // Instantiates the type with its no-arg constructor and sets each field under several
        // spellings; setAnyProperty skips any spelling the class has neither a setter nor a field
        // for. Returns null when the type cannot be constructed, and that null is then passed as
        // the argument.
        fun createGroupInfoObject(type: Class<*>): Any? {
            val obj = runCatching { type.getDeclaredConstructor().newInstance() }.getOrNull() ?: return null
            setAnyProperty(obj, "groupName", groupName)
            setAnyProperty(obj, "groupType", 2)
            setAnyProperty(obj, "groupID", "")
            setAnyProperty(obj, "groupId", "")
            setAnyProperty(obj, "ownerUserID", ownerUserId)
            setAnyProperty(obj, "ownerUserId", ownerUserId)
            setAnyProperty(obj, "creatorUserID", ownerUserId)
            setAnyProperty(obj, "creatorUserId", ownerUserId)
            setAnyProperty(obj, "memberUserIDs", memberIds)
            setAnyProperty(obj, "memberUserIds", memberIds)
            setAnyProperty(obj, "memberIDs", memberIds)
            setAnyProperty(obj, "memberIds", memberIds)
            setAnyProperty(obj, "applyMemberFriend", if (forbidPrivateChat) 1 else 0)
            return obj
        }

        for (i in args.indices) {
            if (i == baseIndex) continue
            val t = paramTypes[i]
            args[i] = when {
                // Order of precedence: the temp-ID slot first; with a GroupInfo parameter, every
                // other string receives the owner ID; otherwise the name and owner slots, and any
                // further string receives the group name. For example, (String, GroupInfo, OnBase)
                // puts the temp ID in its single string.
                t == String::class.java -> {
                    when {
                        groupTempIdIndex != null && i == groupTempIdIndex -> groupTempId
                        hasGroupInfoParam -> ownerUserId
                        groupNameIndex != null && i == groupNameIndex -> groupName
                        ownerUserIdIndex != null && i == ownerUserIdIndex -> ownerUserId
                        else -> groupName
                    }
                }

                // Every int parameter, boxed or primitive, receives 2.
                t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> 2

                List::class.java.isAssignableFrom(t) -> {
                    val typeArgument = firstTypeArgumentName(i)
                    when {
                        typeArgument.contains("java.lang.String") -> {
                            if (hasListOfGroupMembersParam) {
                                emptyList<String>()
                            } else {
                                // Heuristic: first List<String> is memberUserIDs, next is inviteeUserIDs (or adminUserIDs).
                                val listToSet = if (!didAssignFirstStringListField) memberIds else emptyList()
                                didAssignFirstStringListField = true
                                listToSet
                            }
                        }
                        else -> {
                            // A non-String list receives memberListJson the first time and an
                            // empty list after that; the same flag covers lists whose element type
                            // could not be read.
                            val listToSet = if (!didAssignGroupInfoOrFirstListField) memberListJson else emptyList<Any>()
                            didAssignGroupInfoOrFirstListField = true
                            listToSet
                        }
                    }
                }

                // Reached only for non-String, non-int, non-List types whose class name contains
                // Json. The group fields are built as a Gson object and re-parsed into a new
                // JsonElement with the same content.
                t.name.contains("Json", ignoreCase = true) -> {
                    val body = com.google.gson.JsonObject().apply {
                        addProperty("groupName", groupName)
                        addProperty("groupType", 2)
                        addProperty("ownerUserID", ownerUserId)
                        addProperty("applyMemberFriend", if (forbidPrivateChat) 1 else 0)
                        add(
                            "memberUserIDs",
                            com.google.gson.JsonArray().apply {
                                memberIds.forEach { add(it) }
                            },
                        )
                    }
                    com.google.gson.JsonParser.parseString(body.toString())
                }

                else -> createGroupInfoObject(t)
            }
        }
        // Any exception thrown inside the SDK method arrives wrapped in InvocationTargetException
        // and ends in createGroup's runCatching toast.
        m.invoke(groupManager, *args)
    }

    /**
     * Builds SDK group-member objects from the first class name in the list that loads, each with
     * its user ID and roleLevel 1. If no class loads, the plain ID list is returned instead.
     * Members whose object cannot be built are dropped without notice, and empty input returns an
     * empty list without loading any class.
     */
    private fun createGroupMembers(memberIds: List<String>): Any {
        if (memberIds.isEmpty()) return emptyList<Any>()
        val memberClassNames = listOf(
            "io.openim.android.sdk.models.GroupMemberInfo",
            "io.openim.android.sdk.models.GroupMemberInfoBean",
            "open_im_sdk.GroupMemberInfo",
        )
        val memberClass = memberClassNames.firstNotNullOfOrNull { runCatching { Class.forName(it) }.getOrNull() }
            ?: return memberIds

        return memberIds.mapNotNull { userId ->
            runCatching {
                val obj = memberClass.getDeclaredConstructor().newInstance()
                setAnyProperty(obj, "userID", userId)
                setAnyProperty(obj, "userId", userId)
                setAnyProperty(obj, "roleLevel", 1)
                obj
            }.getOrNull()
        }
    }

    /**
     * For example, a signature (String, String, int, OnBase) receives (groupId, groupId, 0, base),
     * and a List parameter receives a one-element list holding the group ID.
     */
    private fun invokeWithGroupId(groupManager: Any, m: Method, groupId: String, base: OnBase<Any>) {
        // Fill every non-listener parameter with the group id in a type-appropriate form.
        val paramTypes = m.parameterTypes
        val args = arrayOfNulls<Any>(m.parameterCount)

        // If no parameter is an OnBase, the listener overwrites slot 0 and the loop skips that
        // slot.
        val baseIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }
            .takeIf { it >= 0 }
            ?: 0

        args[baseIndex] = base
        for (i in args.indices) {
            if (i == baseIndex) continue
            val t = paramTypes[i]
            args[i] = when {
                t == String::class.java -> groupId
                t == Int::class.javaPrimitiveType || t == Int::class.javaObjectType -> 0
                List::class.java.isAssignableFrom(t) -> listOf(groupId)
                else -> runCatching {
                    val ctor = t.getDeclaredConstructor()
                    val obj = ctor.newInstance()
                    setAnyProperty(obj, "groupID", groupId)
                    setAnyProperty(obj, "groupId", groupId)
                    obj
                }.getOrNull()
            }
        }
        m.invoke(groupManager, *args)
    }

    /**
     * Prefers a public no-arg getFriendshipManager method. Otherwise it reads a field named
     * friendshipManager, in any letter case, from fields declared on the client's own class only,
     * with access forced. Any reflection failure gives null, which addFriend reports with a toast.
     */
    private fun resolveFriendshipManager(client: Any): Any? {
        return runCatching {
            val m = client.javaClass.methods.firstOrNull { it.name == "getFriendshipManager" && it.parameterTypes.isEmpty() }
            if (m != null) return@runCatching m.invoke(client)
            val field = client.javaClass.declaredFields.firstOrNull { it.name.equals("friendshipManager", ignoreCase = true) }
            field?.isAccessible = true
            field?.get(client)
        }.getOrNull()
    }

    /**
     * Keeps only public methods whose lowercased name contains "friend" and one of the request
     * keywords. It excludes get, set, accept, refuse and reject names, and requires at least two
     * parameters including an OnBase. The highest-scoring survivor is returned, or null if none
     * remain.
     */
    private fun resolveAddFriendMethod(friendshipManager: Any): java.lang.reflect.Method? {
        val methods = friendshipManager.javaClass.methods
        val candidates = methods.filter { m ->
            val n = m.name.lowercase(Locale.ROOT)
            n.contains("friend") &&
                !n.contains("get") &&
                !n.contains("set") &&
                !n.contains("accept") &&
                !n.contains("refuse") &&
                !n.contains("reject") &&
                (
                    n.contains("add") ||
                        n.contains("send") ||
                        n.contains("apply") ||
                        n.contains("request") ||
                        n.contains("req") ||
                        n.contains("application")
                    ) &&
                m.parameterCount >= 2 &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }

        if (candidates.isEmpty()) return null

        // Preferred method names, best first.
        val preferred = listOf(
            "sendfriendrequest",
            "sendfriendreq",
            "addfriend",
            "addfriendrequest",
            "addfriendreq",
            "addfriendapplication",
            "sendfriendapplication",
            "applyfriend",
            "applyfriendrequest",
        )

        // Example: sendFriendRequest(String, String, OnBase) scores 100 for an exact match at
        // index 0, plus 50 for containing "sendfriendrequest", plus 4 for two Strings, plus 3 for
        // three parameters, giving 157. addFriend with the same parameters scores 98 + 48 + 4 + 3
        // = 153.
        fun score(m: java.lang.reflect.Method): Int {
            val n = m.name.lowercase(Locale.ROOT)
            val idx = preferred.indexOf(n)
            val preferredScore = if (idx >= 0) (100 - idx) else 0
            val containsScore = preferred.withIndex().firstOrNull { n.contains(it.value) }?.let { 50 - it.index } ?: 0
            val stringArgsScore = m.parameterTypes.count { it == String::class.java } * 2
            val compactScore = if (m.parameterCount <= 4) 3 else 0
            return preferredScore + containsScore + stringArgsScore + compactScore
        }

        // maxByOrNull keeps the first of equal scores, so ties follow the order that getMethods
        // returned.
        return candidates.maxByOrNull { score(it) }
    }

    /**
     * Fills arguments by type: the first String gets the target ID, the second the request
     * message, and any later String an empty string. A List gets the target ID alone, dropped if
     * blank. Any other type is treated as a request object filled through setAnyProperty, or null
     * if it cannot be constructed. A List or request object uses up the target ID, so (List,
     * String, OnBase) receives ([targetId], reqMsg, base).
     */
    private fun invokeAddFriend(friendshipManager: Any, m: java.lang.reflect.Method, targetId: String, reqMsg: String, base: OnBase<Any>) {
        val paramTypes = m.parameterTypes
        val args = arrayOfNulls<Any>(m.parameterCount)

        // Listener slot, or the last slot if there is no listener parameter.
        val baseIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }.takeIf { it >= 0 } ?: (m.parameterCount - 1)
        args[baseIndex] = base

        var usedTargetId = false
        var usedReqMsg = false
        for (i in paramTypes.indices) {
            if (i == baseIndex) continue
            val t = paramTypes[i]
            args[i] = when {
                t == String::class.java -> {
                    if (!usedTargetId) {
                        usedTargetId = true
                        targetId
                    } else if (!usedReqMsg) {
                        usedReqMsg = true
                        reqMsg
                    } else {
                        ""
                    }
                }
                List::class.java.isAssignableFrom(t) -> {
                    usedTargetId = true
                    listOf(targetId).filter { it.isNotBlank() }
                }
                else -> {
                    // Request model object: fill in the target id and the request message.
                    val obj = runCatching { t.getDeclaredConstructor().newInstance() }.getOrNull()
                    if (obj != null) {
                        usedTargetId = true
                        usedReqMsg = true
                        setAnyProperty(obj, "", targetId)
                        setAnyProperty(obj, "", targetId)
                        setAnyProperty(obj, "userID", targetId)
                        setAnyProperty(obj, "userId", targetId)
                        setAnyProperty(obj, "reqMsg", reqMsg)
                        setAnyProperty(obj, "reqMessage", reqMsg)
                        setAnyProperty(obj, "reason", reqMsg)
                        obj
                    } else {
                        null
                    }
                }
            }
        }

        // Exceptions thrown inside the SDK method arrive wrapped in InvocationTargetException and
        // are caught by addFriend's runCatching.
        m.invoke(friendshipManager, *args)
    }

    /**
     * Treats code 1004, or error text containing "RecordNotFound" or "not found" in any letter
     * case, as a missing user; a null error counts as empty text.
     */
    private fun isRecordNotFound(code: Int, error: String?): Boolean {
        if (code == 1004) return true
        val e = error.orEmpty()
        return e.contains("RecordNotFound", ignoreCase = true) ||
            e.contains("not found", ignoreCase = true) ||
            e.contains("RecordNotFoundError", ignoreCase = true)
    }

    /**
     * POSTs the same JSON body to path under each base URL in order and returns the first reply
     * whose errCode is 0. Each failure is kept in last: an HTTP error keeps its status with the
     * message http_<code>; a body that is not a JSON object gives -1 parse_error; a thrown
     * exception gives -1 with its message. Exceptions and an errCode of 404, whether from HTTP or
     * the JSON body, move on to the next URL, while any other result stops the loop and is
     * returned. The calls block, so this must not run on Android's main thread.
     */
    private fun postOpenImJson(
        candidates: List<String>,
        operationID: String,
        token: String,
        path: String,
        jsonBody: String,
    ): CommonParsed {
        // A new client, with a 10 s connect timeout and 15 s read and write timeouts, is built on
        // every call.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
        var last: CommonParsed? = null
        for (baseUrl in candidates) {
            val url = baseUrl + path
            val req = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody(jsonMediaType))
                .addHeader("operationID", operationID)
                .apply {
                    if (token.isNotBlank()) addHeader("token", token)
                }
                .build()
            try {
                // use closes the response on every exit, including the early return inside it.
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        last = CommonParsed(resp.code, "http_${resp.code}", raw, null)
                    } else {
                        val parsed = runCatching { com.google.gson.JsonParser.parseString(raw) }.getOrNull()
                        val obj = if (parsed != null && parsed.isJsonObject) parsed.asJsonObject else null
                        if (obj == null) {
                            last = CommonParsed(-1, "parse_error", raw, null)
                        } else {
                            // A missing or non-primitive errCode counts as -1, so a success reply
                            // must carry errCode 0 explicitly.
                            val errCode = obj.get("errCode")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
                            val errMsg = obj.get("errMsg")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                            val errDlt = obj.get("")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                            val dataObj = obj.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                            last = CommonParsed(errCode, errMsg, errDlt, dataObj)
                            // Success returns at once, and the remaining base URLs are not tried.
                            if (errCode == 0) return last!!
                        }
                    }
                }
            } catch (e: Throwable) {
                // The request failed: its error is kept and the next base URL is tried.
                last = CommonParsed(-1, e.message ?: e.javaClass.simpleName, "", null)
                continue
            }
            // Only a 404 moves on to the next base URL.
            if (last?.errCode == 404) continue
            break
        }
        // Every loop iteration sets last, so the fallback applies only to an empty candidate list.
        return last ?: CommonParsed(-1, "no_endpoint", "", null)
    }

    /**
     * Reads a property through a public no-arg method named exactly like the property or get<Name>
     * in any letter case, else through a declared field matched in any letter case. It returns the
     * value's toString, or null when nothing matches, the value is null or reflection fails.
     */
    private fun getStringProperty(any: Any?, name: String): String? {
        if (any == null) return null
        val cap = name.replaceFirstChar { it.uppercaseChar() }
        return runCatching {
            val m = any.javaClass.methods.firstOrNull {
                it.parameterTypes.isEmpty() && (it.name == name || it.name.equals("get$cap", ignoreCase = true))
            }
            if (m != null) return@runCatching m.invoke(any)?.toString()
            val field = any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (field != null) {
                field.isAccessible = true
                return@runCatching field.get(any)?.toString()
            }
            null
        }.getOrNull()
    }

    /**
     * Writes through a public one-argument set<Name> method when one exists, otherwise through a
     * declared field matched in any letter case. A name with neither is skipped without notice,
     * while a wrong argument type makes invoke or set throw into the caller's runCatching. The
     * setter match is case-sensitive, so "groupID" looks only for setGroupID, but the field
     * fallback would also accept a field named groupId.
     */
    private fun setAnyProperty(any: Any, name: String, value: Any?) {
        val setterName = "set" + name.replaceFirstChar { it.uppercaseChar() }
        val m = any.javaClass.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 }
        if (m != null) {
            m.invoke(any, value)
            return
        }
        val field = any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (field != null) {
            field.isAccessible = true
            field.set(any, value)
        }
    }

    /**
     * Returns the SDK's current login user ID, or null after a toast when it is blank or reading
     * it throws; every caller stops on null.
     */
    private fun requireLoginUserId(): String? {
        val loginId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
        if (loginId.isBlank()) {
            toast("")
            return null
        }
        return loginId
    }

    internal fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
