/*
 * Wipes five named SharedPreferences files and the avatar cache for the signed-in identity, then
 * returns the Int that Log.i yields.
 */
package com.example.bluechat.ui.main

import android.content.Context
import android.util.Log
import com.example.bluechat.util.AvatarCache

/**
 * 用户缓存清除器 - MeFragment 中登出时调用
 * 清除所有用户相关的缓存
 */
class UserCacheClearer(
    private val fragment: MeFragment
) : () -> Int {

    override fun invoke(): Int {
        val ctx = fragment.requireContext().applicationContext
        val prefNames = listOf(
            "profile_cache",
            "user_session",
            "im_token_prefs",
            "avatar_cache",
            "conversation_mute"
        )

        // Every file is cleared inside its own runCatching, so one failure skips only that file,
        // and apply writes the change asynchronously.
        prefNames.forEach { name ->
            runCatching {
                ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
            }
        }

        runCatching {
            AvatarCache.clear()
        }

        return Log.i("MeFragment", "用户身份缓存已清除（保留本地消息）")
    }
}
