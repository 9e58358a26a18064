/*
 * Logs the SDK result for one conversation ID. On success it asks the conversation list to refresh
 * on the main thread, and errors are only logged.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import com.example.bluechat.BlueChatApplication
import io.openim.android.sdk.listener.OnBase

internal class ClearRemoteConversationCallback(
    private val cid: String,
    private val activity: ChatActivity
) : OnBase<Any> {
    override fun onError(code: Int, error: String?) {
        Log.d("ChatActivity", "markAsRead error code=$code error=$error conversationId=$cid")
    }
    override fun onSuccess(data: Any?) {
        Log.d("ChatActivity", "markAsRead success conversationId=$cid")
        // The refresh is posted to the activity's UI thread instead of running on the callback's
        // own thread.
        activity.runOnUiThread { BlueChatApplication.triggerConversationListRefresh() }
    }
}
