/*
 * Receives the OpenIM SDK result of marking conversation cid as read. On success it logs and asks
 * the application to refresh the conversation list. On error it only logs the code and message, so
 * nothing is refreshed.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import com.example.bluechat.BlueChatApplication
import io.openim.android.sdk.listener.OnBase

class MarkConversationReadCallback(
    private val cid: String,
    private val activity: ChatActivity
) : OnBase<Any> {
    override fun onSuccess(data: Any?) {
        Log.i("ChatActivity", "✓ markAsRead SUCCESS conversationId=$cid")
        // Posted through runOnUiThread, so the refresh runs on the activity's main thread
        // whichever thread delivered the callback.
        activity.runOnUiThread {
            BlueChatApplication.triggerConversationListRefresh()
        }
    }
    override fun onError(code: Int, error: String?) {
        Log.e("ChatActivity", "markAsRead error code=$code error=$error conversationId=$cid")
    }
}
