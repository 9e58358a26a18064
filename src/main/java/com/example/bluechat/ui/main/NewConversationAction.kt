/*
 * Hands new conversations to updateConversations, the same path that changed conversations take.
 */
package com.example.bluechat.ui.main

import io.openim.android.sdk.models.ConversationInfo

internal class NewConversationAction(
    private val fragment: ChatFragment,
    private val list: List<ConversationInfo?>
) : () -> Unit {
    override fun invoke() {
        fragment.updateConversations(list)
    }
}
