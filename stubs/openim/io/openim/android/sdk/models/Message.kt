// Stand-in for the IM SDK's message models (an IM SDK stand-in talking to stubs/server).
// Plain classes with public no-arg constructors; the app reads their properties by name.
package io.openim.android.sdk.models

/**
 * One message. contentType: 101 text, 102 picture, 103 sound, 104 video, 110 custom, 2101 revoked.
 * sessionType: 1 single chat, 3 group. status: 1 sending, 2 sent, 3 failed.
 */
class Message {
    var clientMsgID: String? = null
    var serverMsgID: String? = null
    var conversationID: String? = null
    var sendID: String? = null
    var recvID: String? = null
    var groupID: String? = null
    var senderNickname: String? = null
    var senderFaceUrl: String? = null
    var sessionType: Int = 0
    var contentType: Int = 0
    var createTime: Long = 0
    var sendTime: Long = 0
    var seq: Long = 0
    var status: Int = 0
    /** In a single chat: the receiver has read it. */
    var isRead: Boolean = false
    var textElem: TextElem? = null
    var pictureElem: PictureElem? = null
    var soundElem: SoundElem? = null
    var videoElem: VideoElem? = null
    var customElem: CustomElem? = null

    override fun toString() =
        "Message(clientMsgID=$clientMsgID, serverMsgID=$serverMsgID, contentType=$contentType, sessionType=$sessionType, " +
            "sendID=$sendID, recvID=$recvID, groupID=$groupID, conversationID=$conversationID, sendTime=$sendTime, seq=$seq, status=$status)"
}

class TextElem {
    var content: String? = null
}

/** sourcePath is the sender's file; the picture infos carry the uploaded URL. */
class PictureElem {
    var sourcePath: String? = null
    var sourcePicture: PictureInfo? = null
    var bigPicture: PictureInfo? = null
    var snapshotPicture: PictureInfo? = null
}

class PictureInfo {
    var type: String? = null
    var size: Long = 0
    var width: Int = 0
    var height: Int = 0
    var url: String? = null
}

/** duration in seconds. */
class SoundElem {
    var soundPath: String? = null
    var sourceUrl: String? = null
    var dataSize: Long = 0
    var duration: Long = 0
}

/** duration in seconds. */
class VideoElem {
    var videoPath: String? = null
    var videoUrl: String? = null
    var videoType: String? = null
    var videoSize: Long = 0
    var duration: Long = 0
    var snapshotPath: String? = null
    var snapshotUrl: String? = null
}

class CustomElem {
    var data: String? = null
    var extension: String? = null
    var description: String? = null
}

/** Push text for an offline receiver; accepted by sendMessage and otherwise unused here. */
class OfflinePushInfo {
    var title: String? = null
    var desc: String? = null
}

/** A page of history, oldest first. */
class AdvancedMessage {
    var messageList: List<Message> = emptyList()
    var isEnd: Boolean = false
    var lastMinSeq: Long = 0
}

/** What onRecvMessageRevokedV2 hands over. */
class RevokedInfo {
    var clientMsgID: String? = null
    var revokerID: String? = null
    var revokerNickname: String? = null
    var revokeTime: Long = 0
    var sourceMessageSendID: String? = null
    var sourceMessageSendTime: Long = 0
    var sessionType: Int = 0
}

/** What onRecvC2CReadReceipt hands over: [userID] has read the listed messages sent to them. */
class C2CReadReceiptInfo {
    var userID: String? = null
    var msgIDList: List<String>? = null
    var readTime: Long = 0
}
