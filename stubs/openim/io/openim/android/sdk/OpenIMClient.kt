// Stand-in for the IM SDK's entry point (an IM SDK stand-in talking to stubs/server): start-up,
// login/logout against the server's IM area, and the managers.
package io.openim.android.sdk

import android.content.Context
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.manager.ConversationManager
import io.openim.android.sdk.manager.FriendshipManager
import io.openim.android.sdk.manager.GroupManager
import io.openim.android.sdk.manager.MessageManager
import io.openim.android.sdk.manager.UserInfoManager
import io.openim.android.sdk.models.InitConfig

class OpenIMClient private constructor() {
    val messageManager = MessageManager()
    val conversationManager = ConversationManager()
    val friendshipManager = FriendshipManager()
    val userInfoManager = UserInfoManager()
    val groupManager = GroupManager()

    /** The logged-in (or logging-in) user; null when logged out. */
    @Volatile var loginUserID: String? = null
        private set

    /** 1 logged out, 2 logging in, 3 logged in. */
    @Volatile var loginStatus: Int = 1
        private set

    /** The token of the current login. */
    @Volatile var token: String? = null
        private set

    /** Keeps the server addresses and the connection listener; false when the IM address is blank. */
    fun initSDK(context: Context?, config: InitConfig, listener: OnConnListener?): Boolean {
        Im.apiAddr = config.apiAddr
        Im.pushAddr = config.wsAddr
        Im.connListener = listener
        return !config.apiAddr.isNullOrBlank()
    }

    /** Checks the token with the server, then starts the push link. Replaces any earlier login. */
    fun login(callback: OnBase<String>, userID: String?, token: String?) {
        Im.endSession()
        loginUserID = userID
        loginStatus = 2
        this.token = token
        Im.token = token
        Im.ui { Im.connListener?.onConnecting() }
        Im.run(object : OnBase<Long> {
            override fun onSuccess(data: Long?) {
                if (this@OpenIMClient.token != token) return callback.onError(Im.ERR_TOKEN, "login replaced")
                loginStatus = 3
                Im.startSession(data ?: 0L)
                Im.connListener?.onConnectSuccess()
                callback.onSuccess("")
            }

            override fun onError(code: Int, error: String?) {
                if (this@OpenIMClient.token == token) clear()
                Im.connListener?.onConnectFailed(code, error)
                callback.onError(code, error)
            }
        }) { Im.post("/sdk/login", mapOf("userID" to userID.orEmpty()))?.asJsonObject?.get("cursor")?.asLong }
    }

    fun logout(callback: OnBase<String>) {
        clear()
        Im.ui { callback.onSuccess("") }
    }

    /** The server keeps the push token per user; a blank token removes it. */
    fun updateFcmToken(callback: OnBase<String>, fcmToken: String?, expireTime: Long) =
        Im.run(callback) {
            Im.post("/third/fcm_update_token", mapOf("fcmToken" to fcmToken.orEmpty(), "expireTime" to expireTime))
            ""
        }

    /** The push link retries by itself; nothing to do. */
    fun networkChanged() {}

    private fun clear() {
        Im.endSession()
        loginUserID = null
        loginStatus = 1
        token = null
    }

    companion object {
        private val instance = OpenIMClient()

        @JvmStatic
        fun getInstance(): OpenIMClient = instance
    }
}
