/*
 * Refreshes the conversation list first and then the current chat, both through the application.
 */
package com.example.bluechat

/**
 * 同时刷新会话列表和当前聊天页面。
 */
object ConversationAndChatRefresh {
    operator fun invoke() {
        BlueChatApplication.triggerConversationListRefresh()
        BlueChatApplication.triggerCurrentChatRefresh()
    }
}
