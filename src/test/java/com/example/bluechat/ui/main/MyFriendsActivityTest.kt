package com.example.bluechat.ui.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFriendsActivityTest {

    @Test
    fun friendsAreListedSearchedAndATapOpensTheChat() {
        val me = TestAccounts.create("Me")
        val friends = listOf(TestAccounts.create("Bob"), TestAccounts.create("Carol"))
        friends.forEach { TestAccounts.befriend(it, me) }
        TestAccounts.sdkLogin(me)
        val activity = Robolectric.buildActivity(MyFriendsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvFriends)
        waitUntil { rv.childCount == 2 }
        assertEquals("我的好友", activity.findViewById<TextView>(R.id.tvTitle).text.toString())

        activity.findViewById<EditText>(R.id.etSearch).setText("  caRO ")
        waitUntil { rv.childCount == 1 }
        val row = rv.getChildAt(0)
        assertEquals("Carol", row.findViewById<TextView>(R.id.tvNickname).text.toString())
        row.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val carol = friends[1].userID
        assertEquals(carol, chat.getStringExtra("userID"))
        assertEquals("Carol", chat.getStringExtra("title"))
        assertEquals(listOf(me.userID, carol).sorted().joinToString("_", "si_"), chat.getStringExtra("conversationID"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
    }
}
