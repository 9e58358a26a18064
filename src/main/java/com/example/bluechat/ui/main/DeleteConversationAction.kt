/*
 * Drops every fragment conversation matching the ID, then calls submitConversations to publish the
 * list.
 */
package com.example.bluechat.ui.main

internal class DeleteConversationAction(
    private val fragment: ChatFragment,
    private val conversationId: String
) : () -> Unit {
    override fun invoke() {
        fragment.conversations.removeAll { it.conversationId == conversationId }
        fragment.submitConversations()
    }
}
