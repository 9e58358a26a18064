/*
 * Builds a state copy whose connState is connect_failed_ plus the code, e.g. connect_failed_500,
 * and whose lastError is empty when error is null.
 */
package com.example.bluechat

internal class ConnectFailedUpdate(private val code: Int, private val error: String?) : (BlueChatApplication.OpenImState) -> BlueChatApplication.OpenImState {
    override fun invoke(state: BlueChatApplication.OpenImState) =
        state.copy(connState = "connect_failed_$code", lastError = error.orEmpty())
}
