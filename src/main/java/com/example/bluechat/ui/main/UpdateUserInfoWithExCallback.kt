/*
 * Handles the OpenIM result of an extended user-info update for a MeFragment. Every error is
 * logged and shown as a long toast with its message and code. On success it reloads the logged-in
 * user's profile, skipping the reload when that ID is missing or blank; nothing is cached here.
 */
package com.example.bluechat.ui.main

import android.util.Log
import android.widget.Toast
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase

class UpdateUserInfoWithExCallback(
    private val fragment: MeFragment
) : OnBase<Any> {
    override fun onError(code: Int, error: String?) {
        Log.e("MeFragment", "更新扩展信息失败: code=$code, error=$error")
        fragment.withUi {
            Toast.makeText(fragment.requireContext(), "更新失败: $error (code: $code)", Toast.LENGTH_LONG).show()
        }
    }
    override fun onSuccess(data: Any?) {
        Log.d("MeFragment", "更新扩展信息成功")
        fragment.withUi {
            // ✅ 立即刷新UI显示
            val currentUserId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty()
            if (currentUserId.isNotBlank()) {
                fragment.loadUserInfo(currentUserId)
            }
        }
    }
}
