/*
 * Marks the temporary image message row as failed and shows a network-error toast.
 */
package com.example.bluechat.ui.chat

class ImageMessageFailedAction(private val activity: ChatActivity, private val tempId: String) : () -> Unit {
    override fun invoke() {
        activity.updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
        activity.toast("发送失败，请检查网络")
    }
}
