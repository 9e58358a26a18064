/*
 * Converts one SDK Message into a chat-list row. It first builds a Text-typed base from the common
 * fields, then the content type selects a copy that fills the type-specific fields.
 */
package com.example.bluechat.ui.chat

import io.openim.android.sdk.models.Message

/**
 * SDK 消息转成聊天列表的消息：文本（含 [VIDEO]/[AUDIO] 通话记录）、图片、语音、视频和撤回提示。
 * Other content types (call signals, custom data) give null and are not shown.
 */
internal fun Message.toUiMessage(
    selfUserId: String,
    status: ChatMessageAdapter.SendStatus
): ChatMessageAdapter.UiMessage? {
    // The client id is preferred over the server id. A message with neither id returns null and is
    // dropped like an unknown type.
    val id = clientMsgID ?: serverMsgID ?: return null
    val outgoing = sendID == selfUserId
    val base = ChatMessageAdapter.UiMessage(
        id = id,
        conversationId = conversationID,
        senderId = sendID,
        senderFaceUrl = senderFaceUrl,
        type = ChatMessageAdapter.MsgType.Text,
        sendTimeMs = sendTime,
        isOutgoing = outgoing,
        isRead = isRead,
        sendStatus = status,
        seq = seq
    )
    return when (contentType) {
        101 -> {
            val text = textElem?.content.orEmpty()
            // Text starting with [VIDEO] or [AUDIO] becomes a Call row. For example, "[AUDIO]
            // 00:12" is a Call, but " [AUDIO]" with a leading space stays Text.
            val isCall = text.startsWith("[VIDEO]") || text.startsWith("[AUDIO]")
            base.copy(type = if (isCall) ChatMessageAdapter.MsgType.Call else ChatMessageAdapter.MsgType.Text, text = text)
        }
        // Local file paths are kept only when the message is outgoing. For incoming messages,
        // takeIf yields null and the row relies on the URL.
        102 -> base.copy(
            type = ChatMessageAdapter.MsgType.Image,
            imageUrl = pictureElem?.sourcePicture?.url,
            imageLocalPath = pictureElem?.sourcePath.takeIf { outgoing }
        )
        103 -> base.copy(
            type = ChatMessageAdapter.MsgType.Audio,
            audioUrl = soundElem?.sourceUrl,
            audioLocalPath = soundElem?.soundPath.takeIf { outgoing },
            audioDurationSec = soundElem?.duration?.toInt() ?: 0
        )
        104 -> base.copy(
            type = ChatMessageAdapter.MsgType.Video,
            videoUrl = videoElem?.videoUrl,
            videoLocalPath = videoElem?.videoPath.takeIf { outgoing },
            videoSnapshotUrl = videoElem?.snapshotUrl,
            videoSnapshotPath = videoElem?.snapshotPath.takeIf { outgoing },
            videoDurationSec = videoElem?.duration?.toInt() ?: 0
        )
        // The recall text depends only on whether this user sent the recalled message.
        2101 -> base.copy(
            type = ChatMessageAdapter.MsgType.System,
            text = if (outgoing) "你撤回了一条消息" else "对方撤回了一条消息"
        )
        else -> null
    }
}
