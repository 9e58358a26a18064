// Stand-in for the IM SDK's result callback (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.listener

/** Every SDK call ends in exactly one of these, on the main thread. */
interface OnBase<T> {
    fun onError(code: Int, error: String?)
    fun onSuccess(data: T?)
}
