/*
 * Reports the outcome of a blacklist add with a short toast and an info or error log. The returned
 * Int is whatever the chosen Log call returns.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import android.widget.Toast

internal fun ChatActivity.addToBlacklistResult(success: Boolean, displayName: String, userId: String): Int {
    return if (success) {
        Toast.makeText(this, "已将 $displayName 加入黑名单", Toast.LENGTH_SHORT).show()
        Log.i("ChatActivity", "成功将 $userId 加入黑名单")
    } else {
        Toast.makeText(this, "加入黑名单失败，请重试", Toast.LENGTH_SHORT).show()
        Log.e("ChatActivity", "加入黑名单失败: $userId")
    }
}
