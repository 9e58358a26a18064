// Stand-in for the IM SDK's friendship listener (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.listener

import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo

/** Friend applications and friend changes of the logged-in user (sent or received), on the main thread. */
interface OnFriendshipListener {
    fun onFriendApplicationAdded(info: FriendApplicationInfo) {}
    fun onFriendApplicationAccepted(info: FriendApplicationInfo) {}
    fun onFriendAdded(info: FriendInfo) {}
    fun onFriendDeleted(info: FriendInfo) {}
}
