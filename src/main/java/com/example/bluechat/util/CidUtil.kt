package com.example.bluechat.util

import io.openim.android.sdk.OpenIMClient

/**
 * OpenIM 会话 CID 工具。
 * 作用：统一用 SDK getConversationIDBySessionType 解析单聊/群聊 cid。
 *      去掉首尾双引号与空白；非空回 cid，失败回 null；strip 仅做去引号与去空白。
 * 注意：不持有 Context，无生命周期要求。
 */
object CidUtil {
    /** 用 SDK 解析 cid；失败或空返回 null */
    @JvmStatic
    fun conversationId(sourceId: String, sessionType: Int): String? {
        // Any exception from the SDK call yields null, the same as a null result.
        val raw = runCatching {
            OpenIMClient.getInstance()
                .conversationManager
                .getConversationIDBySessionType(sourceId, sessionType)
        }.getOrNull() ?: return null

        // Trims around the quote removal so ` "abc" ` becomes abc; a quote on one end only is
        // kept.
        val cid = raw.trim().removeSurrounding("\"").trim()
        return cid.ifBlank { null }
    }

    /** 只做去引号处理，不请求 SDK；入参为空返回 "" */
    @JvmStatic
    fun strip(cid: String?): String {
        // Same cleanup as conversationId, but null gives an empty string instead of null.
        return cid?.trim()?.removeSurrounding("\"")?.trim().orEmpty()
    }
}
