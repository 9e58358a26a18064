/*
 * Maps an add-friend error code to a toast and logs the raw code and error text.
 */
package com.example.bluechat.ui.main

import android.util.Log

internal class AddFriendErrorAction(
    private val code: Int,
    private val error: String?,
    private val fragment: ChatFragment
) : () -> Unit {
    override fun invoke() {
        val msg = when (code) {
            1004 -> "找不到用户"
            1302 -> "已经是好友"
            10001, 1304 -> "已经是好友"
            10002 -> "已发送好友请求，请勿重复发送"
            10003 -> "已发送好友请求，请勿重复发送"
            else -> "添加好友失败: $code ${error ?: ""}"
        }
        fragment.showToast(msg)
        Log.e("ChatFragment", "addFriend error: code=$code, error=$error")
    }
}
