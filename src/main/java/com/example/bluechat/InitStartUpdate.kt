/*
 * Discards the given state and returns a new one with connState init_start, the configured storage
 * URL, and defaults for every other field.
 */
package com.example.bluechat

internal object InitStartUpdate : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) = BlueChatApplication.OpenImState(
        connState = "init_start",
        objectStorageUrl = Config.OBJECT_STORAGE_URL
    )
}
