/*
 * Marks the OpenIm state connected and clears lastError, keeping every other field.
 */
package com.example.bluechat

internal object ConnectedUpdate : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) =
        state.copy(connState = "connected", lastError = "")
}
