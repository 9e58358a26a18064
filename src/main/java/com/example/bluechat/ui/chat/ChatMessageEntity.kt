/*
 * Room row for one chat message, plus its two-way mapping to ChatMessageAdapter.UiMessage. fromUi
 * flattens a UI message under an owner and a conversation. The DAO stores and reads rows.
 * toUiMessage rebuilds the UI model, turning unknown enum names into defaults. The type and
 * sendStatus enums are kept as name strings, so renaming an enum constant makes older rows fall
 * back to those defaults.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets the same message id exist once per owner. The index matches the WHERE
 * prefix and the sendTimeMs ordering used by the DAO's conversation listing and paging queries.
 */
@Entity(
    tableName = "chat_messages",
    primaryKeys = ["ownerUserId", "id"],
    indices = [
        Index(value = ["ownerUserId", "conversationId", "sendTimeMs"]),
    ],
)
data class ChatMessageEntity(
    val ownerUserId: String,
    val id: String,
    val conversationId: String,
    val senderId: String?,
    val senderFaceUrl: String?,
    val type: String,
    val text: String,
    val imageLocalPath: String?,
    val imageUrl: String?,
    val audioLocalPath: String?,
    val audioUrl: String?,
    val audioDurationSec: Int,
    val videoLocalPath: String? = null,
    val videoUrl: String? = null,
    val videoSnapshotPath: String? = null,
    val videoSnapshotUrl: String? = null,
    val videoDurationSec: Int = 0,
    val sendTimeMs: Long,
    val sendStatus: String,
    val isRead: Boolean,
) {
    /**
     * Rebuilds the UI model. isOutgoing is derived from the sender rather than stored.
     */
    fun toUiMessage(): ChatMessageAdapter.UiMessage {
        // valueOf matches constant names exactly. Any stored string that is not a MsgType name
        // becomes Text instead of throwing.
        val msgType = runCatching { ChatMessageAdapter.MsgType.valueOf(type) }.getOrNull() ?: ChatMessageAdapter.MsgType.Text
        // An unrecognised status string is shown as Sent. A row written with a misspelled status
        // therefore looks delivered.
        val status = runCatching { ChatMessageAdapter.SendStatus.valueOf(sendStatus) }.getOrNull() ?: ChatMessageAdapter.SendStatus.Sent
        // 根据 senderId 是否为本地用户判断 isOutgoing
        val isSentByUs = ownerUserId.isNotBlank() && senderId == ownerUserId
        // Blank text on a Text message is logged and kept as an empty string
        val safeText = if (text.isBlank() && msgType == ChatMessageAdapter.MsgType.Text) {
            // This only logs. The row itself is not changed here.
            Log.w("ChatEntity", "toUiMessage: blank text for Text message id=$id, will be filled on next sync")
            ""
        } else {
            text
        }
        // isOutgoing is false whenever ownerUserId is blank. Audio durations below 1 show as 1, so 0
        // becomes 1 second. Other types keep the stored value.
        return ChatMessageAdapter.UiMessage(
            id = id,
            conversationId = conversationId,
            senderId = senderId,
            senderFaceUrl = senderFaceUrl,
            type = msgType,
            text = safeText,
            imageLocalPath = imageLocalPath,
            imageUrl = imageUrl,
            audioLocalPath = audioLocalPath,
            audioUrl = audioUrl,
            audioDurationSec = if (msgType == ChatMessageAdapter.MsgType.Audio) audioDurationSec.coerceAtLeast(1) else audioDurationSec,
            videoLocalPath = videoLocalPath,
            videoUrl = videoUrl,
            videoSnapshotPath = videoSnapshotPath,
            videoSnapshotUrl = videoSnapshotUrl,
            videoDurationSec = videoDurationSec,
            sendTimeMs = sendTimeMs,
            isOutgoing = isSentByUs,
            isRead = isRead,
            sendStatus = status,
        )
    }

    /**
     * Factory in the opposite direction from toUiMessage. Its results go to the DAO's upsert
     * methods.
     */
    companion object {
        /**
         * Stores the conversationId argument, not ui.conversationId. ui.isOutgoing is dropped and
         * recomputed from senderId when read back.
         */
        fun fromUi(ownerUserId: String, conversationId: String, ui: ChatMessageAdapter.UiMessage): ChatMessageEntity {
            // Enums are stored by name, and the audio duration is stored raw, so a 0 stays 0 in
            // the table and becomes 1 only when read back.
            return ChatMessageEntity(
                ownerUserId = ownerUserId,
                id = ui.id,
                conversationId = conversationId,
                senderId = ui.senderId,
                senderFaceUrl = ui.senderFaceUrl,
                type = ui.type.name,
                text = ui.text,
                imageLocalPath = ui.imageLocalPath,
                imageUrl = ui.imageUrl,
                audioLocalPath = ui.audioLocalPath,
                audioUrl = ui.audioUrl,
                audioDurationSec = ui.audioDurationSec,
                videoLocalPath = ui.videoLocalPath,
                videoUrl = ui.videoUrl,
                videoSnapshotPath = ui.videoSnapshotPath,
                videoSnapshotUrl = ui.videoSnapshotUrl,
                videoDurationSec = ui.videoDurationSec,
                sendTimeMs = ui.sendTimeMs,
                sendStatus = ui.sendStatus.name,
                isRead = ui.isRead,
            )
        }
    }
}
