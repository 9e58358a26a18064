// Stand-in for the IM SDK's conversation manager (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.manager

import io.openim.android.sdk.Im
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.models.ConversationInfo

class ConversationManager internal constructor() {

    fun setOnConversationListener(listener: OnConversationListener?) {
        Im.convListener = listener
    }

    /** The user's conversations, pinned first, then newest message first. */
    fun getAllConversationList(callback: OnBase<List<ConversationInfo>>) =
        Im.run(callback) { Im.list<ConversationInfo>(Im.post("/conversation/get_all", emptyMap<String, Any>()), "conversations") }

    /** The conversation with a user (sessionType 1) or group (3), created when missing. */
    fun getOneConversation(callback: OnBase<ConversationInfo>, sourceID: String?, sessionType: Int) =
        Im.run(callback) {
            Im.item<ConversationInfo>(
                Im.post("/conversation/get_one", mapOf("sourceID" to sourceID.orEmpty(), "sessionType" to sessionType)),
                "conversation",
            )
        }

    /** si_<smaller id>_<larger id> with the logged-in user for 1, sg_<groupID> for 3; null otherwise. */
    fun getConversationIDBySessionType(sourceID: String?, sessionType: Int): String? {
        val id = sourceID?.trim().orEmpty()
        if (id.isBlank()) return null
        return when (sessionType) {
            1 -> {
                val me = OpenIMClient.getInstance().loginUserID?.takeIf { it.isNotBlank() } ?: return null
                if (me < id) "si_${me}_$id" else "si_${id}_$me"
            }
            3 -> "sg_$id"
            else -> null
        }
    }

    /** Zeroes the unread count and marks the peer's messages read. */
    fun markConversationMessageAsRead(callback: OnBase<String>, conversationID: String?) =
        Im.run(callback) {
            Im.post("/conversation/mark_read", mapOf("conversationID" to conversationID.orEmpty()))
            ""
        }

    /** Removes the conversation's messages for the user; the conversation stays. */
    fun clearConversationAndDeleteAllMsg(callback: OnBase<String>, conversationID: String?) =
        Im.run(callback) {
            Im.post("/conversation/clear_msgs", mapOf("conversationID" to conversationID.orEmpty()))
            ""
        }

    /** Removes the conversation and its messages for the user, until a new message arrives. */
    fun deleteConversationAndDeleteAllMsg(callback: OnBase<String>, conversationID: String?) =
        Im.run(callback) {
            Im.post("/conversation/delete", mapOf("conversationID" to conversationID.orEmpty()))
            ""
        }
}
