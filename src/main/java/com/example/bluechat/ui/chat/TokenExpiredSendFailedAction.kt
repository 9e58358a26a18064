/*
 * Marks the temporary message row as failed and shows a toast saying the login credential has
 * expired.
 */
package com.example.bluechat.ui.chat

class TokenExpiredSendFailedAction(private val activity: ChatActivity, private val tempId: String) : () -> Unit {
    override fun invoke() {
        activity.updateStatus(tempId, ChatMessageAdapter.SendStatus.Failed)
        activity.toast("登录凭证已失效，正在重新登录")
    }
}
