/*
 * Sets only objectStorageUrl on a copy of the OpenIm state and leaves the remaining fields
 * unchanged.
 */
package com.example.bluechat

internal class OpenImObjectStorageUrlUpdate(private val value: String) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) = state.copy(objectStorageUrl = value)
}
