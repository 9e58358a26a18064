package com.example.bluechat.util

import android.content.Context

/**
 * 备注优先、回退昵称、最终裸号的展示口径。
 * 作用：统一展示口径，备注优先、昵称兜底。
 * 注意：裸号只在无可用昵称时出现。
 */
object DisplayName {

    /**
     * 解析当前用户对某对端的展示名。
     * @param userId 对端 userId
     * @param knownName 调用方已知的名称，非空且不等于 userId 时优先于缓存昵称
     */
    fun of(context: Context, userId: String?, knownName: String? = null): String {
        // The trimmed id is used for the cache keys and as the final fallback.
        val u = userId?.trim().orEmpty()
        val sp = context.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        // 1. 我对 Ta 的备注名
        if (u.isNotBlank()) {
            // A remark wins even over a knownName passed by the caller.
            sp.getString("remark_$u", null)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // 2. 调用方已知的名称（可能等于 uid）
        if (!knownName.isNullOrBlank() && knownName != u) return knownName
        // 3. Ta 的真实昵称
        if (u.isNotBlank()) {
            // This step is reached only when knownName is blank or equals the user id.
            sp.getString("nickname_$u", null)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // 4. 兜底
        return u.ifBlank { "未知用户" }
    }
}
