/*
 * Gates the app behind a stored unlock method. onCreate reads the method name from the
 * unlock_settings preferences, shows the matching password or pattern layout, and wires its
 * listeners. Both paths pass the typed code or the pattern's SHA-1 string to
 * UnlockSettingsActivity.verifyUnlock; on success it sets BlueChatApplication.isAppUnlocked,
 * returns RESULT_OK and finishes. Wrong passwords and wrong patterns add to one counter, and five
 * of them close every activity in the task. The reset dialog wipes the unlock settings and the
 * login token and restarts at LoginActivity, and two Back presses within two seconds also exit.
 */
package com.example.bluechat.ui.unlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.bluechat.BlueChatApplication
import com.example.bluechat.databinding.ActivityUnlockVerifyBinding
import com.example.bluechat.ui.auth.LoginActivity
import com.example.bluechat.ui.profile.UnlockSettingsActivity

import me.zhanghai.android.patternlock.PatternUtils
import me.zhanghai.android.patternlock.PatternView

class UnlockVerifyActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityUnlockVerifyBinding
    
    /**
     * Stays NONE until checkUnlockMethod reads preferences; it also picks the Back-press toast
     * text.
     */
    private var unlockMethod = UnlockSettingsActivity.UnlockMethod.NONE
    /**
     * Counts wrong passwords and patterns together for this instance only; it is not persisted, so
     * a new instance starts at zero.
     */
    private var failedAttempts = 0
    /**
     * Starts at 0, so the first Back press is always outside the two-second window.
     */
    private var lastBackPressTime = 0L           // 记录上一次 Back 键时间
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUnlockVerifyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Order matters, because setupUI branches on unlockMethod, which checkUnlockMethod sets.
        // When no method applies, finish() does not return from onCreate, so setupUI still runs
        // and attaches only the forgot-password listener.
        checkUnlockMethod()
        setupUI()
    }
    
    private fun checkUnlockMethod() {
        val prefs = getSharedPreferences("unlock_settings", Context.MODE_PRIVATE)
        val methodName = prefs.getString("unlock_method", UnlockSettingsActivity.UnlockMethod.NONE.name) ?: "NONE"
        
        // An unknown stored name makes valueOf throw. For example, a stored "FACE" falls to NONE,
        // which takes the else branch below and finishes with RESULT_OK.
        unlockMethod = try {
            UnlockSettingsActivity.UnlockMethod.valueOf(methodName)
        } catch (e: Exception) {
            UnlockSettingsActivity.UnlockMethod.NONE
        }
        
        when (unlockMethod) {
            UnlockSettingsActivity.UnlockMethod.PASSWORD -> {
                binding.layoutPassword.visibility = View.VISIBLE
                binding.layoutGesture.visibility = View.GONE
                binding.tvUnlockHint.text = "请输入4位数字密码"
            }
            UnlockSettingsActivity.UnlockMethod.GESTURE -> {
                binding.layoutPassword.visibility = View.GONE
                binding.layoutGesture.visibility = View.VISIBLE
                binding.tvUnlockHint.text = "请绘制手势密码"
            }
            else -> {
                // 无需解锁，直接返回
                Log.d("UnlockVerify", "无需解锁，直接返回")
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
    
    private fun setupUI() {
        when (unlockMethod) {
            UnlockSettingsActivity.UnlockMethod.PASSWORD -> setupPasswordUI()
            UnlockSettingsActivity.UnlockMethod.GESTURE -> setupGestureUI()
            else -> {}
        }
        
        // 忘记密码
        binding.tvForgotPassword.setOnClickListener {
            showResetPasswordDialog()
        }
    }
    
    private fun setupPasswordUI() {
        binding.btnUnlock.setOnClickListener {
            verifyPassword()
        }
        
        binding.etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                verifyPassword()
                true
            } else {
                false
            }
        }
        
        // 自动获取焦点并显示键盘
        binding.etPassword.requestFocus()
        // The 100 ms delay gives the just-focused field time to be attached before the soft
        // keyboard is requested.
        binding.etPassword.postDelayed({
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(binding.etPassword, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }
    
    private fun setupGestureUI() {
        binding.patternView.setOnPatternListener(object : PatternView.OnPatternListener {
            override fun onPatternStart() {
                binding.tvError.visibility = View.GONE
            }
            
            // Runs once a pattern is finished; the cell-added and cleared callbacks below do
            // nothing.
            override fun onPatternDetected(pattern: MutableList<PatternView.Cell>) {
                verifyGesturePattern(pattern)
            }
            
            override fun onPatternCellAdded(pattern: MutableList<PatternView.Cell>) {}
            override fun onPatternCleared() {}
        })
    }
    
    private fun verifyPassword() {
        // Surrounding spaces are dropped, so " 1234 " is checked as "1234".
        val inputPassword = binding.etPassword.text.toString().trim()
        Log.d("UnlockVerify", "开始验证密码")
        
        binding.tvError.visibility = View.GONE
        binding.tilPassword.error = null
        
        if (inputPassword.isEmpty()) {
            binding.tilPassword.error = "请输入密码"
            return
        }
        
        // Only the length is checked here; "12a4" still goes on to verifyUnlock, which decides.
        if (inputPassword.length != 4) {
            binding.tilPassword.error = "密码必须为4位数字"
            return
        }
        
        // The same verifyUnlock call serves the pattern path, so both methods are checked against
        // one stored secret in the unlock settings.
        val verified = UnlockSettingsActivity.verifyUnlock(this, inputPassword)
        Log.d("UnlockVerify", "验证结果: $verified")
        
        if (verified) {
            Log.d("UnlockVerify", "数字密码验证成功")
            
            // 直接设置全局解锁状态
            BlueChatApplication.isAppUnlocked = true
            Log.d("UnlockVerify", "设置全局解锁状态 isAppUnlocked = true")
            
            // 设置成功结果
            setResult(Activity.RESULT_OK)
            Log.d("UnlockVerify", "setResult(RESULT_OK) 已调用")
            
            Log.d("UnlockVerify", "调用 finish() 关闭解锁界面")
            finish()
            Log.d("UnlockVerify", "finish() 已调用完成")
        } else {
            // A wrong code clears the field and shows the count; the fifth failure shows (5/5),
            // vibrates, then closes the app.
            failedAttempts++
            binding.etPassword.setText("")
            binding.tvError.text = "密码错误 ($failedAttempts/5)"
            binding.tvError.visibility = View.VISIBLE
            
            // 震动提示
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // API 26 and up need a VibrationEffect; older versions use the deprecated
            // vibrate(long), and both vibrate for 200 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
            
            if (failedAttempts >= 5) {
                Toast.makeText(this, "密码错误次数过多，应用已退出", Toast.LENGTH_LONG).show()
                finishAffinity()
            }
        }
    }
    
    private fun showResetPasswordDialog() {
        AlertDialog.Builder(this)
            .setTitle("重置解锁密码")
            .setMessage("确定要重置解锁密码吗？\n\n重置后将关闭解锁功能，您可以在设置中重新启用。")
            .setPositiveButton("确定重置") { _, _ ->
                resetPassword()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun resetPassword() {
        // 清除所有解锁设置
        val prefs = getSharedPreferences("unlock_settings", Context.MODE_PRIVATE)
        // clear() removes every key, so the next checkUnlockMethod falls back to NONE; apply()
        // writes asynchronously.
        prefs.edit().clear().apply()

        // 同时清除登录 token
        try {
            // Any Throwable here is swallowed, so the unlock reset still goes on to the login page
            // even if the token wipe fails.
            val tokenPrefs = getSharedPreferences("im_token_prefs", Context.MODE_PRIVATE)
            tokenPrefs.edit().clear().apply()
        } catch (ignored: Throwable) {
        }

        // 设置全局解锁状态为 false，然后跳转到登录页并清理任务栈
        BlueChatApplication.isAppUnlocked = false

        Toast.makeText(this, "已关闭应用锁，请重新登录", Toast.LENGTH_LONG).show()

        Log.d("UnlockVerify", "解锁设置已重置，强制返回登录")

        // 强制跳转到登录页面
        val loginIntent = Intent(this, LoginActivity::class.java)
        // 标记为强制登录
        loginIntent.putExtra("force_login", true)
        // CLEAR_TASK together with NEW_TASK empties the current task and starts the login page as
        // its only activity.
        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(loginIntent)

        // 发送取消结果并结束所有相关 Activity
        setResult(Activity.RESULT_CANCELED)
        // RESULT_CANCELED is set before finishAffinity, so a caller sees a cancel rather than an
        // unlock.
        finishAffinity()
    }
    
    private fun verifyGesturePattern(pattern: List<PatternView.Cell>) {
        // 检查pattern是否有效（至少需要4个点）
        if (pattern.size < 4) {
            // A pattern of fewer than 4 cells is rejected before hashing and does not add to
            // failedAttempts; the view resets after 1000 ms.
            binding.tvError.text = "手势密码至少需要连接4个点"
            binding.tvError.visibility = View.VISIBLE
            binding.patternView.setDisplayMode(PatternView.DisplayMode.Wrong)
            
            // 清除pattern并重新开始
            binding.patternView.postDelayed({
                binding.patternView.clearPattern()
            }, 1000)
            return
        }
        
        // The library turns the cells into a SHA-1 string, and verifyUnlock receives that string
        // in the same way as a typed password.
        val inputPattern = PatternUtils.patternToSha1String(pattern)
        Log.d("UnlockVerify", "开始验证手势密码")
        
        val verified = UnlockSettingsActivity.verifyUnlock(this, inputPattern)
        Log.d("UnlockVerify", "手势验证结果: $verified")
        
        if (verified) {
            Log.d("UnlockVerify", "手势密码验证成功，准备返回")
            
            // 显示成功状态
            binding.patternView.setDisplayMode(PatternView.DisplayMode.Correct)
            
            // 直接设置全局解锁状态
            BlueChatApplication.isAppUnlocked = true
            Log.d("UnlockVerify", "设置全局解锁状态 isAppUnlocked = true")
            
            // 设置成功结果
            setResult(Activity.RESULT_OK)
            Log.d("UnlockVerify", "setResult(RESULT_OK) 已调用")
            
            Log.d("UnlockVerify", "调用 finish() 关闭解锁界面")
            finish()
            Log.d("UnlockVerify", "finish() 已调用完成")
        } else {
            failedAttempts++
            binding.tvError.text = "手势密码错误 ($failedAttempts/5)"
            binding.tvError.visibility = View.VISIBLE
            binding.patternView.setDisplayMode(PatternView.DisplayMode.Wrong)
            
            // 震动提示
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
            
            // On the fifth failure the wrong pattern stays on screen while the app closes;
            // otherwise it clears after 1000 ms for another try.
            if (failedAttempts >= 5) {
                Toast.makeText(this, "密码错误次数过多，应用已退出", Toast.LENGTH_LONG).show()
                finishAffinity()
            } else {
                // 清除pattern
                binding.patternView.postDelayed({
                    binding.patternView.clearPattern()
                }, 1000)
            }
        }
    }
    
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        // With a first press at 10000 ms, a second at 11500 is 1500 ms later and exits. A second
        // press at 12500 is 2500 ms later, so it shows the toast again and restarts the window.
        if (now - lastBackPressTime < 2000) {   // 2 秒内双击 Back
            setResult(Activity.RESULT_CANCELED)
            finishAffinity()                       // 结束所有页面，关闭整个应用
        } else {
            lastBackPressTime = now
            // The hint follows the active method, so the user is told to unlock before being told
            // how to exit.
            val message = when (unlockMethod) {
                UnlockSettingsActivity.UnlockMethod.PASSWORD -> "请输入密码解锁，再次点击返回键退出应用"
                UnlockSettingsActivity.UnlockMethod.GESTURE -> "请绘制手势密码解锁，再次点击返回键退出应用"
                else -> "再次点击返回键退出应用"
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }
}
