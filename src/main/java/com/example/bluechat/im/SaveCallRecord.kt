package com.example.bluechat.im

import android.content.Context
import android.util.Log
import com.example.bluechat.BlueChatApplication
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.ChatMessageAdapter
import com.example.bluechat.ui.chat.ChatMessageEntity
import com.example.bluechat.util.AvatarCache
import java.util.UUID

/**
 * Stores the call record ("[VIDEO]…"/"[AUDIO]…") in this user's chat with the peer. Each side keeps
 * its own record, worded for its side; [recordPeer] is the one who placed the call, so the record
 * sits on the caller's side of the conversation.
 */
internal suspend fun saveCallRecord(
    ctx: Context,
    myId: String,
    conversationId: String,
    recordPeer: String,
    content: String,
    durationSec: Int?
) {
    val entity = ChatMessageEntity(
        ownerUserId = myId,
        id = "call_" + UUID.randomUUID().toString(),
        conversationId = conversationId,
        senderId = recordPeer,
        senderFaceUrl = AvatarCache.get(recordPeer),
        type = ChatMessageAdapter.MsgType.Call.name,
        text = content,
        imageLocalPath = null,
        imageUrl = null,
        audioLocalPath = null,
        audioUrl = null,
        audioDurationSec = durationSec ?: 0,
        sendTimeMs = System.currentTimeMillis(),
        sendStatus = ChatMessageAdapter.SendStatus.Sent.name,
        isRead = true,
    )
    runCatching { ChatDatabase.get(ctx).messageDao().upsert(entity) }
        .onFailure { Log.e("VideoCallSignaling", "saveCallRecord failed", it) }
        .onSuccess { BlueChatApplication.triggerCurrentChatRefresh() }
}
