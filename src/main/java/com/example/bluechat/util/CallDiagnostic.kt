/*
 * Reads the current user's call-related preferences, logs them as a report, and can reset the two
 * settings that block calls. diagnose and fixCallReception both take the logged-in id from the
 * OpenIM client and read the account_settings preferences through readBool, which prefers a
 * per-user key and falls back to the unsuffixed one. Only dnd_enabled and call_notification count
 * as issues; blockAddFriend is reported but never changed. canReceiveCalls is a boolean shortcut
 * over diagnose, so it writes the same log lines on every call.
 */
package com.example.bluechat.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import io.openim.android.sdk.OpenIMClient

/**
 * 通话诊断工具
 *
 * 用于诊断通话接收问题
 */
object CallDiagnostic {

    private const val TAG = "CallDiagnostic"

    /**
     * 通话接收诊断结果
     */
    data class DiagnosticReport(
        val userId: String,
        val dndEnabled: Boolean,
        val callNotificationEnabled: Boolean,
        val blockAddFriend: Boolean
    ) {
        /**
         * The exact negation of canReceiveCalls; blockAddFriend plays no part.
         */
        fun hasIssues(): Boolean {
            return dndEnabled || !callNotificationEnabled
        }

        fun getIssueDescription(): String {
            val issues = mutableListOf<String>()
            if (dndEnabled) {
                issues.add("勿扰模式已开启")
            }
            if (!callNotificationEnabled) {
                issues.add("通话通知已关闭")
            }
            // With both problems, the two phrases are joined by the enumeration comma.
            return if (issues.isEmpty()) "无问题" else issues.joinToString("、")
        }
    }

    /**
     * 执行诊断
     */
    fun diagnose(context: Context): DiagnosticReport {
        // A failure or null from the SDK yields an empty id, and readBool then reads only the
        // unsuffixed keys.
        val userId = runCatching {
            OpenIMClient.getInstance().loginUserID
        }.getOrNull().orEmpty().trim()

        val prefs = context.getSharedPreferences("account_settings", Context.MODE_PRIVATE)

        val report = DiagnosticReport(
            userId = userId,
            dndEnabled = prefs.readBool(userId, "dnd_enabled", false),
            callNotificationEnabled = prefs.readBool(userId, "call_notification", true),
            blockAddFriend = prefs.readBool(userId, "block_add_friend", false)
        )

        // 打印诊断日志
        Log.i(TAG, "=== 通话诊断报告 ===")
        Log.i(TAG, "用户ID: ${report.userId}")
        Log.i(TAG, "勿扰模式: ${if (report.dndEnabled) "已开启 ⚠️" else "已关闭 ✅"}")
        Log.i(TAG, "通话通知: ${if (report.callNotificationEnabled) "已开启 ✅" else "已关闭 ⚠️"}")
        Log.i(TAG, "拒绝添加好友: ${if (report.blockAddFriend) "是" else "否"}")
        Log.i(TAG, "==================")

        return report
    }

    /**
     * 检查是否可以接收通话
     */
    fun canReceiveCalls(context: Context): Boolean {
        val report = diagnose(context)
        return !report.dndEnabled && report.callNotificationEnabled
    }

    /**
     * 修复通话接收设置
     */
    fun fixCallReception(context: Context): Boolean {
        val userId = runCatching {
            OpenIMClient.getInstance().loginUserID
        }.getOrNull().orEmpty().trim()

        // Unlike diagnose, writing needs a user, so this path never touches the unsuffixed keys.
        if (userId.isBlank()) {
            Log.e(TAG, "无法修复：未登录")
            return false
        }

        val prefs = context.getSharedPreferences("account_settings", Context.MODE_PRIVATE)
        var fixed = false

        // 1. 检查勿扰模式
        val dndKey = prefs.key(userId, "dnd_enabled")
        if (prefs.readBool(userId, "dnd_enabled", false)) {
            // The write goes to the user-scoped key even when the true value came from the
            // unsuffixed key via readBool; the unsuffixed key keeps its value.
            prefs.edit().putBoolean(dndKey, false).apply()
            Log.i(TAG, "已关闭勿扰模式")
            fixed = true
        }

        // 2. 检查通话通知
        val callKey = prefs.key(userId, "call_notification")
        if (!prefs.readBool(userId, "call_notification", true)) {
            prefs.edit().putBoolean(callKey, true).apply()
            Log.i(TAG, "已开启通话通知")
            fixed = true
        }

        if (fixed) {
            Log.i(TAG, "✅ 通话接收问题已修复")
        } else {
            Log.i(TAG, "✅ 设置正常，无需修复")
        }

        return fixed
    }

    // ─── Private Helpers ──────────────────────────────────────

    private fun SharedPreferences.key(userId: String, baseKey: String): String {
        // Example: user u1 with dnd_enabled gives dnd_enabled_u1, while a blank user gives plain
        // dnd_enabled.
        return if (userId.isNotBlank()) "${baseKey}_$userId" else baseKey
    }

    private fun SharedPreferences.readBool(userId: String, baseKey: String, default: Boolean): Boolean {
        val scoped = key(userId, baseKey)
        // For a user, an unset scoped key inherits the unsuffixed value and only then the default:
        // dnd_enabled true with no dnd_enabled_u1 reads as true.
        return if (scoped != baseKey) {
            val legacy = getBoolean(baseKey, default)
            getBoolean(scoped, legacy)
        } else {
            getBoolean(baseKey, default)
        }
    }
}
