// Stand-in for the IM SDK's friendship manager (an IM SDK stand-in talking to stubs/server):
// friend applications, friends, remarks and the blacklist.
package io.openim.android.sdk.manager

import io.openim.android.sdk.Im
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.BlacklistInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo
import io.openim.android.sdk.models.UpdateFriendsReq

class FriendshipManager internal constructor() {

    fun setOnFriendshipListener(listener: OnFriendshipListener?) {
        Im.friendListener = listener
    }

    /** Files a pending application. Errors: 1004 unknown user, 1302 already friends, 10002 already pending. */
    fun addFriend(callback: OnBase<String>, toUserID: String?, reqMsg: String?) =
        Im.run(callback) {
            Im.post("/friend/add_friend", mapOf("toUserID" to toUserID.orEmpty(), "reqMsg" to reqMsg.orEmpty()))
            ""
        }

    /** Applications sent to the user, newest first (handleResult 0 = pending). */
    fun getFriendApplicationListAsRecipient(callback: OnBase<List<FriendApplicationInfo>>) =
        Im.run(callback) { Im.list<FriendApplicationInfo>(Im.post("/friend/get_friend_apply_list", emptyMap<String, Any>()), "friendRequests") }

    /** Accepts [fromUserID]'s pending application: both become friends. */
    fun acceptFriendApplication(callback: OnBase<String>, fromUserID: String?, handleMsg: String?) =
        Im.run(callback) {
            Im.post("/friend/add_friend_response", mapOf("fromUserID" to fromUserID.orEmpty(), "handleMsg" to handleMsg.orEmpty()))
            ""
        }

    fun getFriendList(callback: OnBase<List<FriendInfo>>) =
        Im.run(callback) { Im.list<FriendInfo>(Im.post("/friend/get_friend_list", emptyMap<String, Any>()), "friendsInfo") }

    /** Ends the friendship on both sides and clears the user's chat with that friend. */
    fun deleteFriend(callback: OnBase<String>, friendUserID: String?) =
        Im.run(callback) {
            Im.post("/friend/delete_friend", mapOf("friendUserID" to friendUserID.orEmpty()))
            ""
        }

    /** Sets the remark of the listed friends; a blank remark clears it. */
    fun updateFriendsReq(callback: OnBase<String>, req: UpdateFriendsReq?) =
        Im.run(callback) {
            Im.post("/friend/update_friends", mapOf("friendUserIDs" to req?.friendUserIDs?.toList().orEmpty(), "remark" to req?.remark.orEmpty()))
            ""
        }

    /** A blacklisted user's messages are no longer delivered to the user. */
    fun addBlacklist(callback: OnBase<String>, blackUserID: String?) =
        Im.run(callback) {
            Im.post("/friend/add_black", mapOf("blackUserID" to blackUserID.orEmpty()))
            ""
        }

    fun getBlackList(callback: OnBase<List<BlacklistInfo>>) =
        Im.run(callback) { Im.list<BlacklistInfo>(Im.post("/friend/get_black_list", emptyMap<String, Any>()), "blacks") }

    fun removeBlack(blackUserID: String?, callback: OnBase<String>) =
        Im.run(callback) {
            Im.post("/friend/remove_black", mapOf("blackUserID" to blackUserID.orEmpty()))
            ""
        }
}
