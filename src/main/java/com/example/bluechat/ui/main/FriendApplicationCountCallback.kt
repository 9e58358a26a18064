/*
 * Counts pending friend applications, those with handleResult 0, into a shared IntRef. It then
 * releases a latch so that a waiting caller can read the count.
 */
package com.example.bluechat.ui.main

import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class FriendApplicationCountCallback(
    private val fragment: ChatFragment,
    private val count: Ref.IntRef,
    private val latch: CountDownLatch
) : OnBase<Any?> {
    override fun onSuccess(data: Any?) {
        try {
            // A plain list is used directly; otherwise either named property is read, and if
            // neither holds a list the count is 0.
            val listAny = when {
                data is List<*> -> data
                else -> (fragment.getAnyProperty(data, "friendApplicationList") as? List<*>)
                    ?: (fragment.getAnyProperty(data, "recvFriendApplicationList") as? List<*>)
                    ?: emptyList<Any>()
            }
            count.element = listAny.filterNotNull().count { item ->
                fragment.getIntProperty(item, "handleResult") == 0
            }
        } finally {
            // Runs in finally so the waiter is released even if reading throws; the count then
            // keeps its earlier value.
            latch.countDown()
        }
    }

    override fun onError(code: Int, error: String?) {
        // On error the count stays unchanged, and only the latch is released.
        latch.countDown()
    }
}
