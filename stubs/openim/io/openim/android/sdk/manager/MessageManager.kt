// Stand-in for the IM SDK's message manager (an IM SDK stand-in talking to stubs/server):
// builds messages locally, uploads their media and sends them through the server.
package io.openim.android.sdk.manager

import android.graphics.BitmapFactory
import io.openim.android.sdk.Im
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.OfflinePushInfo
import io.openim.android.sdk.models.PictureElem
import io.openim.android.sdk.models.PictureInfo
import io.openim.android.sdk.models.SoundElem
import io.openim.android.sdk.models.TextElem
import io.openim.android.sdk.models.VideoElem
import java.io.File
import java.util.UUID

class MessageManager internal constructor() {

    /** One listener; a new one replaces the old. It stays across login and logout. */
    fun setAdvancedMsgListener(listener: OnAdvanceMsgListener?) {
        Im.msgListener = listener
    }

    fun createTextMessage(text: String?): Message =
        newMessage(101).apply { textElem = TextElem().also { it.content = text } }

    fun createImageMessageFromFullPath(imagePath: String?): Message = newMessage(102).apply {
        val info = PictureInfo().apply {
            val f = File(imagePath.orEmpty())
            size = f.length()
            type = f.extension.lowercase().ifBlank { null }?.let { "image/$it" }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            runCatching { BitmapFactory.decodeFile(f.path, bounds) }
            width = bounds.outWidth.coerceAtLeast(0)
            height = bounds.outHeight.coerceAtLeast(0)
        }
        pictureElem = PictureElem().also { it.sourcePath = imagePath; it.sourcePicture = info }
    }

    /** duration in seconds. */
    fun createSoundMessageFromFullPath(soundPath: String?, duration: Long): Message = newMessage(103).apply {
        soundElem = SoundElem().also {
            it.soundPath = soundPath
            it.duration = duration
            it.dataSize = File(soundPath.orEmpty()).length()
        }
    }

    /** duration in seconds; a blank snapshotPath means no snapshot. */
    fun createVideoMessageFromFullPath(videoPath: String?, videoType: String?, duration: Long, snapshotPath: String?): Message =
        newMessage(104).apply {
            videoElem = VideoElem().also {
                it.videoPath = videoPath
                it.videoType = videoType
                it.duration = duration
                it.videoSize = File(videoPath.orEmpty()).length()
                it.snapshotPath = snapshotPath?.ifBlank { null }
            }
        }

    fun createCustomMessage(data: String?, extension: String?, description: String?): Message = newMessage(110).apply {
        customElem = CustomElem().also { it.data = data; it.extension = extension; it.description = description }
    }

    /**
     * Uploads the message's file first (so the receiver gets a URL), then sends it to [recvID]
     * (single chat) or [groupID] (group). Success hands over the server's copy (serverMsgID, seq,
     * sendTime); the given message's status becomes 2 (sent) or 3 (failed).
     */
    fun sendMessage(callback: OnBase<Message>, message: Message, recvID: String?, groupID: String?, offlinePushInfo: OfflinePushInfo?) =
        Im.run(callback) {
            try {
                message.pictureElem?.let { p ->
                    if (p.sourcePicture?.url == null) {
                        val url = Im.upload(p.sourcePath)
                        val info = p.sourcePicture ?: PictureInfo()
                        info.url = url
                        p.sourcePicture = info
                        p.bigPicture = info
                        p.snapshotPicture = info
                    }
                }
                message.soundElem?.let { s -> if (s.sourceUrl == null) s.sourceUrl = Im.upload(s.soundPath) }
                message.videoElem?.let { v ->
                    if (v.videoUrl == null) v.videoUrl = Im.upload(v.videoPath)
                    if (v.snapshotUrl == null) v.snapshotUrl = Im.upload(v.snapshotPath)
                }
                val data = Im.post("/msg/send_msg", mapOf("recvID" to recvID.orEmpty(), "groupID" to groupID.orEmpty(), "msg" to message))
                val sent = Im.gson.fromJson(data, Message::class.java)
                message.serverMsgID = sent.serverMsgID
                message.conversationID = sent.conversationID
                message.sessionType = sent.sessionType
                message.sendTime = sent.sendTime
                message.seq = sent.seq
                message.status = 2
                sent
            } catch (e: Exception) {
                message.status = 3
                throw e
            }
        }

    /** Only the sender may revoke; every member then gets onRecvMessageRevokedV2. */
    fun revokeMessage(callback: OnBase<String>, conversationID: String?, clientMsgID: String?) =
        Im.run(callback) {
            Im.post("/msg/revoke_msg", mapOf("conversationID" to conversationID.orEmpty(), "clientMsgID" to clientMsgID.orEmpty()))
            ""
        }

    /** Up to [count] messages older than [startMsg] (the newest when null), oldest first. */
    fun getAdvancedHistoryMessageList(callback: OnBase<AdvancedMessage>, conversationID: String?, startMsg: Message?, count: Int) =
        Im.run(callback) {
            val data = Im.post(
                "/msg/get_history",
                mapOf("conversationID" to conversationID.orEmpty(), "startClientMsgID" to startMsg?.clientMsgID.orEmpty(), "count" to count),
            )
            Im.gson.fromJson(data, AdvancedMessage::class.java)
        }

    /** Removes every message of the logged-in user's conversations, for that user. */
    fun deleteAllMsgFromLocalAndSvr(callback: OnBase<String>) =
        Im.run(callback) {
            Im.post("/msg/clear_all", emptyMap<String, Any>())
            ""
        }

    private fun newMessage(type: Int) = Message().apply {
        clientMsgID = UUID.randomUUID().toString().replace("-", "")
        sendID = OpenIMClient.getInstance().loginUserID
        contentType = type
        createTime = System.currentTimeMillis()
        sendTime = createTime
        status = 1
    }
}
