/*
 * Passes the changed conversation list, null entries included, to the fragment's
 * updateConversations when invoked.
 */
package com.example.bluechat.ui.main

import io.openim.android.sdk.models.ConversationInfo

internal class ConversationChangedAction(
    private val fragment: ChatFragment,
    private val list: List<ConversationInfo?>
) : () -> Unit {
    override fun invoke() {
        fragment.updateConversations(list)
    }
}
