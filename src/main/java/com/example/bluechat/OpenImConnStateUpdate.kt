/*
 * Replaces only connState in a copy of the OpenIm state.
 */
package com.example.bluechat

internal class OpenImConnStateUpdate(private val value: String) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) = state.copy(connState = value)
}
