// Stand-in for the IM SDK's user manager (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.manager

import io.openim.android.sdk.Im
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.UserInfoReq

class UserInfoManager internal constructor() {

    fun getSelfUserInfo(callback: OnBase<UserInfo>) =
        Im.run(callback) {
            val me = OpenIMClient.getInstance().loginUserID.orEmpty()
            Im.list<UserInfo>(Im.post("/user/get_users_info", mapOf("userIDs" to listOf(me))), "usersInfo").firstOrNull()
        }

    /** The known users among [userIDs]; unknown ids are left out. */
    fun getUsersInfo(callback: OnBase<List<UserInfo>>, userIDs: List<String>?) =
        Im.run(callback) { Im.list<UserInfo>(Im.post("/user/get_users_info", mapOf("userIDs" to userIDs.orEmpty())), "usersInfo") }

    /** Merges into the user's info: null fields stay as they are. */
    fun setSelfInfo(callback: OnBase<String>, info: UserInfoReq?) =
        Im.run(callback) {
            Im.post("/user/update_user_info_ex", mapOf("userInfo" to (info ?: UserInfoReq())))
            ""
        }
}
