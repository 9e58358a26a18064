// Stand-in for the IM SDK's group models (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.models

class GroupInfo {
    var groupID: String? = null
    var groupName: String? = null
    var faceURL: String? = null
    var ownerUserID: String? = null
    var groupType: Int = 0
    var applyMemberFriend: Int = 0
    var memberCount: Int = 0
    var createTime: Long = 0
}

/** roleLevel: 100 owner, 20 member. */
class GroupMemberInfo {
    var groupID: String? = null
    var userID: String? = null
    var nickname: String? = null
    var faceURL: String? = null
    var roleLevel: Int = 0
    var joinTime: Long = 0
}

/** createGroup's request; the owner is always a member. groupID blank = let the server pick one. */
class CreateGroupReq {
    var groupID: String? = null
    var groupName: String? = null
    var groupType: Int = 2
    var ownerUserID: String? = null
    var memberUserIDs: List<String>? = null
    var applyMemberFriend: Int = 0
}
