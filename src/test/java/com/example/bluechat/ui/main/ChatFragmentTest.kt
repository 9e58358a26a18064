package com.example.bluechat.ui.main

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // until BlueChatApplication compiles
class ChatFragmentTest {

    private fun launch(): ChatFragment {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ChatFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun ChatFragment.rows(id: Int): List<View> {
        val rv = requireView().findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aMessageFromAnotherUserShowsInTheListWithItsUnreadCount() {
        val me = TestAccounts.create("Me")
        val bob = TestAccounts.create("Bob")
        TestAccounts.sdkLogin(me)
        val fragment = launch()

        repeat(2) { i ->
            TestAccounts.im(bob, "/msg/send_msg", mapOf("recvID" to me.userID,
                "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to "hi $i"))))
        }
        waitUntil { fragment.rows(R.id.rvConversations).any { it.text(R.id.tvUnreadCount) == "2" } }
        val row = fragment.rows(R.id.rvConversations).single()
        assertEquals("Bob", row.text(R.id.tvNickname))
        assertEquals("hi 1", row.text(R.id.tvLastMessage))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.cvUnreadBadge).visibility)
    }
}
