/*
 * When invoked, replaces the message with the given ID by a revoke notice.
 */
package com.example.bluechat.ui.chat

internal class RevokeNoticeAction(
    private val activity: ChatActivity,
    private val originalMsgId: String
) : () -> Unit {
    override fun invoke() {
        activity.replaceWithRevokeNotice(originalMsgId)
    }
}
