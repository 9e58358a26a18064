// Stand-in for the IM SDK's group manager (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.manager

import io.openim.android.sdk.Im
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.CreateGroupReq
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMemberInfo

class GroupManager internal constructor() {

    /** The owner (the logged-in user when unset) and the listed members form the group. */
    fun createGroup(callback: OnBase<GroupInfo>, req: CreateGroupReq?) =
        Im.run(callback) {
            val r = req ?: CreateGroupReq()
            val owner = r.ownerUserID?.ifBlank { null } ?: OpenIMClient.getInstance().loginUserID.orEmpty()
            val groupInfo = mapOf(
                "groupID" to r.groupID.orEmpty(),
                "groupName" to r.groupName.orEmpty(),
                "groupType" to r.groupType,
                "ownerUserID" to owner,
                "applyMemberFriend" to r.applyMemberFriend,
            )
            val body = mapOf("ownerUserID" to owner, "groupInfo" to groupInfo, "memberUserIDs" to r.memberUserIDs.orEmpty())
            Im.item<GroupInfo>(Im.post("/group/create_group", body), "groupInfo")
        }

    /** Joins at once (no approval). */
    fun joinGroup(callback: OnBase<String>, groupID: String?, reqMsg: String?, joinSource: Int) =
        Im.run(callback) {
            Im.post("/group/join_group", mapOf("groupID" to groupID.orEmpty(), "reqMessage" to reqMsg.orEmpty(), "joinSource" to joinSource))
            ""
        }

    fun getGroupsInfo(callback: OnBase<List<GroupInfo>>, groupIDs: List<String>?) =
        Im.run(callback) { Im.list<GroupInfo>(Im.post("/group/get_groups_info", mapOf("groupIDs" to groupIDs.orEmpty())), "groupInfos") }

    /** Members in join order (owner first); filter is not used. */
    fun getGroupMemberList(callback: OnBase<List<GroupMemberInfo>>, groupID: String?, filter: Int, offset: Int, count: Int) =
        Im.run(callback) {
            Im.list<GroupMemberInfo>(
                Im.post("/group/get_group_member_list", mapOf("groupID" to groupID.orEmpty(), "offset" to offset, "count" to count)),
                "members",
            )
        }
}
