/*
 * Marks the temporary video message row as failed and shows a toast saying video message creation
 * failed.
 */
package com.example.bluechat.ui.chat

class VideoMessageFailedAction(private val activity: ChatActivity, private val tempId: String) : () -> Unit {
    override fun invoke() {
        activity.updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
        activity.toast("创建视频消息失败")
    }
}
