/*
 * Sets only the objectStorageApplied flag on a copy of the OpenIm state.
 */
package com.example.bluechat

internal class OpenImObjectStorageAppliedUpdate(private val value: Boolean) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) = state.copy(objectStorageApplied = value)
}
