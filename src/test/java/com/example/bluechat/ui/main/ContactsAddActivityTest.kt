/*
 * Robolectric tests for the add-contacts screen, reached from the "+" on the main screen's
 * contacts tab. One test works through its rows: add a friend by ID, add one from a scanned code
 * and join a group. The other creates a group by picking friends in MyFriendsActivity and sending
 * the picker's result back. Outcomes are checked by querying the IM server as the other accounts.
 */
package com.example.bluechat.ui.main

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.answer
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.waitUntil
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactsAddActivityTest {

    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own fresh "Me"
     * account.
     */
    private val me = TestAccounts.create("Me")

    /** "+" on the main screen's contacts tab opens the add screen. */
    private fun openAddScreen(): ContactsAddActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabContacts).performClick()
        main.findViewById<View>(R.id.ivToolbarAdd).performClick()
        // The tap only records the started intent; that same intent builds the add screen, so any
        // extras it carries reach ContactsAddActivity.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ContactsAddActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ContactsAddActivity::class.java, intent).setup().get()
    }

    /**
     * Gives the sender IDs of the friend requests waiting for the given account, in server order.
     */
    private fun pendingFrom(to: TestAccounts.Account) =
        TestAccounts.im(to, "/friend/get_friend_apply_list", emptyMap<String, Any>()).getAsJsonArray("friendRequests")
            .map { it.asJsonObject.get("fromUserID").asString }

    @Test
    fun theRowsAddFriendsByIdAndByScannedCodeAndJoinAGroup() {
        val bob = TestAccounts.create("Bob")
        val carol = TestAccounts.create("Carol")
        val gid = TestAccounts.im(carol, "/group/create_group", mapOf("groupInfo" to mapOf("groupName" to "Club")))
            .getAsJsonObject("groupInfo").get("groupID").asString
        TestAccounts.sdkLogin(me)
        val activity = openAddScreen()

        activity.findViewById<View>(R.id.rowAddFriend).performClick()
        latestAlertDialog().answer(bob.userID)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已发送好友申请" }
        // The list must hold exactly one request, from Me.
        assertEquals(listOf(me.userID), pendingFrom(bob))

        activity.findViewById<View>(R.id.rowScan).performClick()
        // The scan row starts a scanner for a result; the test answers it through the shadow
        // instead of running a scanner.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "bluechat://user/${carol.userID}"))
        latestAlertDialog().answer()
        // Waits until Carol has exactly one pending request, from Me.
        waitUntil { pendingFrom(carol) == listOf(me.userID) }

        activity.findViewById<View>(R.id.rowAddGroup).performClick()
        latestAlertDialog().answer(gid)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已提交群申请" }
        val members = TestAccounts.im(carol, "/group/get_group_member_list", mapOf("groupID" to gid)).getAsJsonArray("members")
        // Joining must make Me a member of Carol's group, checked from Carol's side.
        assertTrue(members.any { it.asJsonObject.get("userID").asString == me.userID })
    }

    @Test
    fun createGroupPicksFriendsInMyFriendsSelectMode() {
        val friends = listOf(TestAccounts.create("Bob"), TestAccounts.create("Carol"))
        friends.forEach { TestAccounts.befriend(me, it) }
        TestAccounts.sdkLogin(me)
        val activity = openAddScreen()

        activity.findViewById<View>(R.id.rowCreateGroup).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker is built from the intent the add screen asked a result for, so it opens in
        // the select mode that intent sets.
        val picker = Robolectric.buildActivity(MyFriendsActivity::class.java, pick.intent).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.rvFriends)
        waitUntil { rv.childCount == 2 }
        (0 until 2).forEach { rv.getChildAt(it).performClick() }
        val done = picker.findViewById<TextView>(R.id.tvAction)
        // The action button's label shows how many friends are picked, here 2.
        assertEquals("完成(2)", done.text.toString())
        done.performClick()
        assertTrue(picker.isFinishing)
        // The picker's result code and intent are handed back to the add screen, as the system
        // would when the picker finishes.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        latestAlertDialog().answer("Trio")
        waitUntil { ShadowToast.getTextOfLatestToast() == "已提交建群申请" }
        // single() requires the new group to be Me's only conversation.
        val group = TestAccounts.im(me, "/conversation/get_all", emptyMap<String, Any>()).getAsJsonArray("conversations")
            .single().asJsonObject
        assertEquals("Trio", group.get("showName").asString)
        val members = TestAccounts.im(me, "/group/get_group_member_list", mapOf("groupID" to group.get("groupID").asString)).getAsJsonArray("members")
        // Members are compared as sorted ID lists: Me and both picked friends.
        assertEquals((listOf(me) + friends).map { it.userID }.sorted(), members.map { it.asJsonObject.get("userID").asString }.sorted())
    }
}
