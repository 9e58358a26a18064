/*
 * Keeps a per-device set of muted conversation ids in one private SharedPreferences string set,
 * and answers whether a single id, or any id of a collection, is in it. Every entry point trims
 * ids and treats blank ones as never muted and never stored, and writes happen only when
 * membership really changes.
 */
package com.example.bluechat.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 会话级全局静音。
 * 作用：本地保存被设置为不接收新消息提醒的会话 id。
 */
object ConversationMuteStore {
    private const val PREFS = "conversation_mute"
    private const val KEY = "muted_conversation_ids"

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** 判断单个会话是否被屏蔽提醒。 */
    fun isMuted(context: Context, conversationId: String?): Boolean {
        val cid = conversationId?.trim().orEmpty()
        if (cid.isBlank()) return false
        val ids = prefs(context).getStringSet(KEY, emptySet()) ?: return false
        return cid in ids
    }

    /** 判断一组会话 id 中是否有任一已屏蔽。 */
    fun isAnyMuted(context: Context, conversationIds: Collection<String>): Boolean {
        val ids = prefs(context).getStringSet(KEY, emptySet()) ?: return false
        if (ids.isEmpty()) return false
        return conversationIds.any { conversationId ->
            val cid = conversationId.trim()
            cid.isNotBlank() && cid in ids
        }
    }

    /** 按 OpenIM 的免打扰 opt 值设置屏蔽状态；1 或 2 视为屏蔽。 */
    fun setMutedByOpt(context: Context, conversationId: String?, opt: Int) {
        // Example: opt 1 or 2 adds the id to the set, while opt 0 or any other value removes it.
        setMuted(context, conversationId, opt == 1 || opt == 2)
    }

    /** 设置某个会话的屏蔽状态。 */
    fun setMuted(context: Context, conversationId: String?, muted: Boolean) {
        val cid = conversationId?.trim().orEmpty()
        if (cid.isBlank()) return
        val p = prefs(context)
        // The stored set is copied into a new mutable set before editing, because the instance
        // returned by getStringSet must not be modified in place.
        val ids = (p.getStringSet(KEY, emptySet()) ?: emptySet()).toMutableSet()
        // add and remove return false when the id was already present or already absent, so
        // unchanged state causes no write; apply saves asynchronously.
        val changed = if (muted) ids.add(cid) else ids.remove(cid)
        if (changed) p.edit().putStringSet(KEY, ids).apply()
    }

    /** 清理本机屏蔽集合。 */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
