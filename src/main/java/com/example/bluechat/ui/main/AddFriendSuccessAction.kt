/*
 * Shows a fixed confirmation toast on the fragment, then logs the returned data at debug level.
 */
package com.example.bluechat.ui.main

import android.util.Log

internal class AddFriendSuccessAction(
    private val fragment: ChatFragment,
    private val data: String
) : () -> Unit {
    override fun invoke() {
        fragment.showToast("已发送好友请求")
        Log.d("ChatFragment", "addFriend success: $data")
    }
}
