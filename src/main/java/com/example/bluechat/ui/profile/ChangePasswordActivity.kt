/*
 * Lets a signed-in user change their password: it checks three input fields locally, then sends
 * the change to the backend under the user ID held by the OpenIM client. A tap on the confirm
 * button goes to handleSubmit, which marks every invalid field and calls changePasswordOnServer
 * only when all checks pass. That method disables the button while the request runs and re-enables
 * it before showing any outcome. On success a dialog offers to log in again; choosing it runs
 * logoutAndRedirect, which signs out of the IM client, clears a local profile cache and restarts
 * the task at the login screen.
 */
package com.example.bluechat.ui.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.bluechat.databinding.ActivityChangePasswordBinding
import com.example.bluechat.service.AuthBackend
import com.example.bluechat.ui.auth.LoginActivity
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordActivity : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before either click listener exists, so the handlers can always read
     * it; reading it earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityChangePasswordBinding
    
    companion object {
        private const val TAG = "ChangePasswordActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        setupUI()
    }
    
    private fun setupUI() {
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnConfirm.setOnClickListener { handleSubmit() }
    }
    
    /**
     * All checks run instead of stopping at the first failure, so each bad field shows its own
     * message at once. Old errors are cleared first, so messages from an earlier attempt do not
     * remain. Values are trimmed: "  abc12 " becomes "abc12", which has 5 characters and fails the
     * minimum of 6.
     */
    private fun handleSubmit() {
        val oldPassword = binding.etOldPassword.text.toString().trim()
        val newPassword = binding.etNewPassword.text.toString().trim()
        val confirmPassword = binding.etConfirmPassword.text.toString().trim()
        
        binding.tilOldPassword.error = null
        binding.tilNewPassword.error = null
        binding.tilConfirmPassword.error = null
        
        var isValid = true
        
        if (oldPassword.isEmpty()) {
            binding.tilOldPassword.error = "请输入原密码"
            isValid = false
        }
        
        if (newPassword.isEmpty()) {
            binding.tilNewPassword.error = "请输入新密码"
            isValid = false
        } else if (newPassword.length < 6) {
            binding.tilNewPassword.error = "密码长度不能少于6位"
            isValid = false
        }
        
        if (confirmPassword.isEmpty()) {
            binding.tilConfirmPassword.error = "请确认新密码"
            isValid = false
        } else if (newPassword != confirmPassword) {
            binding.tilConfirmPassword.error = "两次输入的密码不一致"
            isValid = false
        }
        
        if (isValid) {
            changePasswordOnServer(oldPassword, newPassword)
        }
    }
    
    private fun changePasswordOnServer(oldPassword: String, newPassword: String) {
        // Tied to the screen: leaving it cancels the wait, and no result is shown on a dead window.
        lifecycleScope.launch {
            try {
                // Disabled before the first suspension point, so a second tap cannot start another
                // request alongside this one.
                binding.btnConfirm.isEnabled = false
                binding.btnConfirm.text = "修改中..."
                
                // 🔥 从 OpenIM SDK 获取 userID
                val userId = withContext(Dispatchers.IO) {
                    try {
                        OpenIMClient.getInstance().loginUserID ?: ""
                    } catch (t: Throwable) { "" }
                }
                
                if (userId.isBlank()) {
                    Toast.makeText(this@ChangePasswordActivity, "未登录", Toast.LENGTH_SHORT).show()
                    binding.btnConfirm.isEnabled = true
                    binding.btnConfirm.text = "确认修改"
                    return@launch
                }
                
                // 🔥 调用后端 API 修改密码
                val result = withContext(Dispatchers.IO) {
                    AuthBackend.changePassword(userId, oldPassword, newPassword)
                }
                
                binding.btnConfirm.isEnabled = true
                binding.btnConfirm.text = "确认修改"
                
                if (result.ok) {
                    showSuccessDialog()
                } else {
                    val errMsg = result.errMsg ?: "修改失败"
                    Toast.makeText(this@ChangePasswordActivity, errMsg, Toast.LENGTH_LONG).show()
                    // When the backend message mentions the old password, the error is also shown
                    // on that field; other failures appear only as a toast.
                    if (errMsg.contains("原密码")) {
                        binding.tilOldPassword.error = "原密码错误"
                    }
                }
                
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine end quietly when the screen is
                // destroyed, without logging it or touching views as if it were a failure.
                if (e is CancellationException) throw e
                Log.e(TAG, "修改密码失败", e)
                binding.btnConfirm.isEnabled = true
                binding.btnConfirm.text = "确认修改"
                Toast.makeText(this@ChangePasswordActivity, "修改失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    private suspend fun getOpenIMToken(): String {
        return withContext(Dispatchers.IO) {
            try {
                val client = OpenIMClient.getInstance()
                
                // 🔥 方法1：尝试 getToken() 方法
                val method = client.javaClass.methods.firstOrNull { it.name == "getToken" && it.parameterTypes.isEmpty() }
                if (method != null) {
                    val token = method.invoke(client)
                    return@withContext token?.toString() ?: ""
                }
                
                // 🔥 方法2：尝试访问 token 相关字段
                val tokenField = client.javaClass.declaredFields.firstOrNull { 
                    it.name == "token" || it.name == "imToken"
                }
                if (tokenField != null) {
                    tokenField.isAccessible = true
                    return@withContext tokenField.get(client)?.toString() ?: ""
                }
                
            } catch (t: Throwable) {
                Log.e(TAG, "获取 token 失败", t)
            }
            ""  // 失败返回空字符串
        }
    }
    
    /**
     * The dialog cannot be cancelled, so back or an outside tap cannot close it; the user must
     * choose to log in again or to leave the screen.
     */
    private fun showSuccessDialog() {
        AlertDialog.Builder(this)
            .setTitle("修改成功")
            .setMessage("密码已成功修改。是否重新登录？")
            .setPositiveButton("重新登录") { _, _ ->
                logoutAndRedirect()
            }
            .setNegativeButton("稍后再说") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }
    
    private fun logoutAndRedirect() {
        // This scope is not the activity's lifecycleScope, so leaving the screen does not cancel
        // it while logout is still running.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                withContext(Dispatchers.IO) {
                    try {
                        val client = OpenIMClient.getInstance()
                        // Finds any public method named logout that takes one parameter and passes
                        // it a callback that ignores both outcomes. The flow does not wait for
                        // that callback. If no such method exists or the call throws, the error is
                        // swallowed and the flow goes on to clear the cache and navigate.
                        val m = client.javaClass.methods.firstOrNull { it.name == "logout" && it.parameterTypes.size == 1 }
                        if (m != null) {
                            m.invoke(client, object : OnBase<Any> {
                                override fun onSuccess(data: Any?) {}
                                override fun onError(code: Int, error: String?) {}
                            })
                        }
                    } catch (_: Throwable) {}
                }
                
                // Removes every key in profile_cache; apply writes the change in the background.
                getSharedPreferences("profile_cache", MODE_PRIVATE).edit().clear().apply()
                
                val intent = Intent(this@ChangePasswordActivity, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the current task, so pressing back on
                // the login screen cannot return to this screen or to any other screen of the old
                // session.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("force_login", true)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                // On any failure this screen simply closes and the app does not reach the login
                // screen.
                Log.e(TAG, "退出登录失败", e)
                finish()
            }
        }
    }
}
