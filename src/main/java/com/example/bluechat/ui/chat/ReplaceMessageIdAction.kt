/*
 * Re-keys a displayed message in the chat adapter from tempId to realMsgId.
 */
package com.example.bluechat.ui.chat

class ReplaceMessageIdAction(private val activity: ChatActivity, private val tempId: String, private val realMsgId: String) : () -> Unit {
    override fun invoke() {
        activity.adapter.replaceMessageId(tempId, realMsgId)
    }
}
