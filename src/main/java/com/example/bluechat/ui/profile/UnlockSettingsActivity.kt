/*
 * Lets the user pick how the app is unlocked, either a gesture or a four-digit numeric code, and
 * keeps that choice in the "unlock_settings" shared preferences. The companion functions read the
 * same preferences without an activity instance, so other screens can ask whether an unlock screen
 * is due and can check an entered secret. The activity loads the saved method into unlockMethod,
 * wires the two option rows, and after every change writes the method back and redraws. Gesture
 * setup runs in GestureSetupActivity, and only its OK result switches the method, while the
 * numeric code is collected and saved from a dialog here.
 */
package com.example.bluechat.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.bluechat.databinding.ActivityUnlockSettingsBinding
import com.example.bluechat.ui.unlock.GestureSetupActivity

class UnlockSettingsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityUnlockSettingsBinding
    

    
    enum class UnlockMethod {
        NONE, GESTURE, PASSWORD
    }
    
    /**
     * The selected method held in memory. loadSettings fills it from preferences, and every change
     * to it is followed by saveSettings and updateUI so that storage and screen agree with it.
     */
    private var unlockMethod: UnlockMethod = UnlockMethod.NONE
    
    companion object {
        const val PREFS_NAME = "unlock_settings"
        const val KEY_UNLOCK_METHOD = "unlock_method"
        const val KEY_GESTURE_PASSWORD = "gesture_password"
        const val KEY_NUMERIC_PASSWORD = "numeric_password"
        /**
         * Tags the gesture setup launch so that onActivityResult ignores results for any other
         * request.
         */
        private const val REQUEST_CODE_GESTURE_SETUP = 1001
        
        /**
         * Returns true only when the stored name parses to GESTURE or PASSWORD. A missing key
         * falls back to NONE, and an unknown name such as "FACE" makes valueOf throw; both cases
         * give false.
         */
        fun shouldShowUnlockScreen(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val unlockMethod = prefs.getString(KEY_UNLOCK_METHOD, UnlockMethod.NONE.name) ?: UnlockMethod.NONE.name
            return try {
                UnlockMethod.valueOf(unlockMethod) != UnlockMethod.NONE
            } catch (e: Exception) {
                false
            }
        }
        
        /**
         * Compares the entered string with the secret stored for the current method by plain
         * equality. With PASSWORD stored and "1234" saved, "1234" returns true and "1243" returns
         * false. With NONE any input passes, and an unparsable method name returns false.
         */
        fun verifyUnlock(context: Context, password: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val unlockMethod = prefs.getString(KEY_UNLOCK_METHOD, UnlockMethod.NONE.name) ?: UnlockMethod.NONE.name
            
            Log.d("UnlockSettings", "验证解锁")
            
            val method = try {
                UnlockMethod.valueOf(unlockMethod)
            } catch (e: Exception) {
                Log.d("UnlockSettings", "解锁方式无效，验证失败")
                return false // 如果解锁方式无效，验证失败
            }
            
            Log.d("UnlockSettings", "解锁方式: $method")
            
            return when (method) {
                UnlockMethod.NONE -> {
                    Log.d("UnlockSettings", "无需解锁")
                    true
                }
                UnlockMethod.GESTURE -> {
                    // This activity never writes this key itself. An absent entry reads as the
                    // empty string, which matches only an empty input.
                    val savedPassword = prefs.getString(KEY_GESTURE_PASSWORD, "")
                    Log.d("UnlockSettings", "手势密码验证")
                    password == savedPassword
                }
                UnlockMethod.PASSWORD -> {
                    val savedPassword = prefs.getString(KEY_NUMERIC_PASSWORD, "")
                    Log.d("UnlockSettings", "数字密码验证")
                    val result = password == savedPassword
                    Log.d("UnlockSettings", "验证结果: $result")
                    result
                }
            }
        }
    }
    
    /**
     * Order matters here: unlockMethod must be loaded before updateUI draws the status and check
     * marks, or the screen would show NONE until the first change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUnlockSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        loadSettings()
        setupUI()
        updateUI()
    }
    
    /**
     * Any stored name that valueOf rejects falls back to NONE, so a bad value does not stop the
     * screen from opening.
     */
    private fun loadSettings() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val methodName = prefs.getString(KEY_UNLOCK_METHOD, UnlockMethod.NONE.name) ?: UnlockMethod.NONE.name
        unlockMethod = try {
            UnlockMethod.valueOf(methodName)
        } catch (e: Exception) {
            UnlockMethod.NONE
        }
    }
    
    /**
     * Writes only the method key, since secrets are stored under their own keys, and apply commits
     * the change in the background.
     */
    private fun saveSettings() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_UNLOCK_METHOD, unlockMethod.name)
            .apply()
    }
    
    private fun setupUI() {
        // 设置工具栏返回按钮
        binding.toolbar.setNavigationOnClickListener {
            finish()
        }
        
        // 手势密码点击
        binding.layoutGesture.setOnClickListener {
            handleUnlockMethodClick(UnlockMethod.GESTURE)
        }
        
        // 数字密码点击
        binding.layoutPassword.setOnClickListener {
            handleUnlockMethodClick(UnlockMethod.PASSWORD)
        }
    }
    
    /**
     * Tapping the method that is already active asks whether to turn unlocking off. Tapping the
     * other method starts its setup, and unlockMethod changes only once that setup succeeds, so a
     * cancelled setup keeps the previous choice.
     */
    private fun handleUnlockMethodClick(method: UnlockMethod) {
        // 如果已选中相同方式，则关闭解锁功能
        if (unlockMethod == method) {
            showDisableConfirmDialog()
        } else {
            when (method) {
                UnlockMethod.GESTURE -> showGestureSetupDialog()
                UnlockMethod.PASSWORD -> showPasswordSetupDialog()
                else -> {
                    unlockMethod = UnlockMethod.NONE
                    saveSettings()
                    updateUI()
                }
            }
        }
    }
    
    private fun showGestureSetupDialog() {
        val intent = Intent(this, GestureSetupActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_GESTURE_SETUP)
    }
    
    /**
     * A cancelled gesture setup, or any other request code, leaves unlockMethod untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == REQUEST_CODE_GESTURE_SETUP && resultCode == RESULT_OK) {
            // 手势密码设置成功
            unlockMethod = UnlockMethod.GESTURE
            saveSettings()
            updateUI()
        }
    }
    
    private fun showPasswordSetupDialog() {
        val input = EditText(this).apply {
            hint = "请输入4位数字密码"
            // The number-password input type brings up a digit keypad and masks the typed
            // characters.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or 
                       android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            maxLines = 1
        }
        
        AlertDialog.Builder(this)
            .setTitle("设置数字密码")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val password = input.text.toString().trim()
                // The input is trimmed first, so " 123 " becomes "123" and fails this check with a
                // toast. The dialog still closes, so the user must tap the row again.
                if (password.length != 4) {
                    Toast.makeText(this, "密码必须为4位数字", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Catches entries that pass the length check but hold non-digits, such as "12a4".
                if (!password.all { it.isDigit() }) {
                    Toast.makeText(this, "密码只能包含数字", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // 保存密码
                val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                // The code is written before the method is switched to PASSWORD, so verifyUnlock
                // finds a secret once the method reads PASSWORD.
                editor.putString(KEY_NUMERIC_PASSWORD, password)
                editor.apply()
                Log.d("UnlockSettings", "保存密码")
                
                unlockMethod = UnlockMethod.PASSWORD
                saveSettings()
                updateUI()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun showDisableConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("关闭解锁功能")
            .setMessage("关闭后将不再需要密码验证，确定要关闭吗？")
            .setPositiveButton("确定关闭") { _, _ ->
                unlockMethod = UnlockMethod.NONE
                saveSettings()
                updateUI()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * The status row is shown only while a method is active. Each option row's check mark is
     * visible only for the method that is currently selected.
     */
    private fun updateUI() {
        // 更新当前状态显示
        when (unlockMethod) {
            UnlockMethod.GESTURE -> {
                binding.tvCurrentMethod.text = "手势密码"
                binding.layoutCurrentStatus.visibility = View.VISIBLE
            }
            UnlockMethod.PASSWORD -> {
                binding.tvCurrentMethod.text = "数字密码"
                binding.layoutCurrentStatus.visibility = View.VISIBLE
            }
            UnlockMethod.NONE -> {
                binding.tvCurrentMethod.text = "未设置"
                binding.layoutCurrentStatus.visibility = View.GONE
            }
        }
        
        // 更新勾选状态
        binding.ivGestureCheck.visibility = 
            if (unlockMethod == UnlockMethod.GESTURE) View.VISIBLE else View.GONE
        binding.ivPasswordCheck.visibility = 
            if (unlockMethod == UnlockMethod.PASSWORD) View.VISIBLE else View.GONE
    }
}
