// Stand-in for the IM SDK's friend models (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.models

/** remark is null unless set. */
class FriendInfo {
    var userID: String? = null
    var nickname: String? = null
    var faceURL: String? = null
    var remark: String? = null
    var ex: String? = null
    var createTime: Long = 0
}

class BlacklistInfo {
    var userID: String? = null
    var nickname: String? = null
    var faceURL: String? = null
    var createTime: Long = 0
}

/** handleResult: 0 pending, 1 accepted. */
class FriendApplicationInfo {
    var fromUserID: String? = null
    var fromNickname: String? = null
    var fromFaceURL: String? = null
    var toUserID: String? = null
    var toNickname: String? = null
    var toFaceURL: String? = null
    var reqMsg: String? = null
    var handleMsg: String? = null
    var handleResult: Int = 0
    var createTime: Long = 0
    var handleTime: Long = 0
}
