/*
 * Shows a short toast with the exception's message when adding to the blacklist fails.
 */
package com.example.bluechat.ui.chat

import android.widget.Toast

internal fun ChatActivity.addToBlacklistFailure(e: Exception) {
    Toast.makeText(this, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
