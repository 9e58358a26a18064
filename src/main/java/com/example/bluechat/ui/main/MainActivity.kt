/*
 * Hosts the main screen, where a bottom navigation bar swaps three fragments into one container,
 * and runs the app's startup checks. onCreate lays the window out edge to edge, confirms or
 * requests notification permission, wires the navigation, picks the contacts tab on a fresh start,
 * starts an update check and schedules a one-time setup prompt. onResume checks the app lock
 * through an activity-result launcher, which finishes this activity unless unlock succeeds. On
 * Android 13 and later with permission granted, onResume also re-initialises notifications and may
 * show two diagnostic dialogs. State is shared through the process-wide
 * BlueChatApplication.isAppUnlocked flag and flags in two SharedPreferences files, app_flags and
 * app_settings.
 */
package com.example.bluechat.ui.main

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.R
import com.example.bluechat.databinding.ActivityMainBinding
import com.example.bluechat.im.ImKeepAliveService
import com.example.bluechat.notification.NotificationHelper
import com.example.bluechat.ui.profile.UnlockSettingsActivity
import com.example.bluechat.ui.settings.NotificationSetupActivity
import com.example.bluechat.ui.unlock.UnlockVerifyActivity
import com.example.bluechat.util.AppUpdateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.openim.android.sdk.OpenIMClient

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    /**
     * It is registered as a property initializer, so registration happens before the activity is
     * started, as the result API requires. Any result other than RESULT_OK closes the main screen,
     * including RESULT_CANCELED when the unlock screen is backed out of.
     */
    private val unlockLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                Log.d("MainActivity", "unlockLauncher 回调被触发，resultCode=${result.resultCode}")
                if (result.resultCode == RESULT_OK) {
                    BlueChatApplication.isAppUnlocked = true
                    Log.d("MainActivity", "解锁成功，设置 isAppUnlocked = true")
                } else {
                    Log.d("MainActivity", "解锁失败或取消（resultCode=${result.resultCode}），退出应用")
                    finish()
                }
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The window now draws behind the system bars, so the insets listener below must supply
        // the bottom spacing itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only the bottom padding follows the system-bar inset; the view keeps its own left, top
        // and right padding. The insets are returned unconsumed, so other views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomNavContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            insets
        }

        ensureNotificationPermission()
        // This must run before the tab is selected below, because setting selectedItemId fires
        // this listener, and that is what places the first fragment.
        setupBottomNav()

        // On recreation the navigation view and fragment manager restore their own state, so
        // forcing the tab again would replace the restored fragment.
        if (savedInstanceState == null) {
            binding.bottomNavigation.selectedItemId = R.id.nav_contacts
        }

        AppUpdateManager.checkUpdate(this)
        maybePromptNotificationSetup()
    }

    /**
     * 首次进入主界面引导：延迟弹出弹窗说明「通知+后台保活」必须开启，避免收不到消息与来电。
     * 一次性提示，用户可选择「去设置」跳转，也可「以后再说」。
     */
    private fun maybePromptNotificationSetup() {
        // The flag is written only when the delayed runnable runs. If the activity finishes within
        // the 1200 ms delay, nothing is stored and the prompt is tried again on the next launch.
        val prefs = getSharedPreferences("app_flags", MODE_PRIVATE)
        if (prefs.getBoolean("notif_setup_prompted", false)) return
        // 延迟一点，等主界面稳定后再弹
        binding.root.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            // The flag is saved before the dialog is shown, so the prompt counts as shown however
            // it is closed.
            prefs.edit().putBoolean("notif_setup_prompted", true).apply()
            MaterialAlertDialogBuilder(this)
                .setTitle("开启通知，别错过消息")
                .setMessage(
                    "为保证锁屏、后台、被划掉时也能及时收到消息和来电，" +
                        "请完成通知与后台设置（自启动、省电无限制、横幅/锁屏通知等）。" +
                        "不开启可能收不到消息。"
                )
                .setNegativeButton("以后再说", null)
                .setPositiveButton("去设置") { _, _ ->
                    startActivity(
                        Intent(
                            this,
                            NotificationSetupActivity::class.java
                        )
                    )
                }
                .show()
        }, 1200)
    }

    override fun onResume() {
        super.onResume()
        // Any exception from the IM client, for example if it is not ready yet, is swallowed so
        // the resume can go on.
        runCatching { OpenIMClient.getInstance().networkChanged() }
        checkUnlockRequired()
        // Below Android 13, onResume does nothing more here; that init happens only in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                NotificationHelper.initAlertChannels(this)
                ImKeepAliveService.start(this)
                maybePromptNotificationDiagnostics()
                maybePromptCallNotificationDiagnostics()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun ensureNotificationPermission() {
        // Before Android 13 there is no runtime notification permission, so initialization goes
        // ahead directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.initAlertChannels(this)
            ImKeepAliveService.start(this)
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            NotificationHelper.initAlertChannels(this)
            ImKeepAliveService.start(this)
        } else {
            // The answer arrives in the requestNotificationPermission callback, not here.
            requestNotificationPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * This is a property, so it is registered during construction, before onCreate can call launch
     * on it.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            NotificationHelper.initAlertChannels(this)
            ImKeepAliveService.start(this)
        } else {
            showNotificationPermissionGuide()
        }
    }

    /**
     * 用户拒绝通知权限时记录日志
     */
    private fun showNotificationPermissionGuide() {
        // A refusal is only logged; no guide is shown and the request is not repeated.
        Log.w("MainActivity", "用户拒绝了通知权限")
    }

    /**
     * 检测系统通知总开关与新消息通知渠道设置，未完全开启时提示；关闭弹窗后不再提示。
     */
    private fun maybePromptNotificationDiagnostics() {
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val dismissedKey = "notif_channel_diag_dismissed_lieying_msg_v14"
        if (prefs.getBoolean(dismissedKey, false)) return

        fun markDismissed() {
            prefs.edit()
                .putBoolean(dismissedKey, true)
                .apply()
        }

        // There are two stages. Only when the master switch is on are the message channel settings
        // checked. Both dialogs set the same dismissed key, so closing the master-switch dialog
        // also suppresses the later channel dialog for good.
        val notificationManager = NotificationManagerCompat.from(this)
        if (!notificationManager.areNotificationsEnabled()) {
            AlertDialog.Builder(this)
                .setTitle("开启消息通知")
                .setMessage("当前系统通知总开关未开启。请允许蓝聊发送通知，并开启横幅/悬浮通知、锁屏通知、声音和振动。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("去设置") { _, _ ->
                    NotificationHelper.openAppNotificationSettings(this)
                }
                .setOnDismissListener { markDismissed() }
                .show()
            return
        }

        val messageDiag = NotificationHelper.checkMessageChannelSettings(this)
        // When everything is already on, no flag is written, so this check repeats on every
        // resume.
        if (messageDiag.allOk) return

        AlertDialog.Builder(this)
            .setTitle("开启消息横幅和提示音")
            .setMessage(
                "检测到\u201C新消息通知\u201D渠道未完全开启。请进入系统通知设置，将该渠道设为重要/高优先级，并允许横幅/悬浮通知、锁屏通知、声音和振动。"
            )
            .setNegativeButton("稍后", null)
            .setPositiveButton("去设置") { _, _ ->
                NotificationHelper.openMessageChannelSettings(this)
            }
            .setOnDismissListener { markDismissed() }
            .show()
    }

    /**
     * 检测来电通知渠道设置与全屏通知权限，未完全开启时提示；关闭弹窗后不再提示。
     */
    private fun maybePromptCallNotificationDiagnostics() {
        val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
        val dismissedKey = "call_channel_diag_dismissed_lieying_call_v15"
        if (prefs.getBoolean(dismissedKey, false)) return

        val diag = NotificationHelper.checkCallChannelSettings(this)
        val fsiAllowed = NotificationHelper.hasFullScreenIntentPermission(this)
        // Both conditions are needed: a channel with allOk true but no full-screen-intent
        // permission still brings up the dialog.
        if (diag.allOk && fsiAllowed) return

        val lines = buildString {
            append("检测到音视频通话提醒未完全开启。")
            append("请在系统通知设置中开启\u201C音视频通话\u201D渠道的悬浮通知/横幅通知、锁屏通知、声音和振动；")
            append("安卓 12/13 部分机型还需要在权限或电池设置中允许后台弹出界面、后台启动和锁屏显示。")
        }
        AlertDialog.Builder(this)
            .setTitle("开启来电横幅和锁屏提醒")
            .setMessage(lines)
            .setNegativeButton("稍后", null)
            .setNeutralButton("全屏设置") { _, _ ->
                NotificationHelper.openFullScreenIntentSettings(this)
            }
            .setPositiveButton("去设置") { _, _ ->
                NotificationHelper.openCallChannelSettings(this)
            }
            .setOnDismissListener {
                // The flag is set on any dismissal, including the buttons that open settings, so
                // this dialog shows at most once per key.
                prefs.edit()
                    .putBoolean(dismissedKey, true)
                    .apply()
            }
            .show()
    }

    private fun openAppDetailsSettings() {
        runCatching {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        }
    }

    private fun setupBottomNav() {
        // Each selection makes a new fragment instance, so a tab's earlier fragment state is lost
        // when it is chosen again. Returning true marks the item as selected.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_contacts -> replaceFragment(ChatFragment())
                R.id.nav_news -> replaceFragment(NewsFragment())
                R.id.nav_me -> replaceFragment(MeFragment())
                else -> replaceFragment(NewsFragment())
            }
            true
        }
    }

    /**
     * The badge is created on the first call and reused after that. Any count of 0 or less hides
     * it rather than showing zero.
     */
    fun updateContactsBadge(count: Int) {
        val badge = binding.bottomNavigation.getOrCreateBadge(R.id.nav_contacts)
        if (count > 0) {
            badge.isVisible = true
            badge.setBackgroundColor(getColor(R.color.red_600))
            badge.number = count
        } else {
            badge.isVisible = false
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commitAllowingStateLoss()
    }

    /**
     * 检查是否需要解锁，弹出解锁验证界面
     */
    private fun checkUnlockRequired() {
        // The flag lives in the application object, so once set it skips verification for the rest
        // of the process's life.
        if (BlueChatApplication.isAppUnlocked) {
            Log.d("MainActivity", "APP已解锁，无需再次验证")
            return
        }

        if (UnlockSettingsActivity.shouldShowUnlockScreen(this)) {
            Log.d("MainActivity", "需要解锁，启动解锁界面")
            val intent = Intent(this, UnlockVerifyActivity::class.java)
            unlockLauncher.launch(intent)
        } else {
            Log.d("MainActivity", "无需解锁")
            // When no unlock screen is required, the app is marked unlocked so later resumes
            // return early.
            BlueChatApplication.isAppUnlocked = true
        }
    }
}
