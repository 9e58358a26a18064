/*
 * Marks the connection token_expired with lastError set to token expired, copying every other
 * field unchanged.
 */
package com.example.bluechat

internal object TokenExpiredUpdate : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) =
        state.copy(connState = "token_expired", lastError = "token expired")
}
