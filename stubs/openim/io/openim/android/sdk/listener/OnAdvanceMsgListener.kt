// Stand-in for the IM SDK's message listener (an IM SDK stand-in talking to stubs/server).
package io.openim.android.sdk.listener

import io.openim.android.sdk.models.C2CReadReceiptInfo
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.RevokedInfo

/** Messages and revokes pushed by the server for the logged-in user, on the main thread. */
interface OnAdvanceMsgListener {
    fun onRecvNewMessage(msg: Message?) {}

    /** A message of a conversation the user is in was revoked (its history copy becomes contentType 2101). */
    fun onRecvMessageRevokedV2(info: RevokedInfo) {}

    /** The peer of a one-to-one conversation read messages the user sent. */
    fun onRecvC2CReadReceipt(list: List<C2CReadReceiptInfo>) {}
}
