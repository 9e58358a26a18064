/*
 * Collects a nickname, user ID, password, confirmation and invite code, checks them locally, then
 * registers through AuthBackend on a background IO coroutine. A register click runs
 * handleRegister, which stops at the first failing check with a toast. Only when every check
 * passes does it set isLoading, disable the button and call performRegister. On success the
 * credentials go into the "user_session" preferences, and LoginActivity is started with the user
 * ID and password as extras before this screen finishes. On a failure or exception, showToast and
 * resetButton post back to the main thread to report the error and re-enable the button.
 */
package com.example.bluechat.ui.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.databinding.ActivityRegisterBinding
import com.example.bluechat.service.AuthBackend
import com.example.bluechat.util.NicknameGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 注册页面
 *
 * 功能说明：
 * 1. 仅使用后端接口注册新用户
 * 2. 输入内容校验，确保用户名和密码格式正确
 * 3. 注册成功后保存用户凭证并跳转至登录页
 *
 * 注意：
 * - 注册仅通过后端接口执行
 * - 注册成功后自动保存用户凭证，并跳转至登录页
 * - 用户可在登录页使用注册信息登录
 */
class RegisterActivity : AppCompatActivity() {
    // ==================== 视图绑定 ====================

    /**
     * ViewBinding 实例
     * 用于安全地访问布局中的视图元素
     */
    private lateinit var binding: ActivityRegisterBinding

    // ==================== 注册状态与数据 ====================

    /**
     * 是否正在注册（防止重复提交）
     */
    private var isLoading = false

    // ==================== 生命周期方法 ====================

    /**
     * Activity 创建时调用
     *
     * 调用时机：
     * - Activity第一次创建时（用户首次打开注册页面）
     *
     * 执行顺序：onCreate() → onStart() → onResume() → ...
     *
     * 主要任务：
     * 1. 初始化 ViewBinding，绑定布局文件
     * 2. 设置UI元素的事件监听器
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化 ViewBinding
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        // binding must be assigned before setupUI reads its views, because reading a lateinit
        // field that has not been assigned throws.
        setContentView(binding.root)

        // 设置注册按钮点击监听
        setupUI()
    }

    // ==================== 初始化UI ====================

    /**
     * 设置UI和事件监听器
     *
     * 功能：
     * 1. 昵称为空时填充随机昵称，并设置随机昵称图标的点击事件
     * 2. 设置注册按钮和登录按钮的点击事件
     */
    private fun setupUI() {
        // 默认填充昵称
        if (binding.etNickname.text.isNullOrBlank()) {
            // Only a blank field is filled, so text already present is never replaced here.
            binding.etNickname.setText(NicknameGenerator.random())
        }
        // 昵称输入框尾部图标：生成随机昵称（尽量避免重复）
        binding.tilNickname.setEndIconOnClickListener {
            val current = binding.etNickname.text?.toString()
            val newNick = NicknameGenerator.random(current)
            binding.etNickname.setText(newNick)
            // Moves the cursor to the end of the generated text, so further typing appends to it.
            binding.etNickname.setSelection(newNick.length)
        }
        // 注册按钮点击事件：触发注册流程
        binding.btnRegister.setOnClickListener {
            handleRegister()
        }
        
        // 登录按钮点击事件：返回登录页面
        binding.btnLogin.setOnClickListener {
            // 关闭当前注册页，返回登录页面
            finish()
        }
    }

    // ==================== 注册处理 ====================

    /**
     * 处理注册按钮点击
     *
     * 验证步骤：
     * 1. 检查昵称、账号、密码、确认密码和邀请码是否为空
     * 2. 验证账号格式（长度至少6位，只能包含字母和数字）
     * 3. 验证两次密码输入是否一致
     * 4. 验证密码强度（长度 8-20，且包含字母与数字）
     *
     * 校验通过后通过后端接口注册
     */
    private fun handleRegister() {
        // Every input is trimmed, the passwords included, so leading and trailing spaces are
        // dropped before they are checked and before they are sent.
        val nickname = binding.etNickname.text.toString().trim()
        val userID = binding.etUsername.text.toString().trim()
        val password = binding.etPassword.text.toString().trim()
        val confirmPassword = binding.etConfirmPassword.text.toString().trim()
        val inviteCode = binding.etInviteCode.text.toString().trim()
        
        // 步骤1：验证昵称为空
        if (nickname.isEmpty()) {
            // The checks run in order and return at the first failure, so only one message shows
            // at a time; all four emptiness checks share this same message.
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }

        // 步骤2：验证用户名为空
        if (userID.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 步骤3：验证密码为空
        if (password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }

        // 步骤4：验证邀请码为空
        if (inviteCode.isEmpty()) {
            Toast.makeText(this, "请填写完整信息", Toast.LENGTH_SHORT).show()
            return
        }

        // 步骤5：验证UserID格式（至少6位，支持字母和数字混合）
        if (userID.length < 6) {
            Toast.makeText(this, "用户名至少6位", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 验证UserID只能包含字母和数字
        if (!userID.all { it.isLetterOrDigit() }) {
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, so non-Latin
            // letters also pass the check above.
            Toast.makeText(this, "用户名只能包含字母和数字", Toast.LENGTH_SHORT).show()
            return
        }

        // 步骤6：验证两次密码输入是否一致
        if (password != confirmPassword) {
            // Both values were trimmed, so "abc12345 " and "abc12345" count as equal.
            Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show()
            return
        }

        // 步骤7：验证密码强度：长度 8-20，且包含字母与数字
        if (password.length !in 8..20) {
            // The range is inclusive: 8 and 20 characters pass, while 7 or 21 fail.
            Toast.makeText(this, "密码长度应为8-20位", Toast.LENGTH_SHORT).show()
            return
        }
        val hasLetter = password.any { it.isLetter() }
        val hasDigit = password.any { it.isDigit() }
        // For example, "abcdefgh" fails with no digit, "12345678" fails with no letter, and
        // "abc12345" passes.
        if (!(hasLetter && hasDigit)) {
            Toast.makeText(this, "密码必须包含字母和数字", Toast.LENGTH_SHORT).show()
            return
        }

        // 防止重复提交
        if (isLoading) return
        // The flag is set only after validation passes, so a click with invalid input never sets
        // it. resetButton clears it after a failure; on success it stays set because the screen
        // finishes.
        isLoading = true
        // 禁用注册按钮并显示加载文本
        binding.btnRegister.isEnabled = false
        binding.btnRegister.text = "注册中..."

        // 步骤8：后端注册
        performRegister(userID, nickname, password, inviteCode)
    }
    
    // ==================== 后端注册 ====================
    /**
     * 执行注册操作
     * 
     * 注册流程（后端接口）：
     * 1. 调用后端注册接口，提交 userID/password/nickname/inviteCode
     * 2. 注册成功：保存用户凭证，跳转登录页
     * 3. 注册失败或异常：显示错误信息
     * 
     * 注册成功后的处理：
     * - 保存用户凭证到 SharedPreferences
     * 
     * 异常处理：
     * - 捕获服务端返回的失败信息并提示
     */
    private fun performRegister(userID: String, nickname: String, password: String, inviteCode: String) {
            // === 后端注册流程 ===
        CoroutineScope(Dispatchers.IO).launch {
            // A new scope is created for each registration and is not tied to this activity's
            // lifecycle.
            try {
                // 后端注册接口调用
                Log.d("RegisterActivity", "后端注册: userID=$userID")
                // The backend takes userID, password, nickname, inviteCode, which is a different
                // order from this method's parameters.
                val result = AuthBackend.register(userID, password, nickname, inviteCode)
                if (result.ok) {
                    // The credentials are written on the IO thread before the UI work is posted to
                    // the main thread.
                    Log.d("RegisterActivity", "注册成功: userID=$userID")
                    // 保存用户凭证（用于后续登录自动填充）
                    saveUserCredentials(userID, password)

                    // The toast, the navigation and finish must run on the main thread.
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册成功，请登录", Toast.LENGTH_SHORT).show()

                        // 跳转到登录页，并自动填充注册成功的账号和密码
                        val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                        // These extra keys must match the names LoginActivity reads to prefill its
                        // fields.
                        intent.putExtra("fill_userid", userID)
                        intent.putExtra("fill_password", password)
                        startActivity(intent)
                        // Finishing removes this screen from the back stack; the button stays
                        // disabled because the activity is ending.
                        finish()
                    }
                } else {
                    // A null errMsg falls back to a generic failure text.
                    showToast(result.errMsg ?: "注册失败")
                    resetButton()
                }
            } catch (e: Exception) {
                Log.e("RegisterActivity", "注册异常", e)
                // If the exception has no message, the string template inserts "null".
                showToast("注册失败: ${e.message}")
                resetButton()
            }
        }
    }
    
    /**
     * 重置注册按钮状态
     * 
     * 使用 runOnUiThread 确保在主线程更新UI
     * 因为可能在子线程中调用此方法（网络请求回调），需要切换到主线程
     */
    private fun resetButton() {
        runOnUiThread {
            // isLoading is cleared on the main thread together with the button state, so the next
            // click sees both reset.
            isLoading = false
            binding.btnRegister.isEnabled = true
            binding.btnRegister.text = "注册"
        }
    }
    
    /**
     * 显示Toast提示（线程安全）
     * 
     * 使用 runOnUiThread 确保在主线程显示Toast
     * 因为可能在子线程中调用此方法（网络请求回调），需要切换到主线程
     * 
     * @param message 要显示的提示消息
     */
    private fun showToast(message: String) {
        runOnUiThread {
            // Inside this lambda, this still refers to the activity, because the Runnable lambda
            // has no receiver of its own.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 保存用户凭证到 SharedPreferences
     * 
     * 目的：
     * - 注册成功后自动保存账号和密码
     * - 跳转到登录页时自动填充
     * 
     * 数据存储：
     * - userID: 刚注册的用户的 id
     * - password: 刚注册的用户的 密码
     * - save_time: 保存时间戳
     * 
     * @param userID 用户 id
     * @param password 用户密码
     */
    private fun saveUserCredentials(userID: String, password: String) {
        try {
            // MODE_PRIVATE limits the file to this app. apply updates the in-memory copy at once
            // and writes to disk asynchronously.
            getSharedPreferences("user_session", MODE_PRIVATE)
                .edit()
                .putString("saved_user_id", userID)
                .putString("saved_password", password)
                .putLong("save_time", System.currentTimeMillis())
                .apply()  // apply() 是异步保存，不阻塞主线程
            
            Log.i("RegisterActivity", "已保存用户凭证: userID=$userID")
        } catch (e: Exception) {
            // A failure here is only logged; registration still continues to the login screen.
            Log.e("RegisterActivity", "保存用户凭证失败", e)
        }
    }
}
