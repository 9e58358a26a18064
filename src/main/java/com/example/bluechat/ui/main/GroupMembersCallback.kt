/*
 * Collects the group members returned by the SDK into out, taking either a bare list or a list
 * found under one of several property names.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.ui.main.ConversationListAdapter.Companion.getAnyProperty

import io.openim.android.sdk.listener.OnBase

/**
 * 群成员列表回调：无论成功或失败都 countDown。
 */
internal class GroupMembersCallback(
 private val latch: java.util.concurrent.CountDownLatch,
 private val out: ArrayList<Any>,
) : OnBase<Any> {
 /**
  * On error nothing is added, so out keeps whatever it already held.
  */
 override fun onError(code: Int, error: String?) {
  latch.countDown()
 }
 override fun onSuccess(data: Any?) {
  when (data) {
   is List<*> -> data.filterNotNull().forEach { out.add(it) }
   null -> {}
   else -> {
    // The first property that yields a List is used; if none does, nothing is added.
    val list = (getAnyProperty(data, "memberList") as? List<*>)
     ?: (getAnyProperty(data, "groupMemberList") as? List<*>)
     ?: (getAnyProperty(data, "groupMemberInfoList") as? List<*>)
     ?: (getAnyProperty(data, "data") as? List<*>)
     ?: (getAnyProperty(data, "list") as? List<*>)
     ?: (getAnyProperty(data, "result") as? List<*>)
    list?.filterNotNull()?.forEach { out.add(it) }
   }
  }
  latch.countDown()
 }
}
