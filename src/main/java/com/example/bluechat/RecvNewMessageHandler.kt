/*
 * Reads identifiers from a received OpenIm message under several spellings and logs them with
 * foreground and current-chat context. It then persists the message and shows a notification if
 * needed, in that order. Any exception is logged and swallowed rather than passed to the caller.
 */
package com.example.bluechat

import android.util.Log
import io.openim.android.sdk.models.Message

internal fun BlueChatApplication.handleRecvNewMessage(message: Message) {
        try {
            // Tries each spelling in order and takes the first non-null value, falling back to
            // empty text when none exists.
            val sendID = (getStringProperty(message, "sendID") ?: getStringProperty(message, "sendId") ?: getStringProperty(message, "senderID") ?: getStringProperty(message, "senderId")).orEmpty()
            val groupID = (getStringProperty(message, "groupID") ?: getStringProperty(message, "groupId")).orEmpty()
            val sessionType = getIntProperty(message, "sessionType")
            val conversationId = (getStringProperty(message, "conversationID") ?: getStringProperty(message, "conversationId")).orEmpty()
            // A blank sender is passed as null, so resolution never receives an empty id.
            val derivedCid = resolveConversationIdForMessage(message, sendID.takeIf { it.isNotBlank() }).orEmpty()
            val clientMsgId = getStringProperty(message, "clientMsgID") ?: getStringProperty(message, "clientMsgId") ?: ""
            Log.i("BlueChatApp", "onRecvNewMessage conversationId=$conversationId derivedCid=$derivedCid clientMsgId=$clientMsgId contentType=${getIntProperty(message, "contentType")} sessionType=$sessionType senderId=${sendID.take(24)} groupId=${groupID.take(24)} fg=${BlueChatApplication.appInForeground} current=${BlueChatApplication.currentChatConversationId}")
            // Dumps up to 240 characters of the raw message when no conversation id was read.
            if (conversationId.isBlank()) {
                Log.i("BlueChatApp", "onRecvNewMessage raw=${message.toString().take(240)}")
            }
            persistIncomingMessageIfNeeded(message)
            showMessageNotificationIfNeeded(message)
        } catch (e: Exception) {
            Log.e("BlueChatApp", "onRecvNewMessage 处理失败", e)
        }
    }
