package com.example.bluechat.ui.chat

/**
 * Adds a message at the UI bottom and scrolls to it.
 */
internal class AddMessageAction(
    private val activity: ChatActivity,
    private val ui: ChatMessageAdapter.UiMessage
) : () -> Unit {
    override fun invoke() {
        activity.addMessageToBottom(ui)
        // Scrolls only after the insert, so the bottom position includes the new message.
        activity.scrollToBottom()
    }
}
