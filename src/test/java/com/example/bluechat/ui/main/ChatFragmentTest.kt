/*
 * Robolectric tests that drive the main screen's chats tab against a live IM server, using
 * TestAccounts to create users, log one in through the SDK and send server calls as others. Each
 * test launches MainActivity, takes the ChatFragment from the fragment container and acts on it
 * through clicks, popup menus and alert dialogs. It then waits for the RecyclerView rows to show
 * the result, because server events reach the fragment asynchronously. Results are checked both on
 * screen and by querying the server again, so every test needs the backend reachable.
 */
package com.example.bluechat.ui.main

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.answer
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.ui.chat.ChatActivity
import com.example.bluechat.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import android.content.Context
import android.graphics.Bitmap
import com.example.bluechat.Config
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatFragmentTest {

    /** The main screen opens on the chats tab. */
    private fun launch(): ChatFragment {
        // setup() drives the activity through create, start and resume, so the fragment container
        // is filled by the time the cast below runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast throws ClassCastException if the container holds any other fragment, which
        // makes the chats-tab default a precondition of every test here.
        return activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ChatFragment
    }

    private fun ChatFragment.rows(id: Int): List<View> {
        // Returns the child views a RecyclerView has laid out, which are only the rows that fit on
        // the measured area.
        val rv = requireView().findViewById<RecyclerView>(id)
        // Robolectric runs no layout pass of its own, so the RecyclerView is measured at a fixed
        // 1080x1920 and laid out by hand; without this childCount stays 0 and every rows() check
        // would see an empty list.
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

        // Two texts are sent, i = 0 then 1, so the row should end up with unread count 2 and last
        // message "hi 1".
        repeat(2) { i ->
            TestAccounts.im(bob, "/msg/send_msg", mapOf("recvID" to me.userID,
                "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to "hi $i"))))
        }
        // The list is rebuilt on each poll, because rows arrive only after the server pushes the
        // messages to the logged-in SDK.
        waitUntil { fragment.rows(R.id.rvConversations).any { it.text(R.id.tvUnreadCount) == "2" } }
        // single() fails if Bob's two messages produced more than one conversation row.
        val row = fragment.rows(R.id.rvConversations).single()
        assertEquals("Bob", row.text(R.id.tvNickname))
        assertEquals("hi 1", row.text(R.id.tvLastMessage))
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.cvUnreadBadge).visibility)

        row.performClick()
        // Clicking a row starts ChatActivity; the shadow records that intent instead of launching
        // it.
        val chat = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The conversation ID passed on must be the one held in the fragment's own conversations
        // list for that row.
        assertEquals(fragment.conversations.single().conversationId, chat.getStringExtra("conversationID"))
        assertEquals(bob.userID, chat.getStringExtra("userID"))
        assertEquals("Bob", chat.getStringExtra("title"))
    }

    private fun ChatFragment.addFromPopup(id: String) {
        // Opens the toolbar popup, taps its add-friend entry and types the given ID into the
        // prompt dialog.
        requireView().findViewById<View>(R.id.ivToolbarAdd).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menuAddFriend).performClick()
        latestAlertDialog().answer(id)
    }

    private fun sendText(from: TestAccounts.Account, to: TestAccounts.Account, text: String) {
        TestAccounts.im(from, "/msg/send_msg", mapOf("recvID" to to.userID,
            "msg" to mapOf("contentType" to 101, "textElem" to mapOf("content" to text))))
    }

    @Test
    fun longPressDeletesAConversation() {
        val me = TestAccounts.create("Me")
        val bob = TestAccounts.create("Bob")
        TestAccounts.sdkLogin(me)
        val fragment = launch()
        sendText(bob, me, "hello")
        waitUntil { fragment.rows(R.id.rvConversations).size == 1 }

        fragment.rows(R.id.rvConversations).single().performLongClick()
        latestAlertDialog().answer()
        waitUntil { fragment.rows(R.id.rvConversations).isEmpty() }
        // The deletion must also reach the server, leaving the account with zero conversations
        // there.
        assertEquals(0, TestAccounts.im(me, "/conversation/get_all", emptyMap<String, Any>()).getAsJsonArray("conversations").size())
    }

    @Test
    fun aFriendRequestRaisesTheBadgeAndAcceptingItMakesFriends() {
        val me = TestAccounts.create("Me")
        val alice = TestAccounts.create("Alice")
        TestAccounts.sdkLogin(me)
        val fragment = launch()
        // The contacts badge sits in the fragment's own layout; it is checked next to the
        // bottom-navigation badge, and both must show the single pending request.
        val badge = fragment.requireView().findViewById<TextView>(R.id.tvContactsBadge)
        TestAccounts.im(alice, "/friend/add_friend", mapOf("toUserID" to me.userID, "reqMsg" to "hi"))
        waitUntil { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())
        val nav = fragment.requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)
        assertEquals(1, nav.getBadge(R.id.nav_contacts)!!.number)

        fragment.requireView().findViewById<View>(R.id.tabContacts).performClick()
        val header = fragment.rows(R.id.rvContacts).first()
        assertEquals("1", header.text(R.id.newFriendsBadge))
        header.performClick()
        // runCatching covers the time before the request-list dialog exists, when
        // latestAlertDialog() or its listView may throw.
        waitUntil { runCatching { latestAlertDialog().listView != null }.getOrDefault(false) }
        // Picks the first (only) request in the list, then answer() confirms accepting it.
        latestAlertDialog().listView.performItemClick(null, 0, 0)
        latestAlertDialog().answer()
        // Accepting must hide the badge and grow the contacts list to three rows, with Alice as
        // the third row.
        waitUntil { badge.visibility == View.GONE && fragment.rows(R.id.rvContacts).size == 3 }
        assertEquals(false, nav.getBadge(R.id.nav_contacts)!!.isVisible)
        assertEquals("Alice", fragment.rows(R.id.rvContacts)[2].text(R.id.nameTextView))
        val friends = TestAccounts.im(alice, "/friend/get_friend_list", emptyMap<String, Any>()).getAsJsonArray("friendsInfo")
        assertEquals(me.userID, friends.single().asJsonObject.get("userID").asString)

        fragment.requireView().findViewById<View>(R.id.tabChat).performClick()
        fragment.addFromPopup(alice.userID)
        // Adding Alice again from the chats popup must be refused with the already-friends toast,
        // not send a second request.
        waitUntil { ShadowToast.getTextOfLatestToast() == "已经是好友" }
    }

    @Test
    fun thePopupSendsAFriendRequestAndReportsAnUnknownId() {
        val me = TestAccounts.create("Me")
        val bob = TestAccounts.create("Bob")
        TestAccounts.sdkLogin(me)
        val fragment = launch()

        fragment.addFromPopup(bob.userID)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已发送好友请求" }
        // The request must be stored on the server with Me as sender, as seen from Bob's account.
        val requests = TestAccounts.im(bob, "/friend/get_friend_apply_list", emptyMap<String, Any>()).getAsJsonArray("friendRequests")
        assertEquals(me.userID, requests.single().asJsonObject.get("fromUserID").asString)

        // Prefixing "nobody_" gives an ID no account was created with, so the server lookup fails
        // and the user-not-found toast is expected.
        fragment.addFromPopup("nobody_" + bob.userID)
        waitUntil { ShadowToast.getTextOfLatestToast() == "找不到用户" }
        // The failed add must leave Me with no friends.
        assertTrue(TestAccounts.im(me, "/friend/get_friend_list", emptyMap<String, Any>()).getAsJsonArray("friendsInfo").isEmpty)
    }

    @Test
    fun thePopupCreatesAGroupWithThePickedFriends() {
        val me = TestAccounts.create("Me")
        val friends = listOf(TestAccounts.create("Bob"), TestAccounts.create("Carol"))
        friends.forEach { TestAccounts.befriend(me, it) }
        TestAccounts.sdkLogin(me)
        val fragment = launch()

        fragment.requireView().findViewById<View>(R.id.ivToolbarAdd).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.menuCreateGroup).performClick()
        // The picker lists exactly the two befriended accounts; runCatching covers the time before
        // the dialog exists.
        waitUntil { runCatching { latestAlertDialog().listView.count == 2 }.getOrDefault(false) }
        // Checks both entries, at positions 0 and 1.
        latestAlertDialog().listView.apply { performItemClick(null, 0, 0); performItemClick(null, 1, 1) }
        // The first answer() confirms the selection; the second fills the next dialog with the
        // group name "Team".
        latestAlertDialog().answer()
        latestAlertDialog().answer("Team")
        waitUntil { fragment.rows(R.id.rvConversations).any { it.text(R.id.tvNickname) == "Team" } }

        // single() assumes the new group is the only conversation Me has.
        val gid = fragment.conversations.single().groupId
        val members = TestAccounts.im(me, "/group/get_group_member_list", mapOf("groupID" to gid)).getAsJsonArray("members")
        // The group members are compared as sorted ID lists, so their order on the server does not
        // matter.
        assertEquals((listOf(me) + friends).map { it.userID }.sorted(), members.map { it.asJsonObject.get("userID").asString }.sorted())
    }

    @Test
    fun aGroupWithoutItsOwnAvatarGetsOneComposedOfItsMembersFaces() {
        val me = TestAccounts.create("Me")
        val bob = TestAccounts.create("Bob")
        // An 8x8 ARGB PNG is encoded in memory and uploaded as each account's face, so the group
        // gets real images to compose from.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        for (u in listOf(me, bob)) {
            val url = "${Config.OBJECT_STORAGE_URL}/openim/face_${u.userID}.png"
            // A plain HTTP PUT stores the image in object storage; close() releases the response
            // body.
            OkHttpClient().newCall(Request.Builder().url(url).put(png.toRequestBody()).build()).execute().close()
            TestAccounts.im(u, "/user/update_user_info_ex", mapOf("userInfo" to mapOf("faceURL" to url)))
        }
        // The group is created on the server without its own avatar, before Me logs in, so the
        // fragment meets it already present.
        val gid = TestAccounts.im(me, "/group/create_group", mapOf("groupInfo" to mapOf("groupName" to "Pair"), "memberUserIDs" to listOf(bob.userID)))
            .getAsJsonObject("groupInfo").get("groupID").asString
        TestAccounts.sdkLogin(me)
        val fragment = launch()

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("group_avatar_cache", Context.MODE_PRIVATE)
        // The composed avatar's file path is kept in the "group_avatar_cache" preferences under
        // "path_" plus the group ID; the test waits for both the row and that entry.
        waitUntil { fragment.rows(R.id.rvConversations).isNotEmpty() && prefs.getString("path_$gid", null) != null }
        // The cached file must be non-empty.
        assertTrue(File(prefs.getString("path_$gid", null)!!).length() > 0)
        // The row's avatar ImageView carries the group ID as its tag once the composed image is
        // bound.
        assertEquals(gid, fragment.rows(R.id.rvConversations).single().findViewById<View>(R.id.ivAvatar).tag)
    }
}
