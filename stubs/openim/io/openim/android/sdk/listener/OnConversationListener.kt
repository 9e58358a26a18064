// Stand-in for the IM SDK's conversation listener (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.listener

import io.openim.android.sdk.models.ConversationInfo

/** Conversation changes of the logged-in user, on the main thread. */
interface OnConversationListener {
    fun onNewConversation(conversationList: List<ConversationInfo>) {}
    fun onConversationChanged(conversationList: List<ConversationInfo>) {}
    fun onTotalUnreadMessageCountChanged(totalUnreadCount: Int) {}
}
