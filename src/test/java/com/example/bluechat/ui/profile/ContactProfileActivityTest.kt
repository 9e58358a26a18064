/*
 * Drives the contact profile screen end to end against the server. Each test registers two fresh
 * accounts, makes them friends, opens the main screen as Me and reaches Bob's profile through the
 * contacts tab. It then uses one menu action and checks both the screen and the server's friend
 * data. openBobsProfile must run first in every test, because it also sets main, which the
 * blacklist test reuses to reach the me tab.
 */
package com.example.bluechat.ui.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.answer
import com.example.bluechat.latestAlertDialog
import com.example.bluechat.ui.main.MainActivity
import com.example.bluechat.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactProfileActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test registers its own pair of accounts
     * and starts with no friends and no blacklist.
     */
    private val me = TestAccounts.create("Me")
    private val bob = TestAccounts.create("Bob")

    private lateinit var main: MainActivity

    /** Me and Bob become friends through the server, then Me taps Bob on the contacts tab. */
    private fun openBobsProfile(): ContactProfileActivity {
        TestAccounts.befriend(me, bob)
        TestAccounts.sdkLogin(me)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabContacts).performClick()
        val contacts = main.findViewById<RecyclerView>(R.id.rvContacts)
        // The contacts list counts as loaded at three rows. The third row is the one tapped, and
        // the name check below confirms that it opened Bob.
        waitUntil { contacts.childCount == 3 }
        contacts.getChildAt(2).performClick()
        // Under Robolectric the tap only records the intent, so the profile screen is built by
        // hand from it.
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(ContactProfileActivity::class.java, intent).setup().get()
        waitUntil { activity.findViewById<TextView>(R.id.nameTextView).text.toString() == "Bob" }
        return activity
    }

    private fun friendIds(of: TestAccounts.Account) =
        TestAccounts.im(of, "/friend/get_friend_list", emptyMap<String, Any>()).getAsJsonArray("friendsInfo").map { it.asJsonObject.get("userID").asString }

    @Test
    fun aRemarkIsSavedAndShownInsteadOfTheNickname() {
        val activity = openBobsProfile()
        shadowOf(activity).clickMenuItem(R.id.action_set_remark)
        latestAlertDialog().answer("Bobby")
        waitUntil { ShadowToast.getTextOfLatestToast() == "备注已设置" }
        // single() also fails the test if Me has more or fewer than one friend on the server.
        val friend = TestAccounts.im(me, "/friend/get_friend_list", emptyMap<String, Any>()).getAsJsonArray("friendsInfo").single().asJsonObject
        assertEquals("Bobby", friend.get("remark").asString)

        // A fresh screen from the same intent has to load the remark again, rather than keep what
        // the first screen showed.
        val reopened = Robolectric.buildActivity(ContactProfileActivity::class.java, activity.intent).setup().get()
        waitUntil { reopened.findViewById<TextView>(R.id.nameTextView).text.toString() == "Bobby" }
    }

    @Test
    fun deletingAFriendEndsTheFriendshipOnBothSides() {
        val activity = openBobsProfile()
        shadowOf(activity).clickMenuItem(R.id.action_delete_friend)
        latestAlertDialog().answer()
        waitUntil { activity.isFinishing }
        assertEquals("已删除好友", ShadowToast.getTextOfLatestToast())
        // Both sides are asked, since the delete has to reach Bob's friend list as well as Me's.
        assertTrue(friendIds(me).isEmpty() && friendIds(bob).isEmpty())
    }

    @Test
    fun aBlacklistedContactIsListedAndCanBeRemoved() {
        val activity = openBobsProfile()
        shadowOf(activity).clickMenuItem(R.id.action_blacklist)
        latestAlertDialog().answer()
        waitUntil { activity.isFinishing }
        assertEquals("已加入黑名单", ShadowToast.getTextOfLatestToast())

        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_me
        // Idling lets the tab switch take effect before btnBlacklist is looked up on the main
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.btnBlacklist).performClick()
        val blacklist = Robolectric.buildActivity(BlacklistActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rv = blacklist.findViewById<RecyclerView>(R.id.rvBlacklist)
        // The list must be shown and hold exactly one row before its name is read and its remove
        // button is used.
        waitUntil { rv.visibility == View.VISIBLE && rv.childCount == 1 }
        assertEquals("Bob", rv.getChildAt(0).findViewById<TextView>(R.id.tvName).text.toString())
        rv.getChildAt(0).findViewById<View>(R.id.btnRemove).performClick()
        latestAlertDialog().answer()
        waitUntil { blacklist.findViewById<View>(R.id.layoutEmpty).visibility == View.VISIBLE }
        assertTrue(TestAccounts.im(me, "/friend/get_black_list", emptyMap<String, Any>()).getAsJsonArray("blacks").isEmpty)
    }
}
