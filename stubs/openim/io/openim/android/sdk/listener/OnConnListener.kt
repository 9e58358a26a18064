// Stand-in for the IM SDK's connection listener (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.listener

/** The state of the link to the server's push area, on the main thread. */
interface OnConnListener {
    fun onConnecting() {}
    fun onConnectSuccess() {}
    fun onConnectFailed(code: Int, error: String?) {}
    fun onKickedOffline() {}
    fun onUserTokenExpired() {}
}
