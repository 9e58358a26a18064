/*
 * Lists four notification and background-run settings with their current state and sends a tap to
 * the matching system settings screen. onCreate wires only the click handlers. onResume rebuilds
 * every row's label from live checks, so the text matches the system after the user comes back.
 */
package com.example.bluechat.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.example.bluechat.R
import com.example.bluechat.notification.NotificationHelper

/**
 * 通知与后台设置引导：逐项显示系统通知、新消息渠道、来电渠道和省电白名单的状态，点击跳到对应的系统设置。
 */
class NotificationSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_placeholder)
        // The back control only finishes this screen.
        findViewById<TextView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.rowAppNotifications).setOnClickListener {
            NotificationHelper.openAppNotificationSettings(this)
        }
        findViewById<TextView>(R.id.rowMsgNotification).setOnClickListener {
            NotificationHelper.openMessageChannelSettings(this)
        }
        findViewById<TextView>(R.id.rowCallNotification).setOnClickListener {
            NotificationHelper.openCallChannelSettings(this)
        }
        findViewById<TextView>(R.id.rowOtherNotification).setOnClickListener {
            // runCatching keeps a device with no activity for this request from crashing the
            // screen; the tap then does nothing.
            runCatching {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
                )
            }
        }
    }

    // Refreshed on every resume, so changes made in the system settings show on return.
    override fun onResume() {
        super.onResume()
        // The alert channels are initialised before the channel checks below read them.
        NotificationHelper.initAlertChannels(this)
        // A failed power-manager query is shown as not enabled.
        val batteryIgnored = runCatching {
            (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)
        }.getOrDefault(false)
        showStatus(R.id.rowAppNotifications, "系统通知", NotificationManagerCompat.from(this).areNotificationsEnabled())
        showStatus(R.id.rowMsgNotification, "新消息通知", NotificationHelper.checkMessageChannelSettings(this).allOk)
        // The call row counts as on only if the call channel checks pass and the full-screen
        // intent permission is granted.
        showStatus(
            R.id.rowCallNotification, "音视频通话提醒",
            NotificationHelper.checkCallChannelSettings(this).allOk && NotificationHelper.hasFullScreenIntentPermission(this)
        )
        showStatus(R.id.rowOtherNotification, "后台运行（省电无限制）", batteryIgnored)
    }

    private fun showStatus(rowId: Int, title: String, ok: Boolean) {
        // Each row's text is its title plus either the enabled mark or a prompt to enable.
        findViewById<TextView>(rowId).text = "$title：${if (ok) "已开启 ✓" else "去开启"}"
    }
}
