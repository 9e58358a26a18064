/*
 * Receives the OpenIM SDK result of a user-info update for a MeFragment. On success it saves each
 * non-null field in the profile_cache preferences under a key ending in the logged-in user ID, the
 * same avatar_url key onAvatarUploaded writes. It then reloads the profile unless an avatar URL
 * was part of the update. On failure it logs and, unless silent, shows a toast.
 */
package com.example.bluechat.ui.main

import android.util.Log
import android.widget.Toast
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase

/**
 * 更新回调类
 */
class UpdateUserInfoCallback(
    private val silent: Boolean,
    private val fragment: MeFragment,
    private val nickname: String?,
    private val faceURL: String?,
    private val gender: Int?,
    private val birth: Long?
) : OnBase<Any> {
    override fun onError(code: Int, error: String?) {
        Log.e("MeFragment", "更新用户信息失败: code=$code, error=$error")
        // Silent updates still log the error but show nothing to the user.
        if (!silent) {
            fragment.withUi {
                Toast.makeText(fragment.requireContext(), "更新失败: $error (code: $code)", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    override fun onSuccess(data: Any?) {
        Log.d("MeFragment", "更新用户信息成功")
        fragment.withUi {
            // ✅ 保存到本地缓存
            val currentUserId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
            // If the login ID cannot be read or is blank, nothing is cached and no reload happens.
            if (currentUserId.isNotBlank()) {
                val prefs = fragment.requireContext().getSharedPreferences("profile_cache", android.content.Context.MODE_PRIVATE)
                val editor = prefs.edit()
                
                // A null field was not part of this update, so its cached value is left as it was
                // rather than cleared.
                nickname?.let {
                    editor.putString("nickname_$currentUserId", it)
                    Log.d("MeFragment", "缓存昵称: $it")
                }
                faceURL?.let {
                    editor.putString("avatar_url_$currentUserId", it)
                    Log.d("MeFragment", "缓存头像: $it")
                }
                gender?.let {
                    editor.putInt("gender_$currentUserId", it)
                    Log.d("MeFragment", "缓存职级: $it")
                }
                birth?.let {
                    editor.putLong("birth_$currentUserId", it)
                    Log.d("MeFragment", "缓存扩展时间字段: $it")
                }
                editor.apply()
                
                // ✅ 立即刷新UI显示
                if (faceURL == null) {
                    // 只更新了昵称或职级等信息，立即刷新UI
                    fragment.loadUserInfo(currentUserId)
                }
            }
        }
    }
}
