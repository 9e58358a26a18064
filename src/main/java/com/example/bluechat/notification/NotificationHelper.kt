/*
 * Sets up the app's three Android notification channels (message, call, and a silent
 * low-importance background channel), reads back their current settings, and opens the system
 * pages where the user can change them. Every init entry point funnels into initEssentialChannels,
 * which runs once per process under a lock: it deletes the listed old ids, creates the three
 * channels, then logs their stored state. The check methods and isCallChannelDisabled read what
 * the system holds now, because the user can change a channel after it is created. The open
 * methods launch settings screens and fall back to the app-level notification page when a launch
 * throws.
 */
package com.example.bluechat.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 统一通知渠道管理
 */
object NotificationHelper {
    private const val TAG = "NotificationHelper"

    @Volatile
    private var allChannelsCreated = false

    // ===== Channel IDs =====

    /** 新消息通知渠道（IMPORTANCE_HIGH） */
    const val CHANNEL_MESSAGE = "lieying_msg_v14"

    /** 音视频通话通知渠道（IMPORTANCE_HIGH） */
    const val CHANNEL_CALL = "lieying_call_v15"

    /** 后台常驻通知渠道（IMPORTANCE_LOW，无声） */
    const val CHANNEL_KEEPALIVE = "lieying_bg_v12"

    /** 历史版本 channel id，初始化时删除 */
    private val OLD_CHANNEL_IDS = listOf(
        "msg_channel_alert_v4",
        "xt_msg_v5", "xt_msg_v6", "xt_msg_v7", "xt_msg_v8",
        "xt_msg_v9", "xt_msg_v10", "xt_msg_v11", "xt_msg_v12",
        "xt_call_v10", "xt_call_v11", "xt_call_v12", "xt_call_v13", "xt_call_v14",
        "xt_bg_v10", "xt_bg_v11",
        "xt_msg_v13",
        "Default"
    )

    // ===================== 初始化 =====================

    /**
     * 统一初始化入口（包含全部三个渠道 + 删除旧渠道）。
     */
    fun initEssentialChannels(context: Context) {
        // Double-checked: the fast return skips the lock once setup is done, and the second check
        // inside synchronized stops two threads that both passed the first check from running
        // setup twice.
        if (allChannelsCreated) return
        synchronized(this) {
            if (allChannelsCreated) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val appCtx = context.applicationContext
                deleteOldChannels(appCtx)
                createMessageChannel(appCtx)
                createCallChannel(appCtx)
                createKeepAliveChannel(appCtx)
                dumpChannelState(appCtx)
            }
            // Marked done even when the SDK branch was skipped, so pre-O devices return at once on
            // later calls; an exception thrown above skips this line, leaving the flag false so
            // the next call retries.
            allChannelsCreated = true
            Log.i(TAG, "All channels (message + call + keepalive) initialized")
        }
    }

    // 以下入口均初始化全部渠道。
    fun initMessageChannel(context: Context) = initEssentialChannels(context)
    /**
     * These aliases all run the full setup, so calling any of them creates all three channels, not
     * only the one their name suggests.
     */
    fun initAlertChannels(context: Context) = initEssentialChannels(context)
    fun initKeepAliveOnly(context: Context) = initEssentialChannels(context)
    fun init(context: Context) = initEssentialChannels(context)

    // ===================== 渠道创建 =====================

    private fun createMessageChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched: the system keeps a channel's sound, vibration and
        // importance once an id exists, so changing those settings below takes a new id, with the
        // old id added to OLD_CHANNEL_IDS.
        if (nm.getNotificationChannel(CHANNEL_MESSAGE) != null) return

        // Points to a raw resource named notif_message in this app's own package, built from the
        // application context passed in.
        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/notif_message")
        val channel = NotificationChannel(
            CHANNEL_MESSAGE,
            "\u65b0\u6d88\u606f\u901a\u77e5",  // 新消息通知
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "\u6536\u5230\u65b0\u804a\u5929\u6d88\u606f\u65f6\u901a\u77e5"
            setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            enableVibration(true)
            // The pattern alternates off and on times in milliseconds: wait 0, buzz 180, pause
            // 120, buzz 180, for 480 ms in total.
            vibrationPattern = longArrayOf(0, 180, 120, 180)
            // Shows full content on the lock screen; checkMessageChannelSettings reports any other
            // visibility as lockScreenOk=false.
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
        }
        nm.createNotificationChannel(channel)
        Log.i(TAG, "消息渠道已创建: id=$CHANNEL_MESSAGE importance=HIGH sound=$soundUri vibrate=true")
    }

    private fun createCallChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same early return as the message channel, so edits below reach only devices where this
        // id has never been created.
        if (nm.getNotificationChannel(CHANNEL_CALL) != null) return

        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/notif_call")
        val channel = NotificationChannel(
            CHANNEL_CALL,
            "\u97f3\u89c6\u9891\u901a\u8bdd",  // 音视频通话
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "\u97f3\u89c6\u9891\u901a\u8bdd\u6765\u7535\u901a\u77e5"
            // USAGE_NOTIFICATION_RINGTONE marks the sound as a ring rather than the plain
            // notification usage the message channel uses.
            setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build()
            )
            enableVibration(true)
            // Buzz 500, pause 200, buzz 500: 1200 ms per play, against 480 ms for the message
            // pattern.
            vibrationPattern = longArrayOf(0, 500, 200, 500)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            // Asks for this channel to sound through Do Not Disturb; neither
            // checkCallChannelSettings nor isCallChannelDisabled reads this flag back.
            setBypassDnd(true)
        }
        nm.createNotificationChannel(channel)
        Log.i(TAG, "通话渠道已创建: id=$CHANNEL_CALL importance=HIGH sound=$soundUri bypassDnd=true")
    }

    private fun deleteOldChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only ids the system still holds are deleted, so on later runs the loop does nothing; an
        // old id not in the list is never removed.
        for (oldId in OLD_CHANNEL_IDS) {
            if (nm.getNotificationChannel(oldId) != null) {
                nm.deleteNotificationChannel(oldId)
                Log.i(TAG, "已删除旧渠道: $oldId")
            }
        }
    }

    // ===================== 常驻保活 =====================

    private fun createKeepAliveChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_KEEPALIVE) != null) return

        val channel = NotificationChannel(
            CHANNEL_KEEPALIVE,
            "常驻通知",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持消息连接，仅显示运行状态"
            // Passing null for both turns the channel's sound off, which with IMPORTANCE_LOW and
            // no vibration keeps the ongoing notice silent.
            setSound(null, null)
            enableVibration(false)
            // VISIBILITY_SECRET hides this channel's notifications on the secure lock screen.
            lockscreenVisibility = NotificationCompat.VISIBILITY_SECRET
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
        Log.i(TAG, "常驻通知渠道已创建: id=$CHANNEL_KEEPALIVE importance=LOW silent=true")
    }

    // ===================== 渠道诊断 =====================

    private fun dumpChannelState(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The typed getSystemService can return null, so the dump stops quietly instead of
        // casting.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Only the message and call channels are logged; the keep-alive channel is not.
        for (id in listOf(CHANNEL_MESSAGE, CHANNEL_CALL)) {
            val ch = nm.getNotificationChannel(id) ?: continue
            Log.w(TAG, "=== 渠道诊断 [$id] === importance=${ch.importance} sound=${ch.sound} vibrate=${ch.shouldVibrate()} lockscreen=${ch.lockscreenVisibility}")
        }
        // Logs device and build at warn level next to the channel lines, tying a channel state to
        // the ROM that produced it.
        Log.w(TAG, "设备: ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE} SDK=${Build.VERSION.SDK_INT} ROM=${Build.DISPLAY}")
    }

    // ===================== 渠道状态检查 =====================

    /** 消息渠道状态检查结果 */
    data class MessageChannelStatus(
        val exists: Boolean,
        val enabled: Boolean,
        val importanceOk: Boolean,
        val soundOk: Boolean,
        val vibrateOk: Boolean,
        val lockScreenOk: Boolean
    ) {
        /**
         * True only when all six checks pass; the single fields let a caller show which one
         * failed.
         */
        val allOk: Boolean get() = exists && enabled && importanceOk && soundOk && vibrateOk && lockScreenOk
    }

    /**
     * 检查消息渠道是否存在且配置正确（重要等级、声音、振动、锁屏可见性）。
     * importance=NONE 时视为渠道已关闭。
     */
    fun checkMessageChannelSettings(context: Context): MessageChannelStatus {
        // Below Android O there are no channels, so the five channel checks are reported as
        // passing and only the app-wide switch decides enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return MessageChannelStatus(
                true,
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
                true, true, true, true
            )
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        val ch = nm?.getNotificationChannel(CHANNEL_MESSAGE)
            ?: return MessageChannelStatus(false, false, false, false, false, false)
        return MessageChannelStatus(
            exists = true,
            enabled = ch.importance != NotificationManager.IMPORTANCE_NONE,
            importanceOk = ch.importance >= NotificationManager.IMPORTANCE_HIGH,
            soundOk = ch.sound != null,
            vibrateOk = ch.shouldVibrate(),
            lockScreenOk = ch.lockscreenVisibility == NotificationCompat.VISIBILITY_PUBLIC
        )
    }

    /** 通话渠道状态检查结果 */
    data class CallChannelStatus(
        val exists: Boolean,
        val enabled: Boolean,
        val importanceOk: Boolean,
        val soundOk: Boolean,
        val vibrateOk: Boolean,
        val lockScreenOk: Boolean
    ) {
        val allOk: Boolean get() = exists && enabled && importanceOk && soundOk && vibrateOk && lockScreenOk
    }

    /**
     * 检查通话渠道是否正确配置。
     */
    fun checkCallChannelSettings(context: Context): CallChannelStatus {
        // Same rules as checkMessageChannelSettings, applied to CHANNEL_CALL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CallChannelStatus(
                true,
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
                true, true, true, true
            )
        }
        val nm = context.getSystemService(NotificationManager::class.java)
        val ch = nm?.getNotificationChannel(CHANNEL_CALL)
            ?: return CallChannelStatus(false, false, false, false, false, false)
        return CallChannelStatus(
            exists = true,
            enabled = ch.importance != NotificationManager.IMPORTANCE_NONE,
            importanceOk = ch.importance >= NotificationManager.IMPORTANCE_HIGH,
            soundOk = ch.sound != null,
            vibrateOk = ch.shouldVibrate(),
            lockScreenOk = ch.lockscreenVisibility == NotificationCompat.VISIBILITY_PUBLIC
        )
    }

    /**
     * 检查 USE_FULL_SCREEN_INTENT 权限（Android 14+）。
     * 查询失败时视为有权限。
     */
    fun hasFullScreenIntentPermission(context: Context): Boolean {
        // UPSIDE_DOWN_CAKE is Android 14, where canUseFullScreenIntent first exists. Older
        // versions and any failed query count as granted, so callers are not blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        return try {
            nm.canUseFullScreenIntent()
        } catch (_: Exception) { true }
    }

    /**
     * 检查 POST_NOTIFICATIONS 运行时权限（Android 13+）。
     */
    fun hasNotificationPermission(context: Context): Boolean {
        // Below Android 13 there is no runtime permission to check; this never reads the app-level
        // switch the user can turn off in settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    // ===================== 渠道设置入口（跳转系统设置） =====================

    /**
     * 打开"消息渠道"系统通知设置页面，失败时改开应用通知设置页面。
     */
    fun openMessageChannelSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // EXTRA_CHANNEL_ID selects the message channel's own page; FLAG_ACTIVITY_NEW_TASK is
            // needed to start an activity from a context that is not an Activity, such as the
            // application context.
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_MESSAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (_: Throwable) {
                // Any launch failure, for example no activity handling the action, falls back to
                // the app-level page.
                openAppNotificationSettings(context)
            }
        } else {
            openAppNotificationSettings(context)
        }
    }

    /**
     * 打开音视频通话渠道系统设置页面。
     */
    fun openCallChannelSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same as openMessageChannelSettings but targets CHANNEL_CALL.
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_CALL)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (_: Throwable) {
                openAppNotificationSettings(context)
            }
        } else {
            openAppNotificationSettings(context)
        }
    }

    /**
     * 打开应用顶层的"通知"设置页面（全局开关）。
     */
    fun openAppNotificationSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // End of every fallback chain: a failure here is swallowed, so none of the open
            // methods tells the caller whether a page appeared.
            context.startActivity(intent)
        } catch (_: Throwable) {
            // 启动失败时忽略
        }
    }

    /**
     * 打开 USE_FULL_SCREEN_INTENT 权限设置页面（Android 14+）。
     */
    fun openFullScreenIntentSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                // This action identifies the app by a package: data URI rather than the
                // EXTRA_APP_PACKAGE extra the other pages use.
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(intent)
            } catch (_: Throwable) {
                openAppNotificationSettings(context)
            }
        } else {
            openAppNotificationSettings(context)
        }
    }

    /**
     * 判断通话渠道是否不存在或被完全关闭（importance=NONE）。
     */
    fun isCallChannelDisabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        // A missing call channel counts as disabled, while a null service or a pre-O device counts
        // as not disabled; a channel the user lowered below HIGH is still not disabled here,
        // unlike importanceOk in checkCallChannelSettings.
        val ch = nm.getNotificationChannel(CHANNEL_CALL) ?: return true
        return ch.importance == NotificationManager.IMPORTANCE_NONE
    }
}
