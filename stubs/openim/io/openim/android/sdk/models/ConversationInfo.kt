// Stand-in for the IM SDK's conversation model (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.models

/**
 * One conversation of the logged-in user. conversationType: 1 single chat (userID = the peer),
 * 3 group (groupID). showName/faceURL: the peer's remark or nickname and face, or the group's.
 * latestMsg: the newest message the user still sees, as Message JSON (absent when none).
 */
class ConversationInfo {
    var conversationID: String? = null
    var conversationType: Int = 0
    var userID: String? = null
    var groupID: String? = null
    var showName: String? = null
    var faceURL: String? = null
    var recvMsgOpt: Int = 0
    var unreadCount: Int = 0
    var latestMsg: String? = null
    var latestMsgSendTime: Long = 0
    var isPinned: Boolean = false
}
