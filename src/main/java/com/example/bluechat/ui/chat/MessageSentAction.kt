package com.example.bluechat.ui.chat

class MessageSentAction(private val realMsgId: String?, private val tempId: String, private val activity: ChatActivity) : () -> Unit {
    override fun invoke() {
        // Rekeys only for a non-blank id that differs from tempId.
        if (!realMsgId.isNullOrBlank() && realMsgId != tempId) {
            // The lock keeps the remove and the add together as one step.
            synchronized(activity.shownMessageIds) {
                activity.shownMessageIds.remove(tempId)
                activity.shownMessageIds.add(realMsgId)
            }
            activity.runWhenMessageListIdle(ReplaceMessageIdAction(activity, tempId, realMsgId))
        }
        activity.playSendSuccessSound()
        // A null realMsgId falls back to tempId. Queued behind the re-key, so the row already
        // carries realMsgId when its status changes.
        activity.runWhenMessageListIdle { activity.updateStatus(realMsgId ?: tempId, ChatMessageAdapter.SendStatus.Sent) }
    }
}
