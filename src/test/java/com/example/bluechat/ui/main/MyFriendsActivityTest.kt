/*
 * Drives the friends list end to end under Robolectric: a user with two new friends opens the
 * contacts tab, taps the friends entry, filters the list and opens a chat with a friend who has
 * not written yet. Each screen is built from the intent the one before it started, so the test
 * checks the extras and also what the next activity does with them. The sent message is confirmed
 * through the server's history route as the friend reads it, not through local views.
 */
package com.example.bluechat.ui.main

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFriendsActivityTest {

    @Test
    fun myFriendsFromTheContactsTabOpensAChatWithAFriendWhoHasNotWritten() {
        val me = TestAccounts.create("Me")
        // Both friendships exist before login, so the first load already holds them; index 1 is
        // Carol, the chat target checked later.
        val friends = listOf(TestAccounts.create("Bob"), TestAccounts.create("Carol"))
        friends.forEach { TestAccounts.befriend(it, me) }
        TestAccounts.sdkLogin(me)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabContacts).performClick()
        val contacts = main.findViewById<RecyclerView>(R.id.rvContacts)
        // The contacts list is awaited at four children, and only the one at index 1, the friends
        // entry, is inspected.
        waitUntil { contacts.childCount == 4 }
        val entry = contacts.getChildAt(1)
        assertEquals("我的好友", entry.findViewById<TextView>(R.id.newFriendsTitle).text.toString())
        entry.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(MyFriendsActivity::class.java.name, opened.component!!.className)

        // Reusing the started intent gives the friends screen exactly the extras the contacts tab
        // sent.
        val activity = Robolectric.buildActivity(MyFriendsActivity::class.java, opened).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvFriends)
        waitUntil { rv.childCount == 2 }
        assertEquals("我的好友", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        val search = activity.findViewById<EditText>(R.id.etSearch)
        // No wait follows setText, so the filter must update the empty text and its visibility at
        // once on the loaded list.
        search.setText("nobody")
        assertEquals("未找到相关好友", activity.findViewById<TextView>(R.id.tvEmpty).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)

        // Surrounding spaces and mixed case still match Carol, so the query must be trimmed and
        // compared without case, leaving one row.
        search.setText("  caRO ")
        waitUntil { rv.childCount == 1 }
        val row = rv.getChildAt(0)
        assertEquals("Carol", row.findViewById<TextView>(R.id.tvNickname).text.toString())
        row.performClick()
        // The main screen's permission request is also among the started intents.
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.component?.className == ChatActivity::class.java.name }
        val intent = shadowOf(activity).nextStartedActivity
        val carol = friends[1]
        assertEquals(carol.userID, intent.getStringExtra("userID"))
        assertEquals("Carol", intent.getStringExtra("title"))
        // Both user IDs are sorted and joined with an underscore after the si_ prefix, e.g. u2 and
        // u1 give si_u1_u2, so either side derives the same ID.
        val cid = listOf(me.userID, carol.userID).sorted().joinToString("_", "si_")
        assertEquals(cid, intent.getStringExtra("conversationID"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)

        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        assertEquals("Carol", chat.findViewById<TextView>(R.id.tvTitle).text.toString())
        chat.findViewById<EditText>(R.id.etInput).setText("hi carol")
        chat.findViewById<View>(R.id.tvSend).performClick()
        waitUntil {
            // The main looper is advanced on each poll so the send queued by the click can run
            // before Carol's history is read from the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            TestAccounts.im(carol, "/msg/get_history", mapOf("conversationID" to cid, "count" to 10))
                .getAsJsonArray("messageList").any { it.asJsonObject.getAsJsonObject("textElem")?.get("content")?.asString == "hi carol" }
        }
    }
}
