/*
 * Shows the profile of the contact whose ID comes in the launching intent, and offers menu actions
 * to delete the friend, set a remark name, or blacklist the user. Every SDK call goes through
 * reflection: a manager object is found on the client singleton by getter or field name, then a
 * method is picked by name and parameter types and invoked with its arguments placed to match.
 * Results come back on OnBase callbacks, which post UI work with runOnUiThread. userId is set once
 * in onCreate and read by every action, and a saved remark is mirrored into a private
 * SharedPreferences file only after the SDK reports success.
 */
package com.example.bluechat.ui.profile

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityContactProfileBinding
import com.example.bluechat.util.DisplayName
import com.google.gson.JsonParser
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UpdateFriendsReq
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ContactProfileActivity : AppCompatActivity() {

    /**
     * Inflated at the start of onCreate, before any other method touches views; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var binding: ActivityContactProfileBinding
    private var userId: String? = null
    /**
     * Optional group ID from the intent; onCreate starts the group lookup only when it is present
     * and not blank.
     */
    private var fromGroupId: String? = null

    companion object {
        const val EXTRA_USER_ID = "user_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContactProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        userId = intent.getStringExtra(EXTRA_USER_ID)
        fromGroupId = intent.getStringExtra("from_group_id")
        // A missing or blank ID finishes the activity before the toolbar, the profile load or the
        // group lookup run, so later methods only meet a set userId, though each still guards with
        // ?: return.
        if (userId.isNullOrBlank()) {
            Toast.makeText(this, "用户ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setupToolbar()
        loadUserInfo()
        setupButtons()
        if (!fromGroupId.isNullOrBlank()) {
            checkGroupPrivateChatPermission()
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(true)
            title = "详细资料"
        }
        // The up arrow closes the screen directly instead of going through onOptionsItemSelected.
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_contact_profile, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item opens a confirmation or input dialog first; the SDK is called only
        // from that dialog's positive button.
        return when (item.itemId) {
            R.id.action_blacklist -> {
                showAddToBlacklistDialog()
                true
            }
            R.id.action_delete_friend -> {
                showDeleteFriendDialog()
                true
            }
            R.id.action_set_remark -> {
                showSetRemarkDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showDeleteFriendDialog() {
        // The ID is captured when the dialog opens, so the button closure holds a non-null value.
        val uid = userId ?: return
        AlertDialog.Builder(this)
            .setTitle("删除好友")
            .setMessage("确定要删除该好友吗？删除后将同时清空与其的聊天记录。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                deleteFriend(uid)
            }
            .show()
    }

    /**
     * Resolves the friend manager, then finds and calls its delete method by reflection; on
     * success the activity closes, and every failure path ends in a toast.
     */
    private fun deleteFriend(uid: String) {
        val client = OpenIMClient.getInstance()
        val friendMgr = resolveFriendManager(client)
        if (friendMgr == null) {
            Toast.makeText(this, "无法获取好友管理器", Toast.LENGTH_SHORT).show()
            return
        }
        // SDK callbacks may arrive off the main thread, so both branches hop to the UI thread
        // before showing toasts or finishing.
        val baseCb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "删除失败: $error", Toast.LENGTH_LONG).show()
                }
            }
            override fun onSuccess(data: Any?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "已删除好友", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        runCatching {
            // Accepts deleteFriend or delFriend in any letter case, with exactly two parameters,
            // one of which takes an OnBase; the first match in getMethods order wins.
            val m = friendMgr.javaClass.methods.firstOrNull { m ->
                (m.name.equals("deleteFriend", true) || m.name.equals("delFriend", true)) &&
                m.parameterTypes.size == 2 &&
                m.parameterTypes.any { pt -> OnBase::class.java.isAssignableFrom(pt) }
            }
            if (m != null) {
                val cbIdx = m.parameterTypes.indexOfFirst { pt -> OnBase::class.java.isAssignableFrom(pt) }
                // The two arguments go into the slots the signature dictates: with the callback at
                // index 1 the array becomes [uid, callback], and with it at index 0 it becomes
                // [callback, uid].
                val params = arrayOfNulls<Any>(2)
                params[cbIdx] = baseCb
                params[1 - cbIdx] = uid
                // Any reflection error, including an exception thrown inside the SDK method, is
                // caught by runCatching and reported in the onFailure toast.
                m.invoke(friendMgr, *params)
            } else {
                Toast.makeText(this, "当前版本不支持删除好友", Toast.LENGTH_SHORT).show()
            }
        }.onFailure { e ->
            Toast.makeText(this, "删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSetRemarkDialog() {
        val uid = userId ?: return
        val prefs = getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        // The prefill comes from the local cache, which holds the last remark the SDK confirmed
        // for this ID, or an empty string.
        val existing = prefs.getString("remark_$uid", "") ?: ""
        val et = EditText(this).apply {
            hint = "请输入备注名（留空可清除）"
            setText(existing)
            setSingleLine()
            // Places the cursor after the prefilled text so typing appends to it.
            setSelection(text.length)
        }
        val container = FrameLayout(this).apply {
            // Converts 20dp to pixels; at density 3.0 this gives 60px on the sides and 30px on
            // top.
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            addView(et)
        }
        AlertDialog.Builder(this)
            .setTitle("设置备注")
            .setView(container)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val newRemark = et.text.toString().trim()
                // The text is trimmed, so input of only spaces becomes an empty remark, which
                // clears the existing one.
                setFriendRemark(uid, newRemark)
            }
            .show()
    }

    /**
     * Sends a single-friend update request through the friend manager; the local cache and the
     * confirmation toast change only on success.
     */
    private fun setFriendRemark(uid: String, remark: String) {
        val client = OpenIMClient.getInstance()
        val friendMgr = resolveFriendManager(client)
        if (friendMgr == null) {
            Toast.makeText(this, "无法获取好友管理器", Toast.LENGTH_SHORT).show()
            return
        }
        val baseCb = object : OnBase<String> {
            override fun onError(code: Int, error: String?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "设置备注失败: $error", Toast.LENGTH_LONG).show()
                }
            }
            override fun onSuccess(data: String?) {
                runOnUiThread {
                    // Written only on success, so the next dialog prefill reflects what the SDK
                    // accepted; an empty remark is stored as an empty string.
                    getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
                        .edit()
                        .putString("remark_$uid", remark)
                        .apply()
                    Toast.makeText(this@ContactProfileActivity, if (remark.isBlank()) "备注已清除" else "备注已设置", Toast.LENGTH_SHORT).show()
                }
            }
        }
        runCatching {
            // The request names exactly one friend ID and carries the new remark.
            val req = UpdateFriendsReq().apply {
                friendUserIDs = arrayOf(uid)
                setRemark(remark)
            }
            // Unlike the delete and blacklist lookups, the name must match exactly and the
            // parameter count is open; the method needs one callback parameter and one whose class
            // name ends with UpdateFriendsReq.
            val m = friendMgr.javaClass.methods.firstOrNull {
                it.name == "updateFriendsReq" &&
                it.parameterTypes.any { pt -> OnBase::class.java.isAssignableFrom(pt) } &&
                it.parameterTypes.any { pt -> pt.name.endsWith("UpdateFriendsReq") }
            }
            if (m != null) {
                val cbIdx = m.parameterTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }
                val reqIdx = m.parameterTypes.indexOfFirst { it.name.endsWith("UpdateFriendsReq") }
                // The array is sized to the full signature; slots other than the callback and the
                // request stay null.
                val params = arrayOfNulls<Any>(m.parameterTypes.size)
                params[cbIdx] = baseCb
                params[reqIdx] = req
                m.invoke(friendMgr, *params)
            } else {
                Toast.makeText(this, "当前版本不支持设置备注", Toast.LENGTH_SHORT).show()
            }
        }.onFailure { e ->
            Toast.makeText(this, "设置备注失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupButtons() {
    }

    private fun showAddToBlacklistDialog() {
        // Same capture-then-confirm pattern as the delete dialog.
        val uid = userId ?: return
        AlertDialog.Builder(this)
            .setTitle("加入黑名单")
            .setMessage("确定要将此用户加入黑名单吗？加入后将不会收到对方的消息。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                addToBlacklist(uid)
            }
            .show()
    }

    /**
     * Mirrors deleteFriend: resolve the friend manager, find a two-parameter method named
     * addBlacklist in any letter case, place the uid and callback by position, and close the
     * activity on success.
     */
    private fun addToBlacklist(uid: String) {
        val client = OpenIMClient.getInstance()
        val friendMgr = resolveFriendManager(client)
        if (friendMgr == null) {
            Toast.makeText(this, "无法获取好友管理器", Toast.LENGTH_SHORT).show()
            return
        }
        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "添加黑名单失败: $error", Toast.LENGTH_LONG).show()
                }
            }
            override fun onSuccess(data: Any?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "已加入黑名单", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
        runCatching {
            val m = friendMgr.javaClass.methods.firstOrNull { m ->
                m.name.equals("addBlacklist", true) && 
                m.parameterTypes.size == 2 &&
                m.parameterTypes.any { pt -> OnBase::class.java.isAssignableFrom(pt) }
            }
            if (m != null) {
                val cbIdx = m.parameterTypes.indexOfFirst { pt -> OnBase::class.java.isAssignableFrom(pt) }
                val params = arrayOfNulls<Any>(2)
                params[cbIdx] = cb
                // The uid takes whichever of the two slots the callback does not occupy.
                params[1 - cbIdx] = uid
                m.invoke(friendMgr, *params)
            } else {
                runOnUiThread {
                    Toast.makeText(this, "不支持的操作", Toast.LENGTH_SHORT).show()
                }
            }
        }.onFailure { e ->
            Log.e("ContactProfile", "添加黑名单失败", e)
            // Besides the toast, the exception is logged with its stack trace under the
            // ContactProfile tag.
            runOnUiThread {
                Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fetches user info for the single ID and fills the header views from whatever object the
     * callback returns, reading fields by reflection because their types are not named here.
     */
    private fun loadUserInfo() {
        val uid = userId ?: return
        val client = OpenIMClient.getInstance()
        val userMgr = resolveUserManager(client)
        if (userMgr == null) {
            Toast.makeText(this, "无法获取用户管理器", Toast.LENGTH_SHORT).show()
            return
        }

        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                runOnUiThread {
                    Toast.makeText(this@ContactProfileActivity, "加载用户信息失败", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(data: Any?) {
                // The SDK may deliver a list or a single object; an empty list yields null, which
                // makes every property lookup below return null.
                val firstInfo = when (data) {
                    is List<*> -> data.firstOrNull()
                    else -> data
                }

                // Tries three property names in turn; when all are absent, for example on an empty
                // result, the raw uid is used as the nickname.
                val nickname = getStringProperty(firstInfo, "nickname")
                    ?: getStringProperty(firstInfo, "nickName")
                    ?: getStringProperty(firstInfo, "name")
                    ?: uid

                // Stays null when none of the three avatar properties exists, which selects the
                // placeholder branch below.
                val remote = getStringProperty(firstInfo, "faceURL")
                    ?: getStringProperty(firstInfo, "faceUrl")
                    ?: getStringProperty(firstInfo, "avatar")

                val ex = getStringProperty(firstInfo, "ex")
                // Extra profile fields live in the ex string as JSON and are read from the parsed
                // map.
                val exMap = parseExData(ex)
                // A blank rank value also falls back, whereas region and signature fall back only
                // when their key is missing, so an empty region shows as empty text.
                val gender = exMap["rank"]?.takeIf { it.isNotBlank() } ?: "未设置"
                val region = exMap["region"] ?: "未设置"
                val signature = exMap["signature"] ?: "这个人很懒，什么都没写~"

                runOnUiThread {
                    binding.nameTextView.text = DisplayName.of(this@ContactProfileActivity, uid, nickname)
                    binding.idTextView.text = "ID：$uid"
                    binding.genderTextView.text = gender
                    binding.regionTextView.text = region
                    binding.signatureTextView.text = signature
                    binding.genderIconImageView.setImageResource(R.drawable.ic_star_gold)

                    if (!remote.isNullOrBlank()) {
                        // Absolute local paths are loaded as files, everything else as-is
                        val loadSrc = if (remote.startsWith("http")) remote else if (remote.startsWith("/")) File(remote) else remote
                        // The placeholder shows while loading and replaces the image on a load
                        // error.
                        Glide.with(binding.avatarImageView)
                            .load(loadSrc)
                            .centerCrop()
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                            .into(binding.avatarImageView)
                    } else {
                        binding.avatarImageView.setImageResource(R.drawable.ic_avatar_placeholder)
                    }
                }
            }
        }

        runCatching {
            // Because runCatching is inline, this return leaves loadUserInfo itself, so with no
            // matching method no call is made and no toast appears.
            val m = userMgr.javaClass.methods.firstOrNull { m ->
                m.name == "getUsersInfo" && 
                m.parameterTypes.size == 2 &&
                m.parameterTypes.any { pt -> List::class.java.isAssignableFrom(pt) } &&
                m.parameterTypes.any { pt -> OnBase::class.java.isAssignableFrom(pt) }
            } ?: return
            val pts = m.parameterTypes
            // The argument order follows the signature: a list type in the first slot gets
            // listOf(uid) first, otherwise the callback goes first.
            if (List::class.java.isAssignableFrom(pts[0])) {
                m.invoke(userMgr, listOf(uid), cb)
            } else {
                m.invoke(userMgr, cb, listOf(uid))
            }
        }.onFailure {
            Log.e("ContactProfile", "getUsersInfo failed", it)
            runOnUiThread {
                Toast.makeText(this, "加载用户信息失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Looks up the user manager by getter name, falling back to declared fields
    private fun resolveUserManager(client: Any): Any? {
        // Each candidate is tried in its own runCatching, so a getter that throws or returns null
        // moves on to the next name; the result is null only when every getter and field attempt
        // fails.
        return runCatching {
            for (name in listOf("getUserInfoManager", "getUserManager")) {
                val m = client.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                if (m != null) {
                    val v = runCatching { m.invoke(client) }.getOrNull()
                    if (v != null) return@runCatching v
                }
            }
            // declaredFields covers only the client's own class, not its superclasses, and field
            // names match regardless of letter case.
            val fields = client.javaClass.declaredFields
            for (fName in listOf("userInfoManager", "userManager")) {
                val f = fields.firstOrNull { it.name.equals(fName, true) }
                if (f != null) {
                    val v = runCatching {
                        // Needed to read private fields; a failure here is swallowed and the next
                        // name is tried.
                        f.isAccessible = true
                        f.get(client)
                    }.getOrNull()
                    if (v != null) return@runCatching v
                }
            }
            null
        }.getOrNull()
    }

    // Looks up the friend manager by getter name, falling back to declared fields
    private fun resolveFriendManager(client: Any): Any? {
        // Same getter-then-field search as resolveUserManager, with friendship names; the delete,
        // remark and blacklist actions all depend on it.
        return runCatching {
            for (name in listOf("getFriendshipManager", "getFriendManager")) {
                val m = client.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                if (m != null) {
                    val v = runCatching { m.invoke(client) }.getOrNull()
                    if (v != null) return@runCatching v
                }
            }
            val fields = client.javaClass.declaredFields
            for (fName in listOf("friendshipManager", "friendManager")) {
                val f = fields.firstOrNull { it.name.equals(fName, true) }
                if (f != null) {
                    val v = runCatching {
                        f.isAccessible = true
                        f.get(client)
                    }.getOrNull()
                    if (v != null) return@runCatching v
                }
            }
            null
        }.getOrNull()
    }

    /**
     * Builds a getter name, such as getFaceURL from faceURL, then takes a zero-parameter method
     * named exactly propertyName or matching that getter in any letter case; only when none exists
     * does it read a declared field of that name.
     */
    private fun getStringProperty(obj: Any?, propertyName: String): String? {
        if (obj == null) return null
        return runCatching {
            val getter = "get${propertyName.replaceFirstChar { it.uppercaseChar() }}"
            val m = obj.javaClass.methods.firstOrNull { m ->
                (m.name == propertyName || m.name.equals(getter, true)) && m.parameterTypes.isEmpty()
            }
            val v = when {
                m != null -> m.invoke(obj)
                else -> {
                    val f = obj.javaClass.declaredFields.firstOrNull { it.name.equals(propertyName, true) }
                    if (f != null) {
                        f.isAccessible = true
                        f.get(obj)
                    } else null
                }
            }
            // Non-string values are converted with toString, so a number comes back as its decimal
            // text; any reflection error yields null.
            v?.toString()
        }.getOrNull()
    }

    /**
     * Unlike getStringProperty, only the get-prefixed name is matched, and a value that is not a
     * Number yields null rather than text.
     */
    private fun getIntProperty(obj: Any?, propertyName: String): Int? {
        if (obj == null) return null
        return runCatching {
            val getter = "get${propertyName.replaceFirstChar { it.uppercaseChar() }}"
            val m = obj.javaClass.methods.firstOrNull { m ->
                m.name.equals(getter, true) && m.parameterTypes.isEmpty()
            }
            val v = when {
                m != null -> m.invoke(obj)
                else -> {
                    val f = obj.javaClass.declaredFields.firstOrNull { it.name.equals(propertyName, true) }
                    if (f != null) {
                        f.isAccessible = true
                        f.get(obj)
                    } else null
                }
            }
            (v as? Number)?.toInt()
        }.getOrNull()
    }

    /**
     * For {"region":"Shanghai","signature":"hi"} it yields region to Shanghai and signature to hi.
     * Ex text that is not a JSON object yields an empty map.
     */
    private fun parseExData(ex: String?): Map<String, String> {
        // Blank or null input skips parsing entirely.
        if (ex.isNullOrBlank()) return emptyMap()
        return runCatching {
            val map = mutableMapOf<String, String>()
            // Input that is not a JSON object makes asJsonObject throw, and getOrElse turns that
            // into an empty map.
            JsonParser.parseString(ex).asJsonObject.entrySet().forEach { (key, value) ->
                map[key] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
            map
        }.getOrElse { emptyMap() }
    }

    /**
     * Looks up the originating group on a background coroutine; the scope is created here and is
     * not tied to the activity's lifecycle.
     */
    private fun checkGroupPrivateChatPermission() {
        val gid = (fromGroupId ?: "").trim()
        if (gid.isBlank()) return
        CoroutineScope(Dispatchers.IO).launch {
            // Reads the manager as a Kotlin property, not by reflection; if that throws or yields
            // null, the coroutine ends quietly.
            val gm = runCatching { OpenIMClient.getInstance().groupManager }.getOrNull() ?: return@launch
            // Matches a method whose lowercased name contains both getgroup and info and which
            // takes a callback and a list.
            val m = gm.javaClass.methods.firstOrNull {
                val n = it.name.lowercase()
                n.contains("getgroup") && n.contains("info") && it.parameterTypes.any { pt -> OnBase::class.java.isAssignableFrom(pt) } && it.parameterTypes.any { pt -> List::class.java.isAssignableFrom(pt) }
            } ?: return@launch
            val cb = object : OnBase<Any> {
                override fun onError(code: Int, error: String?) {}
                override fun onSuccess(data: Any?) {}
            }
            runCatching {
                val pts = m.parameterTypes
                // Passes a one-element list with the trimmed group ID, putting the callback first
                // when the first parameter accepts an OnBase.
                if (OnBase::class.java.isAssignableFrom(pts[0])) {
                    m.invoke(gm, cb, listOf(gid))
                } else {
                    m.invoke(gm, listOf(gid), cb)
                }
            }
        }
    }
}
