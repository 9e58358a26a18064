/*
 * Collects group members from an SDK response into a list the caller owns, then releases a latch
 * the caller waits on. A List response is used directly. Any other object is searched for the
 * first listed property that holds a List.
 */
package com.example.bluechat.ui.chat

import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.CountDownLatch

internal class FetchGroupMembersCallback(
    private val latch: CountDownLatch,
    private val activity: ChatActivity,
    private val out: ArrayList<Any>
) : OnBase<Any> {
    override fun onSuccess(data: Any?) {
        val list = when (data) {
            is List<*> -> data
            null -> null
            else -> {
                // Keys are tried in this order and the first List found wins. If none matches,
                // nothing is added.
                val keys = listOf("memberList", "groupMemberList", "groupMemberInfoList", "data", "list", "result")
                keys.firstNotNullOfOrNull { k -> activity.getAnyProperty(data, k) as? List<*> }
            }
        }
        list?.filterNotNull()?.forEach { out.add(it) }
        // Counting down in both callbacks releases the waiter even when nothing was added.
        latch.countDown()
    }
    override fun onError(code: Int, error: String?) {
        latch.countDown()
    }
}
