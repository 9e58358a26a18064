/*
 * Copies the OpenIm state with reason stored as connState and message as lastError, both exactly
 * as given.
 */
package com.example.bluechat

internal class ForcedOfflineUpdate(private val reason: String, private val message: String) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) =
        state.copy(connState = reason, lastError = message)
}
