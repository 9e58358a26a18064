package com.example.bluechat.im

import com.example.bluechat.TestAccounts
import com.example.bluechat.waitUntil
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import io.openim.android.sdk.models.Message
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedMsgDispatcherTest {

    private val received = mutableListOf<Message>()
    private val listener = object {
        @Suppress("unused")
        fun onRecvNewMessage(msg: Message?) { msg?.let { received.add(it) } }
    }

    @After
    fun tearDown() = AdvancedMsgDispatcher.removeListener(listener)

    @Test
    fun aMessageFromAnotherUserReachesTheListenersAndTheConversationList() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        TestAccounts.sdkLogin(bob)
        AdvancedMsgDispatcher.installIfNeeded()
        AdvancedMsgDispatcher.addListener(listener)

        TestAccounts.im(alice, "/msg/send_msg", mapOf("recvID" to bob.userID,
            "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to "hello bob"))))
        waitUntil { received.isNotEmpty() }
        assertEquals(alice.userID, received.single().sendID)
        assertEquals("hello bob", received.single().textElem?.content)

        var list: List<ConversationInfo>? = null
        OpenIMClient.getInstance().conversationManager.getAllConversationList(object : OnBase<List<ConversationInfo>> {
            override fun onError(code: Int, error: String?) = throw AssertionError("$code $error")
            override fun onSuccess(data: List<ConversationInfo>?) { list = data }
        })
        waitUntil { list != null }
        val conv = list!!.single()
        assertEquals(alice.userID, conv.userID)
        assertEquals("Alice", conv.showName)
        assertEquals(1, conv.unreadCount)
        assertTrue(conv.latestMsg!!.contains("hello bob"))
    }
}
