/*
 * Drives the sign-in screen. It prefills credentials from intent extras, tries once on start to
 * resume a stored session, and otherwise logs in when the button is pressed. A login first makes a
 * backend HTTP call on an IO coroutine to get an IM token. It then logs in to the OpenIM SDK,
 * logging out first if the SDK still holds a session, and on success stores the token and
 * credentials and opens the main screen. activeLoginId links these asynchronous steps: each
 * attempt stamps it with the current time, late results are dropped when it has changed, and zero
 * means no attempt is running.
 */
package com.example.bluechat.ui.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.Config
import com.example.bluechat.ConversationAndChatRefresh
import com.example.bluechat.databinding.ActivityLoginBinding
import com.example.bluechat.im.AdvancedMsgDispatcher
import com.example.bluechat.im.ImKeepAliveService
import com.example.bluechat.push.PushTokenManager
import com.example.bluechat.service.AuthBackend
import com.example.bluechat.service.ProfileBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.util.AvatarCache
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.net.SocketTimeoutException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LoginActivity : AppCompatActivity() {

    companion object {
        /**
         * When true, onStart skips the automatic session restore, so the user must type
         * credentials even if a session is stored.
         */
        const val EXTRA_FORCE_LOGIN = "force_login"
    }

    private lateinit var binding: ActivityLoginBinding
    /**
     * Identifies the current login attempt, or 0 when idle. performLogin sets it, and the watchdog
     * and the backend success path compare against it. Failure paths, routeToMain and onDestroy
     * reset it to 0.
     */
    private var activeLoginId: Long = 0L
    /**
     * Fires the 30-second timeout for the current attempt. It is cancelled when an attempt ends,
     * so a stale timeout cannot show its message or re-enable the button later.
     */
    private var loginWatchdogJob: Job? = null

    /**
     * Read lazily from the launch intent; a null intent or a missing extra yields false.
     */
    private val forceLogin: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_FORCE_LOGIN, false) == true
    }

    // 标记是否已经尝试过恢复会话
    private var sessionRestoreAttempted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 检查是否是被踢下线的情况
        val forcedOfflineReason = intent?.getStringExtra("forced_offline_reason")
        // Any non-null reason shows a toast; only "kicked_offline" gets the other-device text, and
        // every other value gets the session-expired text.
        if (forcedOfflineReason != null) {
            val message = when (forcedOfflineReason) {
                "kicked_offline" -> "账号已在其他设备登录"
                else -> "登录已过期，请重新登录"
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        setupListeners()

        // 优先使用 fill_* 参数，其次 auto_login_*
        val prefillUserId = intent?.getStringExtra("fill_userid") ?: intent?.getStringExtra("auto_login_userid")
        val prefillPassword = intent?.getStringExtra("fill_password") ?: intent?.getStringExtra("auto_login_password")
        // When no password extra is given, the user ID is also put in the password field; for
        // example, fill_userid "u100" alone puts "u100" in both fields.
        if (!prefillUserId.isNullOrBlank()) {
            binding.etUsername.setText(prefillUserId)
            binding.etPassword.setText(prefillPassword ?: prefillUserId)
        }
    }

    override fun onStart() {
        super.onStart()
        
        // 如果正在登录流程中，不执行恢复会话
        if (activeLoginId != 0L) {
            return
        }
        
        // 如果是切换账号才不自动恢复，否则尝试恢复
        if (forceLogin) {
            return
        }
        
        // 避免重复尝试恢复会话
        if (sessionRestoreAttempted) {
            return
        }
        // Set before the restore runs, so a later onStart does not repeat it even when
        // restoreSavedSession returns early.
        sessionRestoreAttempted = true
        
        restoreSavedSession()
    }

    /**
     * 尝试用保存的凭证自动恢复会话
     */
    private fun restoreSavedSession() {
        val authPrefs = getSharedPreferences("user_session", MODE_PRIVATE)
        val tokenPrefs = getSharedPreferences("im_token_prefs", MODE_PRIVATE)
        // trim and orEmpty turn a missing or null preference into an empty string.
        val userId = authPrefs.getString("saved_user_id", "")?.trim().orEmpty()
        val password = authPrefs.getString("saved_password", "")?.trim().orEmpty()
        val tokenUserId = tokenPrefs.getString("im_user_id", "")?.trim().orEmpty()
        val imToken = tokenPrefs.getString("im_token", "")?.trim().orEmpty()
        // A saved session user takes priority; the IM token owner is used only when no user ID was
        // saved.
        val restoredUserId = userId.ifBlank { tokenUserId }
        
        if (restoredUserId.isBlank()) {
            return
        }
        
        // 预填
        binding.etUsername.setText(restoredUserId)
        if (password.isNotBlank()) {
            binding.etPassword.setText(password)
        }

        // 避免不必要的重登
        val state = BlueChatApplication.openImConnState
        val sdkUserId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrDefault("")?.trim().orEmpty()
        val loginStatus = runCatching { OpenIMClient.getInstance().loginStatus }.getOrDefault(-1)
        android.util.Log.i("LoginActivity", "restoreSession: savedUser=$restoredUserId tokenUser=$tokenUserId sdkUser=$sdkUserId sdkState=$state loginStatus=$loginStatus")
        
        // The SDK session is reused when its status is 2 or 3 and its user is unknown or matches.
        // For example, status 3 with SDK user "u100" and restored "u100" goes straight to the main
        // screen with no network call.
        val canReuseSdkSession = (loginStatus == 2 || loginStatus == 3) &&
            (sdkUserId.isBlank() || sdkUserId == restoredUserId)
        if (canReuseSdkSession) {
            routeToMain()
            return
        }

        // The stored token is used only if it belongs to the same user. The saved password is
        // passed along so that doLogin can fall back to a fresh backend login if the SDK rejects
        // the token.
        if (imToken.isNotBlank() && tokenUserId == restoredUserId) {
            loginOpenIM(restoredUserId, imToken, password.takeIf { it.isNotBlank() })
            return
        }

        // With no reusable session and no matching token, only a saved password triggers a full
        // login; otherwise the fields stay prefilled and the user must press the button.
        if (password.isNotBlank()) {
            performLogin(restoredUserId, password)
        }
    }

    private fun setupListeners() {
        binding.btnLogin.setOnClickListener {
            val accRaw = binding.etUsername.text.toString()
            val passRaw = binding.etPassword.text.toString()
            // Normalize input
            val acc = accRaw.trim()
            val pass = passRaw.trim()
            // Both checks run after trimming, so input made only of whitespace counts as empty.
            if (acc.isBlank()) {
                showToast("请输入账号")
                return@setOnClickListener
            }
            if (pass.isBlank()) {
                showToast("请输入密码")
                return@setOnClickListener
            }
            performLogin(acc, pass)
        }
        binding.btnRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    private fun routeToMain() {
        // Clearing the attempt and its watchdog first keeps the timeout from firing after the
        // screen has been left.
        activeLoginId = 0L
        loginWatchdogJob?.cancel()
        // Ensure the advanced message dispatcher is installed after login.
        AdvancedMsgDispatcher.installIfNeeded()
        // Below Android 13 the keep-alive service always starts; on 13 and later it starts only if
        // POST_NOTIFICATIONS is already granted, and the permission is not requested here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            ImKeepAliveService.start(this)
        } else {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                ImKeepAliveService.start(this)
            }
        }
        // NEW_TASK with CLEAR_TASK removes this activity and any below it, so Back from the main
        // screen does not return here.
        val intent = Intent(this, MainActivity::class.java).apply {
            // 清空任务栈，确保不会有残留的 Activity
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun performLogin(acc: String, pass: String) {
        // A timestamp serves as the attempt id. Starting a new attempt makes the loginId checks of
        // earlier ones fail, so their results are ignored.
        val loginId = System.currentTimeMillis()
        activeLoginId = loginId

        // Safety net: if callback never comes back due to network/ws issues, allow user to retry.
        loginWatchdogJob?.cancel()
        // Main.immediate keeps the toast and button update on the UI thread. The timeout only acts
        // if this attempt is still the current one after 30 seconds.
        loginWatchdogJob = CoroutineScope(Dispatchers.Main.immediate).launch {
            delay(30_000)
            if (activeLoginId == loginId) {
                val hint = "WS=${Config.WS_URL} API=${Config.API_URL}"
                showToast("登录超时：请检查手机与服务器网络连通性\n$hint")
                activeLoginId = 0L
                enableLoginButton()
            }
        }

        // The button stays disabled until the attempt ends, and each failure path below re-enables
        // it.
        binding.btnLogin.isEnabled = false
        if (Config.WS_URL.isBlank() || Config.BLUECHAT_BACKEND_BASE_URL.isBlank()) {
            showToast("未配置后端地址，无法登录")
            activeLoginId = 0L
            loginWatchdogJob?.cancel()
            enableLoginButton()
            return
        }

        // SDK init_failed 时自动重试 initOpenIM
        val openImState = BlueChatApplication.openImConnState
        // Retries SDK initialisation once; runCatching swallows any failure and the login
        // continues either way.
        if (openImState == "init_failed") {
            android.util.Log.w("LoginActivity", "SDK init_failed, retrying initOpenIM()")
            runCatching { BlueChatApplication.retryInitOpenIM() }
        }
        
        // 使用传入的acc和pass，而不是binding.etUsername.text.toString()
        val userId = acc.trim()
        val password = pass.trim()

        // HTTP must run off main thread; otherwise Android throws NetworkOnMainThreadException.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val authResult = AuthBackend.login(userId, password)
                // Drops the result if the watchdog fired or a newer attempt started meanwhile, so
                // a late response cannot start an IM login.
                if (activeLoginId != loginId) return@launch
                val imToken = authResult.imToken
                // The backend must report ok and also return a non-blank token; if errMsg is
                // missing, a default wrong-credentials text is shown.
                if (!authResult.ok || imToken.isNullOrBlank()) {
                    showToast(authResult.errMsg ?: "账号或密码错误")
                    activeLoginId = 0L
                    loginWatchdogJob?.cancel()
                    enableLoginButton()
                    return@launch
                }
                // Hands off to the main thread because loginOpenIM touches the SDK and views.
                runOnUiThread {
                    // 使用传入的userId，确保一致性
                    loginOpenIM(userId, imToken)
                }
            } catch (e: Throwable) {
                android.util.Log.e(
                    "LoginActivity",
                    "登录接口异常 userID=$userId backend=${Config.BLUECHAT_BACKEND_BASE_URL}",
                    e
                )
                // SocketTimeoutException (and others) often have empty `.message`; include class for diagnosis.
                val detailRaw = e.message?.takeIf { it.isNotBlank() }
                    ?: e.cause?.message?.takeIf { it.isNotBlank() }
                    ?: e.toString()
                // The detail text is the exception message, else the cause's message, else
                // toString, so a timeout with an empty message still shows its class name.
                // Timeouts get a network-checking hint.
                val msg = when (e) {
                    is SocketTimeoutException -> "请求超时：请检查手机与服务器是否同网段、端口是否放行、服务是否已启动\n$detailRaw"
                    else -> "登录接口异常: $detailRaw"
                }
                showToast(msg)
                activeLoginId = 0L
                loginWatchdogJob?.cancel()
                enableLoginButton()
            }
        }
    }

    /**
     * Chooses among skipping the login, logging out first, or logging in directly, based on the
     * SDK's current user and loginStatus.
     */
    private fun loginOpenIM(userID: String, token: String, refreshPassword: String? = null) {
        val existing = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty().trim()
        val state = BlueChatApplication.openImConnState
        val ls = runCatching { OpenIMClient.getInstance().loginStatus }.getOrDefault(-1)
        android.util.Log.i("LoginActivity", "loginOpenIM: userID=$userID existing=$existing sdkState=$state ls=$ls")
        // 只有在 SDK 确实真正登录（ls=3=success）且同一用户时才跳过
        if (existing == userID.trim() && ls == 3) {
            routeToMain()
            return
        }
        // ls=2(logging) 且 SDK 用户同一 → 快速跳过，不重复登录
        if (ls == 2 && (existing.isBlank() || existing == userID.trim())) {
            // SDK 正在处理登录，直接进主页
            routeToMain()
            return
        }
        // SDK 用户空 + ls=0(logout) — 走正常登录流程
        // SDK 仍保持已登录状态（ls=2或3），但用户不同或需 token 刷新时，先 logout 再登录。
        if (ls == 2 || ls == 3) {
            android.util.Log.i("LoginActivity", "SDK still logged (ls=$ls), logout first before re-login")
            try {
                OpenIMClient.getInstance().logout(object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        android.util.Log.w("LoginActivity", "pre-login logout error: $code $error, proceed with login anyway")
                        // SDK callbacks are moved onto the UI thread before doLogin runs.
                        runOnUiThread { doLogin(userID, token, refreshPassword) }
                    }
                    override fun onSuccess(data: String?) {
                        android.util.Log.i("LoginActivity", "pre-login logout success, now login")
                        runOnUiThread { doLogin(userID, token, refreshPassword) }
                    }
                })
            } catch (e: Throwable) {
                android.util.Log.w("LoginActivity", "pre-login logout exception, proceed with login", e)
                // A synchronous throw from logout leads straight to doLogin on the current thread,
                // which here is the main thread.
                doLogin(userID, token, refreshPassword)
            }
            return
        }
        doLogin(userID, token, refreshPassword)
    }

    /**
     * Performs the SDK login. On success it persists the token and session and runs post-login
     * sync before routing; on error it either refreshes the token or reports the failure.
     */
    private fun doLogin(userID: String, token: String, refreshPassword: String? = null) {
        val callback = object : OnBase<String> {
            override fun onError(code: Int, error: String?) {
                runOnUiThread {
                    android.util.Log.e("LoginActivity", "login onError: code=$code error=$error")
                    // Used only when the token came from storage. performLogin stamps a new
                    // attempt and calls loginOpenIM without refreshPassword, so a second rejection
                    // shows the error instead of looping.
                    if (!refreshPassword.isNullOrBlank()) {
                        android.util.Log.i("LoginActivity", "saved token rejected; refreshing token without asking user to log in again")
                        activeLoginId = 0L
                        loginWatchdogJob?.cancel()
                        performLogin(userID, refreshPassword)
                        return@runOnUiThread
                    }
                    // The SDK error text is cut to 80 characters for the toast.
                    Toast.makeText(this@LoginActivity, "IM登录失败($code): ${(error ?: "").take(80)}", Toast.LENGTH_LONG).show()
                    activeLoginId = 0L
                    loginWatchdogJob?.cancel()
                    // Re-enabled directly because this block already runs on the UI thread.
                    binding.btnLogin.isEnabled = true
                }
            }

            override fun onSuccess(data: String?) {
                runOnUiThread {
                    val st = BlueChatApplication.openImConnState
                    val postLs = runCatching { OpenIMClient.getInstance().loginStatus }.getOrDefault(-1)
                    android.util.Log.i("LoginActivity", "login onSuccess: postState=$st postLS=$postLs")
                    // 保存 IM Token 用于后台静默重连
                    saveImToken(userID, token)
                    // 保存用户会话（userID + password）
                    saveUserSession(userID)
                    // 登录前已拿到的推送 cid 现在注册
                    PushTokenManager.onLoginSuccess()
                    // 登录成功后同步个人资料到后端
                    ProfileBackendService.syncOnLogin(applicationContext, userID) { msg ->
                        android.util.Log.i("LoginActivity", "Profile sync: $msg")
                    }
                    // 预加载好友头像，避免头像首次显示为空
                    AvatarCache.preloadFromFriendList()

                    // 触发会话列表刷新
                    ConversationAndChatRefresh()

                    // A diagnostic that only logs the connection state 8 seconds later; routing
                    // below does not wait for it.
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        val st2 = BlueChatApplication.openImConnState
                        val ls2 = runCatching { OpenIMClient.getInstance().loginStatus }.getOrDefault(-1)
                        android.util.Log.i("LoginActivity", "Connection check: st=$st2 ls=$ls2")
                        if (st2 != "connected") {
                            android.util.Log.w("LoginActivity", "WebSocket still not connected after 8s: st=$st2 ls=$ls2 ws=${Config.WS_URL}")
                        }
                    }, 8000L)
                    routeToMain()
                }
            }
        }

        android.util.Log.i("LoginActivity", "[登录] st=${BlueChatApplication.openImConnState} ls=${runCatching { OpenIMClient.getInstance().loginStatus }.getOrNull()} → login($userID)")
        try {
            // The outcome arrives through the callback; only a synchronous throw is handled in the
            // catch below.
            OpenIMClient.getInstance().login(callback, userID, token)
        } catch (e: Throwable) {
            android.util.Log.e("LoginActivity", "login() exception", e)
            Toast.makeText(this, "login异常: ${e.message}", Toast.LENGTH_LONG).show()
            activeLoginId = 0L
            loginWatchdogJob?.cancel()
            enableLoginButton()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the watchdog so it cannot act on a destroyed activity; resetting activeLoginId
        // makes a pending backend success drop its result.
        loginWatchdogJob?.cancel()
        loginWatchdogJob = null
        activeLoginId = 0L
    }

    /**
     * Backfills the owner user ID on stored messages. If the SDK holds a different non-blank user,
     * it logs out (waiting at most 3 seconds) and then clears every database table.
     */
    private suspend fun prepareForLogin(targetUserId: String) {
        withContext(Dispatchers.IO) {
            runCatching { ChatDatabase.get(applicationContext).messageDao().backfillOwnerUserId(targetUserId) }
        }

        val client = OpenIMClient.getInstance()
        val currentOwner = runCatching { client.loginUserID }.getOrNull().orEmpty()
        if (currentOwner.isBlank() || currentOwner == targetUserId) return

        // Returns null after 3 seconds; the tables below are cleared whether the logout finished
        // or not.
        withTimeoutOrNull(3_000) { logoutOpenIM() }
        withContext(Dispatchers.IO) {
            runCatching { ChatDatabase.get(applicationContext).clearAllTables() }
        }
    }

    /**
     * Turns the callback-based logout into a suspend call: true on success, false on SDK error or
     * any exception. The isActive checks prevent resuming twice or after cancellation.
     */
    private suspend fun logoutOpenIM(): Boolean = suspendCancellableCoroutine { cont ->
        val client = OpenIMClient.getInstance()
        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                if (cont.isActive) cont.resume(false)
            }

            override fun onSuccess(data: Any?) {
                if (cont.isActive) cont.resume(true)
            }
        }

        try {
            // Uses reflection to find any public single-parameter logout on the client; if there
            // is none, it tries the user manager.
            val method = client.javaClass.methods.firstOrNull { it.name == "logout" && it.parameterTypes.size == 1 }
            if (method != null) {
                method.invoke(client, cb)
                // Leaves the lambda without resuming; the continuation resumes later from the
                // callback.
                return@suspendCancellableCoroutine
            }

            val userManager = resolveUserManager(client)
                ?: throw NoSuchMethodException("logout")
            val managerMethod = userManager.javaClass.methods.firstOrNull { it.name == "logout" && it.parameterTypes.size == 1 }
                ?: throw NoSuchMethodException("logout")
            managerMethod.invoke(userManager, cb)
        } catch (_: Throwable) {
            if (cont.isActive) cont.resume(false)
        }
    }

    /**
     * Tries a public no-argument getter first, then a declared field made accessible. Any
     * exception gives null.
     */
    private fun resolveUserManager(client: Any): Any? = runCatching {
        val getter = client.javaClass.methods.firstOrNull { it.name == "getUserManager" && it.parameterTypes.isEmpty() }
        if (getter != null) return@runCatching getter.invoke(client)
        val field = client.javaClass.declaredFields.firstOrNull { it.name == "userManager" }
        field?.isAccessible = true
        field?.get(client)
    }.getOrNull()

    /**
     * Safe to call from the IO coroutine because the toast is posted to the UI thread.
     */
    fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posted to the UI thread so the backend coroutine and the watchdog can both call it.
     */
    fun enableLoginButton() {
        runOnUiThread {
            binding.btnLogin.isEnabled = true
        }
    }

    /**
     * 保存 IM Token 到本地，用于 App 后台重启后静默登录
     */
    private fun saveImToken(userID: String, token: String) {
        // apply writes asynchronously. restoreSavedSession reads these keys back, and only when
        // im_user_id matches the restored user.
        try {
            val prefs = getSharedPreferences("im_token_prefs", MODE_PRIVATE)
            prefs.edit()
                .putString("im_token", token)
                .putString("im_user_id", userID)
                .putLong("im_token_time", System.currentTimeMillis())
                .apply()
            android.util.Log.i("LoginActivity", "IM token saved for user: $userID")
        } catch (e: Exception) {
            android.util.Log.e("LoginActivity", "Failed to save IM token", e)
        }
    }

    /**
     * 保存用户会话（userID + password），用于后台重启自动恢复
     */
    private fun saveUserSession(userID: String) {
        try {
            // A blank password field saves nothing, leaving any earlier stored session unchanged.
            val password = binding.etPassword.text.toString().trim()
            if (password.isBlank()) return
            val prefs = getSharedPreferences("user_session", MODE_PRIVATE)
            prefs.edit()
                .putString("saved_user_id", userID)
                .putString("saved_password", password)
                .putLong("save_time", System.currentTimeMillis())
                .apply()
            android.util.Log.i("LoginActivity", "用户会话已保存: userID=$userID")
        } catch (e: Exception) {
            android.util.Log.e("LoginActivity", "保存用户会话失败", e)
        }
    }
}
