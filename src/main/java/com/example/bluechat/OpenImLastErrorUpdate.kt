/*
 * Replaces only lastError in a copy of the OpenIm state and leaves every other field unchanged.
 */
package com.example.bluechat

internal class OpenImLastErrorUpdate(private val value: String) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) = state.copy(lastError = value)
}
