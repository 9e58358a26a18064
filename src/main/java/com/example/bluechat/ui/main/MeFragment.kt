/*
 * Shows and edits the signed-in user's profile: nickname, avatar, and rank, region and signature,
 * which are kept as keys in the IM user's ex JSON. It also holds per-user notification switches
 * and account actions. onViewCreated first paints values cached in the profile_cache preferences,
 * then loadUserInfo fetches the live profile from the OpenIM SDK through reflection and rewrites
 * both the cache and the views. A text edit goes through showEditDialog to updateUserInfoEx, which
 * reads the current ex, merges one key and passes the JSON to updateUserInfoWithEx; that reloads
 * the profile on success. An avatar change runs pick, then crop, then upload, and SDK callbacks
 * reach the views only through withUi, which drops the work once the view is gone.
 */
package com.example.bluechat.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.R
import com.example.bluechat.databinding.FragmentMeBinding
import com.example.bluechat.im.CallRingtone
import com.example.bluechat.ui.profile.BlacklistActivity
import com.example.bluechat.ui.profile.ChangePasswordActivity
import com.example.bluechat.ui.profile.UnlockSettingsActivity
import com.example.bluechat.ui.settings.NotificationSetupActivity
import com.example.bluechat.utils.FileUploadHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.yalantis.ucrop.UCrop
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.io.File
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MeFragment : Fragment(R.layout.fragment_me) {

    /**
     * Holds the view binding between onCreateView and onDestroyView and is null outside that
     * window, so every asynchronous path checks it, usually together with isAdded, before touching
     * views.
     */
    internal var _binding: FragmentMeBinding? = null

    /**
     * Throws if read while _binding is null, that is before onCreateView or after onDestroyView,
     * so read it only on the main thread once the view exists or after a null check.
     */
    internal val binding get() = _binding!!

    // 裁剪结果回调
    private val cropImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            // A crop result is used only when the crop succeeded and the view still exists, since
            // the crop activity can return after this fragment's view was destroyed.
            if (result.resultCode == Activity.RESULT_OK && isAdded && _binding != null) {
                // UCrop writes the cropped image to the destination URI chosen in
                // pickImageLauncher and reports it in the result data; a missing output leaves the
                // avatar as it was.
                val resultUri = result.data?.let { UCrop.getOutput(it) }
                resultUri?.let { croppedUri ->
                    Log.d("MeFragment", "裁剪成功，URI: $croppedUri")
                    // The view lifecycle scope cancels this work if the view is destroyed; the
                    // guard inside repeats the check because the coroutine starts after the
                    // callback returns.
                    viewLifecycleOwner.lifecycleScope.launch {
                        if (!isAdded || _binding == null) return@launch
                        // The cropped file is shown at once, before the upload, so the user sees
                        // the new picture while the upload is still running.
                        Glide.with(binding.ivAvatar)
                            .load(croppedUri)
                            .centerCrop()
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                            .into(binding.ivAvatar)
                        // The upload gets the cropped file's URI, not the original pick, so the
                        // stored avatar is the square crop.
                        uploadAndUpdateAvatar(croppedUri)
                    }
                }
            } else if (result.resultCode == UCrop.RESULT_ERROR) {
                // UCrop reports failures with its own result code; the throwable it returns can be
                // null, in which case the toast text ends in null.
                val cropError = result.data?.let { UCrop.getError(it) }
                Log.e("MeFragment", "裁剪失败", cropError)
                if (isAdded && _binding != null) {
                    Toast.makeText(requireContext(), "图片裁剪失败: ${cropError?.message}", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            // Any failure while showing or uploading the crop is logged and, if the view still
            // exists, shown as a long toast.
            Log.e("MeFragment", "处理裁剪结果失败", e)
            if (isAdded && _binding != null) {
                Toast.makeText(requireContext(), "处理图片失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // 图片选择和裁剪相关
    private val pickImageLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let { 
            try {
                // uri is null when the user backs out of the picker, so this block runs only for a
                // real pick, and it stops quietly if the view is already gone.
                if (!isAdded || _binding == null) return@let
                Log.d("MeFragment", "选择的图片 URI: $uri")
                
                // 获取userId用于保存裁剪后的图片
                val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null }
                
                // 创建保存裁剪后图片的URI
                val destinationFile = File(requireContext().cacheDir, "cropped_avatar_${System.currentTimeMillis()}.jpg")
                // UCrop takes a file URI as its destination; the name carries the current
                // milliseconds, so each pick writes a new file in the cache directory instead of
                // reusing an earlier one.
                val destinationUri = Uri.fromFile(destinationFile)
                
                Log.d("MeFragment", "裁剪目标路径: ${destinationFile.absolutePath}")
                
                // The crop is locked to a 1:1 ratio and the result is capped at 800 by 800 pixels,
                // whatever the size of the source image.
                val uCrop = UCrop.of(uri, destinationUri)
                    .withAspectRatio(1f, 1f) // 1:1比例，适合头像
                    .withMaxResultSize(800, 800) // 最大800x800
                
                // 设置裁剪选项
                val options = UCrop.Options().apply {
                    // The quality is on UCrop's 0 to 100 scale and applies to the file written at
                    // the destination.
                    setCompressionQuality(90) // 压缩质量
                    // parseColor throws on a malformed string; such a throw would land in the
                    // catch below and send the image down the direct-upload path.
                    setToolbarColor(Color.parseColor("#A5121A"))
                    setStatusBarColor(Color.parseColor("#7E0C13"))
                    setToolbarTitle("裁剪头像")
                }
                
                // withOptions is called for its effect on this builder; the returned builder is
                // not needed because uCrop is used again below.
                uCrop.withOptions(options)
                
                // 启动UCrop
                val cropIntent = uCrop.getIntent(requireContext())
                // The crop activity's result comes back through cropImageLauncher; both launchers
                // are property initializers, which puts their registration before the fragment is
                // created as registerForActivityResult requires.
                cropImageLauncher.launch(cropIntent)
            } catch (e: Exception) {
                // Any failure while preparing or launching the crop falls back to
                // handleDirectImageUpload with the uncropped image, after telling the user.
                Log.e("MeFragment", "启动裁剪失败", e)
                Toast.makeText(requireContext(), "无法打开图片裁剪: ${e.message}", Toast.LENGTH_LONG).show()
                // 如果裁剪失败，直接使用原图
                handleDirectImageUpload(uri)
            }
        }
    }
    
    // 直接处理图片上传（裁剪失败时的降级方案）
    private fun handleDirectImageUpload(uri: Uri) {
        // Returns quietly if the view is gone, because the coroutine below runs in the view's
        // lifecycle scope and touches the binding.
        if (!isAdded || _binding == null) return
        
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A throw from the SDK and a missing ID both end as an empty string, which is
                // treated as signed out.
                val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
                if (userId.isBlank()) {
                    if (isAdded && _binding != null) {
                        Toast.makeText(requireContext(), "请先登录", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 保存到本地
                val localPath = withContext(Dispatchers.IO) {
                    // runCatching turns read or write errors into a null path; openInputStream
                    // returning null gives the same null, and both lead to the save-failed toast.
                    runCatching {
                        // The copy goes to one file per user in internal storage, overwriting that
                        // user's earlier copy, so the cached path keeps pointing at a single file.
                        val target = File(requireContext().filesDir, "avatar_$userId.jpg")
                        requireContext().contentResolver.openInputStream(uri)?.use { input ->
                            target.outputStream().use { output -> input.copyTo(output) }
                            target.absolutePath
                        }
                    }.getOrNull()
                }
                
                // After the switch back from the IO dispatcher the view may be gone, so the guard
                // repeats before any context or view use.
                if (!isAdded || _binding == null) return@launch
                
                if (localPath != null) {
                    // The path is stored under avatar_path_ plus the user ID; onViewCreated and
                    // loadUserInfo fall back to it when no accepted avatar URL is cached.
                    requireContext()
                        .getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
                        .edit {
                            putString("avatar_path_$userId", localPath)
                        }
                    
                    // The local copy is shown before the upload starts, so the avatar changes even
                    // if the upload later fails.
                    Glide.with(binding.ivAvatar)
                        .load(File(localPath))
                        .centerCrop()
                        .placeholder(R.drawable.ic_avatar_placeholder)
                        .error(R.drawable.ic_avatar_placeholder)
                        .into(binding.ivAvatar)
                    
                    // 同步头像到服务器
                    uploadAndUpdateAvatar(uri)
                } else {
                    // Reached when the copy failed or the content resolver gave no stream for the
                    // picked URI.
                    Toast.makeText(requireContext(), "保存图片失败", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("MeFragment", "处理图片失败", e)
                Toast.makeText(requireContext(), "处理图片失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is kept in _binding until onDestroyView clears it, and its root becomes the
        // fragment's view.
        _binding = FragmentMeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A blank ID means signed out: the screen shows placeholders and skips both the cached
        // values and the SDK fetch.
        val myId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""

        // 显示用户 ID
        binding.tvUserId.text = "ID：${if (myId.isBlank()) "未登录" else myId}"
        // The ID stands in for the nickname until a cached or fetched nickname replaces it.
        binding.tvNickname.text = if (myId.isNotBlank()) myId else "未登录"
        
        // 从 SharedPreferences 读取已保存的信息（优先显示，避免刷新时丢失）
        val prefs = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        if (myId.isNotBlank()) {
            // 加载已保存的昵称
            prefs.getString("nickname_$myId", null)?.let { savedNickname ->
                if (savedNickname.isNotBlank()) {
                    binding.tvNickname.text = savedNickname
                }
            }
            
            // 加载已保存的头像（优先加载 URL，如果没有则加载本地路径）
            val savedAvatarUrl = prefs.getString("avatar_url_$myId", null)
            // Both the URL and the local path are read, and the URL wins when present, because it
            // is the copy the server has. With avatar_url_u1 and avatar_path_u1 both set, the URL
            // is loaded.
            val savedAvatarPath = prefs.getString("avatar_path_$myId", null)
            val avatarToLoad = savedAvatarUrl ?: savedAvatarPath
            Log.d("MeFragment", "onViewCreated 加载头像: $avatarToLoad")
            if (!avatarToLoad.isNullOrBlank()) {
                // Strings starting with a slash are absolute paths and go to Glide as a File; http
                // addresses and any other string are passed unchanged.
                val loadTarget = if (avatarToLoad.startsWith("http")) {
                    avatarToLoad
                } else if (avatarToLoad.startsWith("/")) {
                    File(avatarToLoad)
                } else {
                    avatarToLoad
                }
                Glide.with(binding.ivAvatar)
                    .load(loadTarget)
                    .centerCrop()
                    .placeholder(R.drawable.ic_avatar_placeholder)
                    .error(R.drawable.ic_avatar_placeholder)
                    .into(binding.ivAvatar)
            } else {
                binding.ivAvatar.setImageResource(R.drawable.ic_avatar_placeholder)
            }
            
            // 加载已保存的职级、地区、签名
            val savedRank = prefs.getString("rank_$myId", "未设置")
            // getString can still return null when the stored entry itself is null, so the elvis
            // keeps the label filled with the placeholder.
            binding.tvGender.text = savedRank ?: "未设置"
            // 职级显示星星图标
            binding.ivGenderIcon.setImageResource(R.drawable.ic_star_gold)
            
            // Region and signature read their placeholders as getString defaults, so a user with
            // no cache sees the same text loadUserInfo writes for missing ex keys.
            val savedRegion = prefs.getString("region_$myId", "未设置")
            binding.tvRegion.text = savedRegion
            
            val savedSignature = prefs.getString("signature_$myId", "这个人很懒，什么都没写~")
            binding.tvSignature.text = savedSignature
        } else {
            // 未登录时使用默认头像
            binding.ivAvatar.setImageResource(R.drawable.ic_avatar_placeholder)
        }

        // 加载用户信息：优先 getSelfUserInfo(callback)，否则 getUsersInfo(callback, list)
        if (myId.isNotBlank()) {
            // The fetch answers asynchronously, so the cached values above stay on screen until it
            // arrives. loadSwitchSettings sets the switches before their listeners are attached
            // below, so restoring them here does not save again or show toasts.
            loadUserInfo(myId)
            // 加载开关状态
            loadSwitchSettings(myId)
        }

        // 修改头像
        binding.ivAvatar.setOnClickListener { showAvatarPickerDialog() }

        // 修改昵称
        binding.tvNickname.setOnClickListener { showNicknameEditDialog() }

        // 职级
        binding.layoutGender.setOnClickListener {
            // The rank row edits what is on screen: the placeholder label becomes an empty field,
            // and an empty entry is turned back into the placeholder, which is then what gets
            // stored in ex.
            val currentRank = binding.tvGender.text.toString()
            showEditDialog(
                title = "设置职级",
                hint = "请输入职级",
                currentValue = if (currentRank == "未设置") "" else currentRank,
                onConfirm = { newRank ->
                    val finalRank = if (newRank.isBlank()) "未设置" else newRank
                    updateUserInfoEx("rank", finalRank)
                }
            )
        }

        // 设置地区
        binding.layoutRegion.setOnClickListener {
            // Same mapping as the rank row: the placeholder opens as an empty field, and a blank
            // entry stores the placeholder text as the region.
            val currentRegion = binding.tvRegion.text.toString()
            showEditDialog(
                title = "设置地区",
                hint = "请输入地区（如：中国 广东 深圳）",
                currentValue = if (currentRegion == "未设置") "" else currentRegion,
                onConfirm = { newRegion ->
                    val finalRegion = if (newRegion.isBlank()) "未设置" else newRegion
                    updateUserInfoEx("region", finalRegion)
                }
            )
        }

        // 设置签名
        binding.layoutSignature.setOnClickListener {
            // The signature placeholder is compared by exact text, so a user who typed that same
            // sentence also sees an empty field.
            val currentSignature = binding.tvSignature.text.toString()
            showEditDialog(
                title = "设置签名",
                hint = "请输入个性签名",
                currentValue = if (currentSignature == "这个人很懒，什么都没写~") "" else currentSignature,
                onConfirm = { newSignature ->
                    val finalSignature = if (newSignature.isBlank()) "这个人很懒，什么都没写~" else newSignature
                    updateUserInfoEx("signature", finalSignature)
                }
            )
        }

        // 监听开关状态变化（Material Switch）
        binding.switchDoNotDisturb.setOnCheckedChangeListener { _, isChecked ->
            // 保存勿扰模式状态
            saveSwitchSetting("dnd_enabled", isChecked)
            
            // saveSwitchSetting runs first and does nothing while signed out, but the toast still
            // shows. The listener also fires whenever code changes isChecked, which is why
            // switches are restored before listeners are attached.
            val message = if (isChecked) "已开启勿扰模式，将不会收到任何消息通知" else "已关闭勿扰模式"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // Same pattern as the do-not-disturb switch: the new state is saved under a per-user key,
        // then confirmed with a toast.
        binding.switchNewMessage.setOnCheckedChangeListener { _, isChecked ->
            // 保存新消息通知状态
            saveSwitchSetting("new_message_notification", isChecked)
            
            val message = if (isChecked) "已开启新消息通知" else "已关闭新消息通知，将不会收到普通消息通知"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // The call switch is saved under call_notification with the user ID appended, the key
        // loadSwitchSettings reads back.
        binding.switchCallNotification.setOnCheckedChangeListener { _, isChecked ->
            // 保存通话通知状态
            saveSwitchSetting("call_notification", isChecked)
            
            val message = if (isChecked) "已开启通话通知" else "已关闭通话通知，将不会收到音视频通话提醒"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // 来电提醒方式
        updateCallAlertModeLabel()
        // The label is filled before the click handler is set, and showCallAlertModeDialog
        // refreshes it after each choice.
        binding.rowCallAlertMode.setOnClickListener { showCallAlertModeDialog() }

        // 通知权限与优化
        binding.rowNotificationSetup.setOnClickListener {
            // Returning from this screen triggers onResume, which refreshes the notification
            // status row.
            startActivity(Intent(requireContext(), NotificationSetupActivity::class.java))
        }

        // 禁止加为好友开关
        binding.switchBlockFriend.setOnCheckedChangeListener { _, isChecked ->
            // 保存禁止加好友状态
            saveSwitchSetting("block_add_friend", isChecked)
            
            val message = if (isChecked) "已禁止加为好友，其他用户无法添加你为好友" else "已允许加为好友"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        // 黑名单
        binding.btnBlacklist.setOnClickListener {
            startActivity(Intent(requireContext(), BlacklistActivity::class.java))
        }
        
        // 解锁设置
        binding.btnUnlockSettings.setOnClickListener {
            startActivity(Intent(requireContext(), UnlockSettingsActivity::class.java))
        }
        
        // 修改密码
        binding.btnChangePassword.setOnClickListener {
            startActivity(Intent(requireContext(), ChangePasswordActivity::class.java))
        }

        // 检查更新
        binding.tvCurrentVersion.text = "v3.9.4"
        // The check runs in checkForUpdate, which shows a toast first and continues on a
        // background scope.
        binding.btnCheckUpdate.setOnClickListener {
            checkForUpdate()
        }

        // 清空聊天记录
        binding.btnClearChat.setOnClickListener {
            showClearChatDialog()
        }

        // 退出登录
        binding.btnLogout.setOnClickListener { logout() }
    }

    /**
     * Reloads the profile on every resume so changes made on other screens show up, and refreshes
     * the notification row, since the user may come back from system settings.
     */
    override fun onResume() {
        super.onResume()
        val myId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
        // 刷新用户信息（确保数据最新）
        if (myId.isNotBlank()) {
            loadUserInfo(myId)
        }
        updateNotifSetupStatus()
    }

    /**
     * The row reads as done only when notifications are allowed and the app is exempt from battery
     * optimization; any error reading the power service counts as not exempt.
     */
    private fun updateNotifSetupStatus() {
        if (_binding == null) return
        val ctx = context ?: return
        val notifEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        val batteryOpt = try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (_: Throwable) { false }
        if (notifEnabled && batteryOpt) {
            binding.tvNotifSetupStatus.text = "已优化 ✓"
            // The colors are ARGB literals written as Long; toInt keeps the same 32-bit pattern,
            // which setTextColor expects.
            binding.tvNotifSetupStatus.setTextColor(0xFF16A34A.toInt())
        } else {
            binding.tvNotifSetupStatus.text = "去开启"
            binding.tvNotifSetupStatus.setTextColor(0xFFA5121A.toInt())
        }
    }

    /**
     * 检查更新
     */
    private fun checkForUpdate() {
        // A detached fragment has no activity and does nothing; otherwise the activity serves as
        // the toast context and is passed to the task.
        val activity = activity ?: return
        Toast.makeText(activity, "正在检查更新...", Toast.LENGTH_SHORT).show()

        // A new CoroutineScope is not tied to the fragment's lifecycle, so the task keeps running
        // even after the view is destroyed; it receives this fragment and the captured activity.
        CoroutineScope(Dispatchers.IO).launch {
            checkForUpdateTask(this@MeFragment, activity)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding is how pending callbacks and withUi notice that the view has been
        // destroyed.
        _binding = null
    }

    /**
     * 加载用户信息，兼容不同 SDK 方法签名：
     * - getSelfUserInfo(OnBase<List<UserInfo>>)
     * - getUsersInfo(OnBase<List<UserInfo>>, List<String>)
     * - getUsersInfo(List<String>, OnBase<List<UserInfo>>)
     */
    internal fun loadUserInfo(userId: String) {
        // Uses the user manager found by resolveUserManager, and falls back to the client itself
        // only if it has a method named getSelfUserInfo or getUsersInfo; otherwise the cached
        // values stay on screen.
        Log.d("MeFragment", "loadUserInfo: userId=$userId")
        val target = resolveUserManager(OpenIMClient.getInstance()) ?: run {
            Log.w("MeFragment", "无法获取 UserManager，尝试直接使用 client")
            val client = OpenIMClient.getInstance()
            // Only the names are checked here; the exact parameter shape is matched again when the
            // method is picked below.
            val hasGetSelf = client.javaClass.methods.any { it.name == "getSelfUserInfo" || it.name == "getUsersInfo" }
            if (!hasGetSelf) {
                Log.e("MeFragment", "无法加载用户信息")
                return
            }
            client
        }
        
        // Typed OnBase<Any> so one callback object fits either fetch method through reflection,
        // which does not check generic types.
        val callback = object : OnBase<Any> {
            override fun onSuccess(data: Any?) {
                Log.d("MeFragment", "loadUserInfo 成功回调")
                // getUsersInfo delivers a list, so its first entry is taken; an empty list gives
                // null, and every property read below then returns null.
                val rawInfo = if (data is List<*>) data.firstOrNull() else data
                Log.d("MeFragment", "UserInfo 对象: ${rawInfo?.javaClass?.name}")
                
                // 打印所有可能的字段/方法名，帮助调试
                rawInfo?.let { info ->
                    Log.d("MeFragment", "UserInfo 所有字段:")
                    // Logs every declared field and every no-argument getter of the result, so the
                    // model's real property names show up in the log.
                    info.javaClass.declaredFields.forEach { field ->
                        field.isAccessible = true
                        val value = try { field.get(info) } catch (_: Throwable) { null }
                        Log.d("MeFragment", "  field: ${field.name} = $value")
                    }
                    Log.d("MeFragment", "UserInfo 所有getter方法:")
                    info.javaClass.methods.filter { it.name.startsWith("get") && it.parameterTypes.isEmpty() }.forEach { method ->
                        val value = try { method.invoke(info) } catch (_: Throwable) { null }
                        Log.d("MeFragment", "  method: ${method.name}() = $value")
                    }
                }
                
                // 尝试多种可能的字段名
                val nickname = getStringProperty(rawInfo, "nickname")
                    ?: getStringProperty(rawInfo, "nickName")
                    ?: getStringProperty(rawInfo, "name")
                // 优先尝试 faceURL
                val faceUrl = getStringProperty(rawInfo, "faceURL")
                    ?: getStringProperty(rawInfo, "faceUrl")
                    ?: getStringProperty(rawInfo, "avatar")
                // Each name list is tried in order and the first non-null value wins. Trimming
                // here means a value made of spaces is rejected below rather than cached.
                val currentFaceUrl = faceUrl?.trim()
                // 仅接受远程地址或存在的本地文件
                val faceCandidate = currentFaceUrl?.takeIf { 
                    it.isNotBlank() && (it.contains("://") || File(it).exists()) 
                }
                // 解析 ex 字段中的扩展信息
                val exString = getStringProperty(rawInfo, "ex")
                // ex is the JSON text that holds rank, region and signature, written by
                // updateUserInfoWithEx.
                Log.d("MeFragment", "从服务器读取 ex: $exString")
                
                // parseExData gives an empty map for missing or malformed JSON, so every extended
                // field then falls back to its placeholder.
                val exData = parseExData(exString)
                // Only rank treats a blank value as unset; a blank region or signature stays blank
                // on screen.
                val rank = exData["rank"]?.takeIf { it.isNotBlank() } ?: "未设置"
                
                val region = exData["region"] ?: "未设置"
                val signature = exData["signature"] ?: "这个人很懒，什么都没写~"
                
                Log.d("MeFragment", "解析结果 - 职级:$rank, 地区:$region, 签名:$signature")
                
                // 在主线程更新UI
                withUi {
                    // The cache write and the view update run on the main thread inside withUi,
                    // which skips both if the view is gone by then.
                    val cache = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
                    // Falls back to a plain avatar_path key without the user ID when the per-user
                    // key is absent.
                    val savedAvatarPath = cache.getString("avatar_path_$userId", null) ?: cache.getString("avatar_path", null)
                    cache.edit {
                        // A blank nickname is never written, keeping the cached one, while rank,
                        // region and signature are always overwritten with the server value or the
                        // placeholder.
                        if (!nickname.isNullOrBlank()) putString("nickname_$userId", nickname)
                        putString("rank_$userId", rank)
                        putString("region_$userId", region)
                        putString("signature_$userId", signature)
                        // Only an accepted candidate replaces avatar_url_, so a bad server value
                        // leaves the earlier URL cached.
                        if (faceCandidate != null) putString("avatar_url_$userId", faceCandidate)
                    }
                    if (!nickname.isNullOrBlank()) {
                        binding.tvNickname.text = nickname
                    }
                    binding.tvGender.text = rank
                    binding.tvRegion.text = region
                    binding.tvSignature.text = signature
                    // The server avatar comes first and the locally saved file is the fallback;
                    // when both are blank the current image stays.
                    val avatar = faceCandidate ?: savedAvatarPath
                    if (!avatar.isNullOrBlank()) {
                        Glide.with(binding.ivAvatar)
                            .load(if (avatar.startsWith("/")) File(avatar) else avatar)
                            .centerCrop()
                            .placeholder(R.drawable.ic_avatar_placeholder)
                            .error(R.drawable.ic_avatar_placeholder)
                            .into(binding.ivAvatar)
                    }
                }
            }

            // Errors are ignored so that the cached values already on screen remain.
            override fun onError(code: Int, error: String?) {
                // 失败时保持当前显示
            }
        }

        // Reflection picks whichever fetch method the SDK object has; any exception from lookup or
        // invoke is swallowed and the screen keeps its current values.
        try {
            // 首选：getSelfUserInfo(callback)
            val selfMethod = target.javaClass.methods.firstOrNull { it.name == "getSelfUserInfo" && it.parameterTypes.size == 1 }
            if (selfMethod != null) {
                // Returning here skips the getUsersInfo path once getSelfUserInfo has been called.
                selfMethod.invoke(target, callback)
                return
            }
            // 再选：getUsersInfo(callback, List<String>) 或 getUsersInfo(List<String>, callback)
            val getUsers = target.javaClass.methods.firstOrNull { m ->
                m.name == "getUsersInfo" && m.parameterTypes.size == 2 &&
                m.parameterTypes.any { List::class.java.isAssignableFrom(it) } &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
            } ?: return
            // The argument order follows the first parameter type: a List first means the IDs go
            // first and the callback second, otherwise the callback goes first.
            if (List::class.java.isAssignableFrom(getUsers.parameterTypes[0])) {
                getUsers.invoke(target, listOf(userId), callback)
            } else {
                getUsers.invoke(target, callback, listOf(userId))
            }
        } catch (_: Throwable) { }
        // 出错时不报错，保持默认占位
    }

    // 底部弹窗编辑文本
    private fun showEditDialog(
        title: String,
        hint: String,
        currentValue: String = "",
        maxLength: Int = 20,
        inputType: Int = android.text.InputType.TYPE_CLASS_TEXT,
        validator: ((String) -> Pair<Boolean, String>)? = null,
        onConfirm: (String) -> Unit
    ) {
        // Defaults are a 20-character counter, plain text input and no validator; maxLength here
        // only feeds the counter label.
        val dialog = BottomSheetDialog(requireContext())
        // Inflated with no parent because the bottom sheet becomes its parent in setContentView.
        val view = layoutInflater.inflate(R.layout.dialog_edit_text, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvDialogTitle)
        val editText = view.findViewById<TextInputEditText>(R.id.editText)
        val inputLayout = view.findViewById<TextInputLayout>(R.id.textInputLayout)
        val tvCount = view.findViewById<TextView>(R.id.tvCharacterCount)
        val btnCancel = view.findViewById<MaterialButton>(R.id.btnCancel)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnSave)

        tvTitle.text = title
        editText.hint = hint
        inputLayout.hint = null
        editText.inputType = inputType
        // The placeholder text is mapped to an empty field here too, for callers that pass the
        // label straight through.
        editText.setText(if (currentValue == "未设置") "" else currentValue)
        // Puts the cursor after the prefilled text so the user can keep typing at the end.
        editText.setSelection(editText.text?.length ?: 0)
        tvCount.visibility = View.VISIBLE
        // The counter shows current over maximum, for example 5/20 for a five-character prefill.
        tvCount.text = "${editText.text?.length ?: 0}/$maxLength"
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                tvCount.text = "${s?.length ?: 0}/$maxLength"
                // Typing clears any validator error left from a previous save attempt.
                inputLayout.error = null
            }
        })

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSave.setOnClickListener {
            // Input is trimmed before validation and before onConfirm, so leading or trailing
            // spaces never reach callers.
            val input = editText.text.toString().trim()
            if (validator != null) {
                val (valid, message) = validator(input)
                // On invalid input the sheet stays open with the validator's message under the
                // field.
                if (!valid) {
                    inputLayout.error = message
                    return@setOnClickListener
                }
            }
            onConfirm(input)
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
        editText.requestFocus()
        // The keyboard is requested after a 100 ms delay, giving the sheet time to show and the
        // field time to take focus before showSoftInput runs.
        editText.postDelayed({
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }, 100L)
    }

    /**
     * Opens the system content picker for any image type; the result arrives in pickImageLauncher,
     * which starts the crop.
     */
    private fun showAvatarPickerDialog() {
        pickImageLauncher.launch("image/*")
    }

    // 上传头像并更新资料
    fun uploadAndUpdateAvatar(imageUri: Uri) {
        // Launched in a new main-thread scope that is not tied to the view, so the upload may
        // finish after the view is gone; the callbacks therefore rely on the application context
        // and withUi.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (!isAdded || _binding == null) return@launch
                // The application context is taken while the fragment is attached, for use by the
                // upload and its handler after the fragment may have left.
                val appContext = requireContext().applicationContext
                val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
                // Without a logged-in user nothing is uploaded; the toast only shows if the view
                // still exists.
                if (userId.isBlank()) {
                    if (isAdded && _binding != null) {
                        Toast.makeText(requireContext(), "未登录", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // The image is uploaded under the avatars folder; progress values are only logged,
                // not shown.
                FileUploadHelper.uploadFile(
                    appContext,
                    imageUri,
                    "avatars",
                    { progress -> Log.d("MeFragment", "头像上传进度: $progress") },
                    { url ->
                        // Sets the faceURL in the IM, syncs it and caches it (profile_cache and
                        // AvatarCache).
                        AvatarUploadSuccessHandler(this@MeFragment, userId, appContext).invoke(url)
                        // The success toast goes through withUi, so it is dropped if the view has
                        // been destroyed meanwhile.
                        withUi {
                            Toast.makeText(requireContext(), "头像已更新", Toast.LENGTH_SHORT).show()
                        }
                    },
                    { error ->
                        withUi {
                            Toast.makeText(requireContext(), "头像上传失败: $error", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            } catch (e: Exception) {
                Log.e("MeFragment", "更新头像失败", e)
                if (isAdded && _binding != null) {
                    Toast.makeText(requireContext(), "更新头像失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Pushes only the face URL to the server; the nickname stays null and is left out of the
     * request.
     */
    fun syncFaceUrlToServer(userId: String, faceUrl: String) {
        syncUserInfoToServer(userId, faceUrl = faceUrl)
    }

    private fun syncUserInfoToServer(
        userId: String,
        nickname: String? = null,
        faceUrl: String? = null,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        // Nothing is sent without a user ID or when both fields are null, and onDone receives
        // false so the caller can report it.
        if (userId.isBlank() || (nickname == null && faceUrl == null)) {
            onDone?.invoke(false)
            return
        }
        // An avatar upload may end after the fragment is detached; the application context is read
        // then.
        val token = (context ?: BlueChatApplication.getInstance())
            ?.getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE)
            ?.getString("im_token", null)
            ?.takeIf { it.isNotBlank() }
        // A missing or blank IM token stops the write before any network work, again reporting
        // false through onDone.
        if (token == null) {
            // 无 im_token 时跳过写入
            Log.w("MeFragment", "syncUserInfoToServer: 无 im_token，跳过写入")
            onDone?.invoke(false)
            return
        }
        // The request runs on a new IO scope not tied to the fragment; onDone is handed on to
        // syncUserInfo together with the token.
        CoroutineScope(Dispatchers.IO).launch {
            Log.d("MeFragment", "syncUserInfoToServer: userId=$userId, nickname=$nickname, faceUrl=$faceUrl")
            syncUserInfo(token, userId, nickname, faceUrl, onDone)
        }
    }

    /**
     * Maps stored mode strings to labels; any value other than sound or vibrate, including both
     * and unknown values, reads as ring plus vibrate.
     */
    private fun callAlertModeLabel(mode: String): String = when (mode) {
        "sound" -> "仅响铃"
        "vibrate" -> "仅振动"
        else -> "响铃+振动"
    }

    private fun updateCallAlertModeLabel() {
        if (_binding == null) return
        // The label always reflects the mode stored by CallRingtone, not a value kept in this
        // fragment.
        val mode = CallRingtone.getAlertMode(requireContext())
        binding.tvCallAlertMode.text = callAlertModeLabel(mode)
    }

    private fun showCallAlertModeDialog() {
        val ctx = context ?: return
        // modes and labels are parallel arrays: index i of one matches index i of the other, and
        // the dialog's which index picks the mode to store.
        val modes = arrayOf("both", "sound", "vibrate")
        val labels = arrayOf("响铃+振动", "仅响铃", "仅振动")
        // An unknown stored mode gives index -1, which coerceAtLeast turns into 0, so both is
        // preselected.
        val checked = modes.indexOf(CallRingtone.getAlertMode(ctx)).coerceAtLeast(0)
        MaterialAlertDialogBuilder(ctx)
            .setTitle("来电提醒方式")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                CallRingtone.setAlertMode(ctx, modes[which])
                // The mode is stored before the label refresh, so the label reads the new value
                // back from CallRingtone.
                updateCallAlertModeLabel()
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The cached nickname is preferred over the label text, which may still show the user ID.
     */
    private fun showNicknameEditDialog() {
        val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
        val currentNickname = requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
            .getString("nickname_$userId", null) ?: binding.tvNickname.text.toString()
        showEditDialog(
            title = "修改昵称",
            hint = "请输入昵称",
            currentValue = currentNickname,
            maxLength = 20,
            onConfirm = { newNickname ->
                if (newNickname.isNotBlank()) {
                    // Blank input is dropped, so the nickname cannot be cleared through this
                    // dialog.
                    saveNickname(userId, newNickname)
                }
            }
        )
    }

    private fun saveNickname(userId: String, nickname: String) {
        // Trims again because saveNickname can be called with untrimmed text; blank text changes
        // nothing.
        val trimmed = nickname.trim()
        if (trimmed.isBlank()) return
        // Without a user ID the cache write is skipped, but the label still changes.
        if (userId.isNotBlank()) {
            requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
                .edit { putString("nickname_$userId", trimmed) }
        }
        if (_binding != null) {
            binding.tvNickname.text = trimmed
        }
        // The SDK update runs silently because the toast from the server sync reports the outcome;
        // runCatching keeps an exception here from stopping the sync that follows.
        runCatching { updateUserInfo(nickname = trimmed, silent = true) }
        // The toast distinguishes a confirmed server write from a local-only save; it is skipped
        // once the view is gone.
        syncUserInfoToServer(userId, nickname = trimmed) { success ->
            if (_binding != null) {
                Toast.makeText(
                    requireContext(),
                    if (success) "昵称已更新" else "已本地保存，服务端稍后同步",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showClearChatDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("清空聊天记录")
            .setMessage("确定要清空所有聊天记录吗？此操作无法撤销。")
            .setPositiveButton("确定") { _, _ -> clearChatHistory() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearChatHistory() {
        // Runs on a new main-thread scope and moves straight to the IO dispatcher;
        // clearChatHistoryTask runs before the SDK deletion call is made.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                clearChatHistoryTask(this@MeFragment)
                // Asks the SDK to delete every message both locally and on the server; each
                // outcome is reported through withUi.
                OpenIMClient.getInstance().messageManager.deleteAllMsgFromLocalAndSvr(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        withUi {
                            Toast.makeText(requireContext(), "清空失败: $error", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onSuccess(data: String?) {
                        withUi {
                            Toast.makeText(requireContext(), "聊天记录已清空", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    // 通过反射调用 SDK 的资料更新方法
    internal fun updateUserInfo(
        nickname: String? = null,
        faceURL: String? = null,
        gender: Int? = null,
        birth: Long? = null,
        silent: Boolean = false
    ) {
        // Only non-null arguments are set on the model, so only the given fields are sent; silent
        // suppresses the SDK result toasts and the lookup-failure toasts.
        Log.d("MeFragment", "updateUserInfo: nickname=$nickname, faceURL=$faceURL, gender=$gender, birth=$birth silent=$silent")
        // Without a user manager nothing is attempted; the error toast appears only when not
        // silent.
        val userManager = resolveUserManager(OpenIMClient.getInstance())
        if (userManager == null) {
            Log.e("MeFragment", "无法获取用户管理器")
            if (!silent) {
                withUi {
                    Toast.makeText(requireContext(), "更新失败：无法获取用户管理器", Toast.LENGTH_LONG).show()
                }
            }
            return
        }
        // The user ID goes into the model's userID so the SDK knows whose profile is updated.
        val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
        if (userId.isBlank()) {
            Log.e("MeFragment", "用户ID为空")
            if (!silent) {
                withUi {
                    Toast.makeText(requireContext(), "更新失败：未登录", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        // The callback only reports the result; nothing is cached or reloaded here.
        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                Log.e("MeFragment", "更新用户信息失败: code=$code, error=$error")
                if (!silent) {
                    withUi {
                        Toast.makeText(requireContext(), "更新失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onSuccess(data: Any?) {
                Log.d("MeFragment", "更新用户信息成功: nickname=$nickname, faceURL=$faceURL, gender=$gender, birth=$birth")
                if (!silent) {
                    withUi {
                        Toast.makeText(requireContext(), "更新成功", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        runCatching {
            // resolveUpdateSelfInfoMethod picks a setter-like method that takes an OnBase; if none
            // is found the NoSuchMethodException goes to onFailure below.
            val method = resolveUpdateSelfInfoMethod(userManager) ?: throw NoSuchMethodException("updateSelfInfo")
            val args = arrayOfNulls<Any>(method.parameterCount)
            val paramTypes = method.parameterTypes
            // The callback goes into whichever slot takes an OnBase, for example index 1 for a
            // method taking a model and then a callback.
            val callbackIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }.takeIf { it >= 0 } ?: 0
            args[callbackIndex] = callback
            // 第一个非回调、非基本类型的参数作为资料模型
            val modelIndex = paramTypes.indexOfFirst { c ->
                c != paramTypes[callbackIndex] && !OnBase::class.java.isAssignableFrom(c) &&
                    c != String::class.java && c != Int::class.javaPrimitiveType && c != Int::class.javaObjectType
            }.takeIf { it >= 0 }
            // The model is the first parameter that is not the callback, a String or an Int, for
            // example index 0 in a UserInfo and OnBase pair; with no such slot no model is built.
            if (modelIndex != null) {
                val modelClass = paramTypes[modelIndex]
                Log.d("MeFragment", "需要的模型类型: ${modelClass.name}")
                // Needs an accessible no-argument constructor; otherwise the exception goes to
                // onFailure.
                val model = modelClass.getDeclaredConstructor().newInstance()
                setProperty(model, "userID", userId)
                if (nickname != null) {
                    // Both spellings are tried, but setProperty matches setter names without
                    // regard to case, so each spelling reaches the same setter when one exists.
                    setProperty(model, "nickname", nickname)
                    setProperty(model, "nickName", nickname)
                }
                if (faceURL != null) {
                    setProperty(model, "faceURL", faceURL)
                    setProperty(model, "faceUrl", faceURL)
                }
                if (gender != null) {
                    Log.d("MeFragment", "尝试设置 gender = $gender 到 ${modelClass.simpleName}")
                    setProperty(model, "gender", gender)
                }
                if (birth != null) {
                    Log.d("MeFragment", "尝试设置 birth = $birth 到 ${modelClass.simpleName}")
                    setProperty(model, "birth", birth)
                }
                args[modelIndex] = model
            }
            // 其余参数填默认值
            for (i in paramTypes.indices) {
                if (i != callbackIndex && i != modelIndex) {
                    // Every other slot gets a neutral value by type: an empty string, zero, false,
                    // or null for objects. A String, model, OnBase method therefore gets an empty
                    // string, the model and the callback.
                    args[i] = when (paramTypes[i]) {
                        String::class.java -> ""
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
                        Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
                        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
                        else -> null
                    }
                }
            }
            Log.d("MeFragment", "调用方法: ${method.name}, 参数: ${paramTypes.map { it.simpleName }}")
            // The spread passes the array as separate arguments; a count or type mismatch throws
            // and lands in onFailure.
            method.invoke(userManager, *args)
            Log.d("MeFragment", "成功调用更新方法")
        }.onFailure { e ->
            Log.e("MeFragment", "调用更新方法失败", e)
            withUi {
                Toast.makeText(requireContext(), "更新失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // 读取当前 ex，合并一项后写回
    fun updateUserInfoEx(key: String, value: String) {
        // Reads the current ex first and changes one key in it, so other keys written by this
        // screen survive the update.
        Log.d("MeFragment", "updateUserInfoEx: $key = $value")
        val client = OpenIMClient.getInstance()
        // Falls back to the client only if it has a two-argument setSelfInfo; otherwise the user
        // sees a failure toast.
        val target: Any = resolveUserManager(client) ?: run {
            Log.w("MeFragment", "无法获取 UserManager，尝试直接使用 client")
            if (client.javaClass.methods.none { it.name == "setSelfInfo" && it.parameterTypes.size == 2 }) {
                Log.e("MeFragment", "无法获取用户管理器")
                withUi {
                    Toast.makeText(requireContext(), "更新失败：无法获取用户管理器", Toast.LENGTH_LONG).show()
                }
                return
            }
            client
        }

        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                withUi {
                    Toast.makeText(requireContext(), "更新失败: $error", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(data: Any?) {
                val rawInfo = if (data is List<*>) data.firstOrNull() else data
                // A missing ex becomes an empty map, so the first edit creates the JSON with a
                // single key.
                val currentEx = getStringProperty(rawInfo, "ex") ?: ""
                val exMap = parseExData(currentEx).toMutableMap()
                exMap[key] = value
                // The ex JSON is rebuilt with its values escaped, keeping existing key order. For
                // example, {"rank":"M"} with region = X becomes {"rank":"M","region":"X"}.
                val newEx = JsonObject().apply { exMap.forEach { (k, v) -> addProperty(k, v) } }.toString()
                // The merged JSON is written by updateUserInfoWithEx, which reloads the profile on
                // success.
                updateUserInfoWithEx(newEx)
            }
        }

        // Same reflective fetch as loadUserInfo, but the callback here merges and writes instead
        // of painting the screen; errors are swallowed.
        try {
            val selfMethod = target.javaClass.methods.firstOrNull { it.name == "getSelfUserInfo" && it.parameterTypes.size == 1 }
            if (selfMethod != null) {
                selfMethod.invoke(target, callback)
                return
            }
            val getUsers = target.javaClass.methods.firstOrNull { m ->
                m.name == "getUsersInfo" && m.parameterTypes.size == 2 &&
                m.parameterTypes.any { List::class.java.isAssignableFrom(it) } &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
            } ?: return
            // Only the getUsersInfo path needs the ID, and it is passed as a one-item list.
            val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
            if (List::class.java.isAssignableFrom(getUsers.parameterTypes[0])) {
                getUsers.invoke(target, listOf(userId), callback)
            } else {
                getUsers.invoke(target, callback, listOf(userId))
            }
        } catch (_: Throwable) { }
    }

    private fun updateUserInfoWithEx(ex: String) {
        Log.d("MeFragment", "updateUserInfoWithEx: ex=$ex")
        val client = OpenIMClient.getInstance()
        val target: Any = resolveUserManager(client) ?: run {
            Log.w("MeFragment", "无法获取 UserManager，尝试直接使用 client")
            if (client.javaClass.methods.none { it.name == "setSelfInfo" && it.parameterTypes.size == 2 }) {
                Log.e("MeFragment", "无法获取用户管理器")
                withUi {
                    Toast.makeText(requireContext(), "更新失败：无法获取用户管理器", Toast.LENGTH_LONG).show()
                }
                return
            }
            client
        }
        val userId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
        if (userId.isBlank()) {
            Log.e("MeFragment", "用户ID为空")
            withUi {
                Toast.makeText(requireContext(), "更新失败：未登录", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // UserInfoReq is tried first as the model class and UserInfo second; if neither loads, the
        // update stops without a toast.
        val modelClass = runCatching { Class.forName("io.openim.android.sdk.models.UserInfoReq") }
            .getOrElse { runCatching { Class.forName("io.openim.android.sdk.models.UserInfo") }.getOrNull() }
        if (modelClass == null) {
            Log.e("MeFragment", "无法加载UserInfoReq或UserInfo类")
            return
        }
        Log.d("MeFragment", "使用的类型: ${modelClass.name}")
        @Suppress("DEPRECATION")
        val model = runCatching { modelClass.newInstance() }.getOrNull() ?: return
        setProperty(model, "userID", userId)
        // Only userID and ex are set; every other field keeps the model's default value.
        setProperty(model, "ex", ex)

        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                Log.e("MeFragment", "扩展信息更新失败: code=$code, error=$error")
                withUi {
                    Toast.makeText(requireContext(), "更新失败: $error", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onSuccess(data: Any?) {
                Log.d("MeFragment", "扩展信息更新成功")
                withUi {
                    Toast.makeText(requireContext(), "更新成功", Toast.LENGTH_SHORT).show()
                    val myId = try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: ""
                    if (myId.isNotBlank()) {
                        // A successful write reloads the profile, which refreshes the cache and
                        // the labels from the server's copy of ex.
                        loadUserInfo(myId)
                    }
                }
            }
        }

        runCatching {
            val method = resolveUpdateSelfInfoMethod(target) ?: throw NoSuchMethodException("updateSelfInfo")
            val args = arrayOfNulls<Any>(method.parameterCount)
            val paramTypes = method.parameterTypes
            // Argument filling mirrors updateUserInfo, but the model is built above with the ex
            // text instead of inside this block.
            val callbackIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }.takeIf { it >= 0 } ?: 0
            args[callbackIndex] = callback
            val modelIndex = paramTypes.indexOfFirst { c ->
                c != paramTypes[callbackIndex] && !OnBase::class.java.isAssignableFrom(c) &&
                    c != String::class.java && c != Int::class.javaPrimitiveType && c != Int::class.javaObjectType
            }.takeIf { it >= 0 }
            if (modelIndex != null) {
                args[modelIndex] = model
            }
            for (i in paramTypes.indices) {
                if (i != callbackIndex && i != modelIndex) {
                    args[i] = when (paramTypes[i]) {
                        String::class.java -> ""
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
                        Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
                        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
                        else -> null
                    }
                }
            }
            Log.d("MeFragment", "调用扩展信息更新方法: ${method.name}, 参数: ${paramTypes.map { it.simpleName }}")
            method.invoke(target, *args)
            Log.d("MeFragment", "成功调用扩展信息更新方法")
        }.onFailure { e ->
            Log.e("MeFragment", "调用扩展信息更新失败", e)
            withUi {
                Toast.makeText(requireContext(), "更新失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // 通过 setter 或字段设置属性，必要时转换数值类型
    private fun setProperty(obj: Any, name: String, value: Any) {
        // Any exception is logged and swallowed, so a missing or mistyped property never stops the
        // caller.
        runCatching {
            // For name userID the setter name is setUserID; the match ignores case, so setUserId
            // also fits.
            val setterName = "set" + name.replaceFirstChar { it.uppercaseChar() }
            val setter = obj.javaClass.methods.firstOrNull { it.name.equals(setterName, ignoreCase = true) && it.parameterTypes.size == 1 }
            if (setter != null) {
                val paramType = setter.parameterTypes[0]
                var converted: Any = value
                // Only Int and Long targets are converted: a Number is narrowed or widened and a
                // String is parsed, with 0 for text that does not parse, so 12a becomes 0 for an
                // Int setter.
                if (paramType != value.javaClass) {
                    if (paramType == Int::class.javaObjectType || paramType == Int::class.javaPrimitiveType) {
                        if (value !is Int) {
                            if (value is Number) {
                                converted = value.toInt()
                            } else if (value is String) {
                                converted = value.toIntOrNull() ?: 0
                            }
                        }
                    } else if ((paramType == Long::class.javaObjectType || paramType == Long::class.javaPrimitiveType) && value !is Long) {
                        if (value is Number) {
                            converted = value.toLong()
                        } else if (value is String) {
                            converted = value.toLongOrNull() ?: 0L
                        }
                    }
                }
                // Any other type mismatch is passed as is, and a rejected argument makes invoke
                // throw into onFailure.
                setter.invoke(obj, converted)
                Log.d("MeFragment", "通过 setter ${setter.name} 设置 $name = $value (转换为 ${converted.javaClass.simpleName})")
                return
            }
            // Without a setter the field is written directly with no conversion; only fields
            // declared on the object's own class are searched, not inherited ones.
            val field = obj.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
            if (field != null) {
                field.isAccessible = true
                field.set(obj, value)
                Log.d("MeFragment", "通过 field 设置 $name = $value")
            } else {
                // When neither a setter nor a field exists, all setters and declared fields are
                // logged to show which names the class has.
                Log.w("MeFragment", "未找到 $name 字段或 setter")
                Log.d("MeFragment", "对象 ${obj.javaClass.simpleName} 的所有setter:")
                obj.javaClass.methods.filter { it.name.startsWith("set") }.forEach { m ->
                    Log.d("MeFragment", "  ${m.name}(${m.parameterTypes.joinToString { it.simpleName }})")
                }
                Log.d("MeFragment", "对象 ${obj.javaClass.simpleName} 的所有字段:")
                obj.javaClass.declaredFields.forEach { f ->
                    Log.d("MeFragment", "  ${f.name}: ${f.type.simpleName}")
                }
            }
        }.onFailure { e ->
            Log.e("MeFragment", "设置 $name = $value 失败", e)
        }
    }

    private fun logout() {
        // The button is disabled to stop repeated taps; it is enabled again only when no logout
        // method could be called.
        binding.btnLogout.isEnabled = false
        runCatching {
            // Clears the push token with an empty string and 0 before the session ends; failures
            // are only logged and logout goes on.
            OpenIMClient.getInstance().updateFcmToken(object : OnBase<String> {
                override fun onError(code: Int, error: String?) {
                    Log.w("MeFragment", "updateFcmToken('') failed (code=$code, err=$error)")
                }

                override fun onSuccess(data: String?) {
                    Log.d("MeFragment", "updateFcmToken('') success")
                }
            }, "", 0L)
        }.onFailure { e ->
            Log.w("MeFragment", "updateFcmToken('') threw, continue logout anyway", e)
        }

        val client = OpenIMClient.getInstance()
        val callback = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                Log.w("MeFragment", "SDK logout failed (code=$code, err=$error), forcing local cleanup")
                // A failed SDK logout runs the same local cleanup as a success, so the user is
                // signed out on this device either way.
                onSuccess(null)
            }

            override fun onSuccess(data: Any?) {
                // Cleanup is posted to the main dispatcher and skipped if the fragment no longer
                // has an activity.
                CoroutineScope(Dispatchers.Main).launch {
                    activity ?: return@launch
                    // Clears the session and caches, then opens the login screen with force_login.
                    LogoutCleanup(this@MeFragment).invoke()
                }
            }
        }

        runCatching {
            // The client's own one-argument logout is tried first; the user manager's logout is
            // the fallback.
            val logoutMethod = client.javaClass.methods.firstOrNull { it.name == "logout" && it.parameterTypes.size == 1 }
            if (logoutMethod != null) {
                logoutMethod.invoke(client, callback)
                return
            }
            // With neither method present the NoSuchMethodException ends in onFailure, which
            // re-enables the button.
            val userManager = resolveUserManager(client) ?: throw NoSuchMethodException("logout")
            val managerLogout = userManager.javaClass.methods.firstOrNull { it.name == "logout" && it.parameterTypes.size == 1 }
                ?: throw NoSuchMethodException("logout")
            managerLogout.invoke(userManager, callback)
        }.onFailure {
            // The button is re-enabled through withUi, so nothing happens if the view is already
            // gone.
            withUi { binding.btnLogout.isEnabled = true }
        }
    }

    // 查找 SDK 的用户管理器：先试 getter，再试字段
    private fun resolveUserManager(client: Any): Any? = runCatching {
        // Tries getUserInfoManager and getUserManager first, then the fields userInfoManager and
        // userManager matched without case; the first non-null wins, and null means none was found
        // or all threw.
        val methods = client.javaClass.methods
        for (methodName in listOf("getUserInfoManager", "getUserManager")) {
            val manager = runCatching {
                methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }?.invoke(client)
            }.getOrNull()
            if (manager != null) return@runCatching manager
        }
        // Only fields declared on the client's own class are searched; a private field is made
        // accessible before reading.
        val fields = client.javaClass.declaredFields
        for (fieldName in listOf("userInfoManager", "userManager")) {
            val manager = runCatching {
                fields.firstOrNull { it.name.equals(fieldName, ignoreCase = true) }?.let { f ->
                    f.isAccessible = true
                    f.get(client)
                }
            }.getOrNull()
            if (manager != null) return@runCatching manager
        }
        null
    }.getOrNull()

    // 查找带回调参数的资料更新方法：优先 *self*info，其次 *user*info
    private fun resolveUpdateSelfInfoMethod(userManager: Any): Method? {
        // Names are lowercased with the root locale so matching does not depend on device
        // language. A name needs set, update or modify plus self and info, as in setSelfInfo, and
        // must take an OnBase parameter.
        val methods = userManager.javaClass.methods
        val selfCandidates = methods.filter { m ->
            val lower = m.name.lowercase(Locale.ROOT)
            (lower.contains("set") || lower.contains("update") || lower.contains("modify")) &&
                lower.contains("self") && lower.contains("info") &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }
        // The second pass swaps self for user, as in updateUserInfo. Within each pass the first
        // match depends on the order Class.getMethods returns, which Java does not define.
        return selfCandidates.firstOrNull() ?: methods.firstOrNull { m ->
            val lower = m.name.lowercase(Locale.ROOT)
            (lower.contains("set") || lower.contains("update") || lower.contains("modify")) &&
                lower.contains("user") && lower.contains("info") &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }
    }

    // 简单工具：从对象上读取String属性（通过 getter 或字段）
    private fun getStringProperty(any: Any?, name: String): String? {
        if (any == null) return null
        return try {
            val getterName = "get" + name.replaceFirstChar { it.uppercaseChar() }
            // A no-argument method named exactly like the property or its getter name ignoring
            // case is tried first, so ex matches ex() or getEx; then a declared field of that
            // name.
            val m = any.javaClass.methods.firstOrNull { it.parameterTypes.isEmpty() && (it.name == name || it.name.equals(getterName, ignoreCase = true)) }
            when {
                // Non-string values are turned into text with toString; any exception anywhere
                // gives null.
                m != null -> m.invoke(any)?.toString()
                else -> any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }?.let { f ->
                    f.isAccessible = true
                    f.get(any)?.toString()
                }
            }
        } catch (_: Throwable) { null }
    }

    // 简单工具：从对象上读取Int属性（通过 getter 或字段）
    private fun getIntProperty(any: Any?, name: String): Int? {
        if (any == null) {
            Log.d("MeFragment", "getIntProperty($name): any is null")
            return null
        }
        return try {
            val getterName = "get" + name.replaceFirstChar { it.uppercaseChar() }
            // Unlike getStringProperty, only the getter name is matched here, not a method named
            // exactly like the property.
            val m = any.javaClass.methods.firstOrNull { it.parameterTypes.isEmpty() && it.name.equals(getterName, ignoreCase = true) }
            when {
                m != null -> {
                    val value = m.invoke(any)
                    Log.d("MeFragment", "getIntProperty($name): 通过getter ${m.name} 获取到 $value (${value?.javaClass?.simpleName})")
                    // Int values pass through, other numbers are truncated by toInt, and strings
                    // are parsed, so 7 as text gives 7 and x gives null.
                    when (value) {
                        is Int -> value
                        is Number -> value.toInt()
                        is String -> value.toIntOrNull()
                        else -> null
                    }
                }
                else -> {
                    // Falls back to a field declared on the class itself, matched without case and
                    // made accessible before reading.
                    val field = any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    if (field != null) {
                        field.isAccessible = true
                        val value = field.get(any)
                        Log.d("MeFragment", "getIntProperty($name): 通过field ${field.name} 获取到 $value (${value?.javaClass?.simpleName})")
                        when (value) {
                            is Int -> value
                            is Number -> value.toInt()
                            is String -> value.toIntOrNull()
                            else -> null
                        }
                    } else {
                        Log.w("MeFragment", "getIntProperty($name): 未找到getter或field")
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("MeFragment", "getIntProperty($name) 异常", e)
            null
        }
    }

    // 简单工具：从对象上读取Long属性（通过 getter 或字段）
    private fun getLongProperty(any: Any?, name: String): Long? {
        if (any == null) {
            Log.d("MeFragment", "getLongProperty($name): any is null")
            return null
        }
        return try {
            val getterName = "get" + name.replaceFirstChar { it.uppercaseChar() }
            val m = any.javaClass.methods.firstOrNull { it.parameterTypes.isEmpty() && it.name.equals(getterName, ignoreCase = true) }
            when {
                m != null -> {
                    val value = m.invoke(any)
                    Log.d("MeFragment", "getLongProperty($name): 通过getter ${m.name} 获取到 $value (${value?.javaClass?.simpleName})")
                    // Long values pass through, other numbers widen or truncate through toLong,
                    // and strings are parsed, so 1700 as text gives 1700 while other types give
                    // null.
                    when (value) {
                        is Long -> value
                        is Number -> value.toLong()
                        is String -> value.toLongOrNull()
                        else -> null
                    }
                }
                else -> {
                    val field = any.javaClass.declaredFields.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    if (field != null) {
                        field.isAccessible = true
                        val value = field.get(any)
                        Log.d("MeFragment", "getLongProperty($name): 通过field ${field.name} 获取到 $value (${value?.javaClass?.simpleName})")
                        when (value) {
                            is Long -> value
                            is Number -> value.toLong()
                            is String -> value.toLongOrNull()
                            else -> null
                        }
                    } else {
                        Log.w("MeFragment", "getLongProperty($name): 未找到getter或field")
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            Log.e("MeFragment", "getLongProperty($name) 异常", e)
            null
        }
    }
    
    // 解析 ex 字段中的扩展信息
    private fun parseExData(ex: String?): Map<String, String> {
        // Null or blank input gives an empty map without parsing.
        if (ex.isNullOrBlank()) return emptyMap()
        return try {
            val map = mutableMapOf<String, String>()
            // Primitive values are kept as their string form, so the number 3 becomes 3 as text;
            // objects and arrays are kept as JSON text, and a JSON null becomes the text null.
            JsonParser.parseString(ex).asJsonObject.entrySet().forEach { (key, value) ->
                map[key] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
            map
        } catch (_: Throwable) {
            // Malformed JSON or a top level that is not an object gives an empty map.
            emptyMap()
        }
    }

    // 回到主线程
    fun withUi(block: () -> Unit) {
        // Posts to the UI thread through the activity and runs the block only if the fragment is
        // still added and its view exists when the block runs; with no activity the block is
        // dropped.
        activity?.runOnUiThread { if (isAdded && _binding != null) block() }
    }

    // 加载开关状态
    private fun loadSwitchSettings(userId: String) {
        // Switch values live in account_settings, apart from the profile cache, and per-user
        // defaults are written before anything is read.
        val prefs = requireContext().getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        // 通知类开关做默认开启保障
        ensureNotificationDefaults(prefs, userId)

        // 使用 Material Switch 的 isChecked
        binding.switchDoNotDisturb.isChecked = readBool(prefs, userId, "dnd_enabled", false)
        // The new-message and call switches default to on; do-not-disturb and block-friend default
        // to off.
        binding.switchNewMessage.isChecked = readBool(prefs, userId, "new_message_notification", true)
        binding.switchCallNotification.isChecked = readBool(prefs, userId, "call_notification", true)

        // 禁止加好友开关
        binding.switchBlockFriend.isChecked = readBool(prefs, userId, "block_add_friend", false)

        Log.d("MeFragment", "加载开关状态 - 勿扰:${binding.switchDoNotDisturb.isChecked}, 新消息:${binding.switchNewMessage.isChecked}, 通话:${binding.switchCallNotification.isChecked}, 禁止加好友:${binding.switchBlockFriend.isChecked}")
    }

    /**
     * Per-user keys take the form base_userId, such as dnd_enabled_u1; a blank ID falls back to
     * the bare key.
     */
    private fun boolKey(userId: String, base: String): String =
        if (userId.isNotBlank()) "${base}_$userId" else base

    private fun readBool(prefs: SharedPreferences, userId: String, base: String, def: Boolean): Boolean {
        val key = boolKey(userId, base)
        // A per-user value wins, then the bare key, then the default. With only call_notification
        // set to false, reading call_notification_u1 gives false.
        return if (key != base) prefs.getBoolean(key, prefs.getBoolean(base, def)) else prefs.getBoolean(base, def)
    }

    /**
     * Runs before any read so a user with no stored values gets true written under their own keys.
     */
    private fun ensureNotificationDefaults(prefs: SharedPreferences, userId: String) {
        if (userId.isBlank()) return
        val editor = prefs.edit()
        var changed = false
        fun ensureTrue(base: String) {
            val key = "${base}_$userId"
            // The default is written only when neither the per-user nor the bare key exists, so an
            // older bare false is kept.
            if (!prefs.contains(key) && !prefs.contains(base)) {
                editor.putBoolean(key, true)
                changed = true
            }
        }
        ensureTrue("new_message_notification")
        ensureTrue("call_notification")
        // The editor is applied only when something changed, so an unchanged store causes no
        // write.
        if (changed) editor.apply()
    }

    // 保存开关设置
    private fun saveSwitchSetting(settingName: String, value: Boolean) {
        // The ID is trimmed here, so a padded ID gives a different key from the one readBool
        // builds.
        val userId = (try { OpenIMClient.getInstance().loginUserID } catch (_: Throwable) { null } ?: "").trim()
        if (userId.isBlank()) {
            Log.w("MeFragment", "无法保存开关设置：用户未登录")
            return
        }

        val prefs = requireContext().getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        // Always writes the per-user key, never the bare one, and readBool prefers that key when
        // reading back.
        val key = "${settingName}_$userId"
        prefs.edit { putBoolean(key, value) }
        Log.d("MeFragment", "保存开关设置 - key=$key, value=$value")

        // 勿扰模式变更时记录日志
        if (settingName == "dnd_enabled") {
            Log.i("MeFragment", "勿扰模式已${if (value) "开启" else "关闭"}，将影响所有消息通知")
        }
    }

}
