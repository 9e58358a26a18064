/*
 * Tests the news tab of the main screen against a live moments backend and object storage. Posts
 * are written straight over HTTP as an author's app would, then each viewer's screen is opened and
 * its feed rows are read. postAs and feedPost talk to the backend directly. openNews and rows
 * drive the UI and force a layout so the RecyclerView creates its children. The local chat
 * database is dropped before and after each test so that no stored post or comment leaks between
 * cases.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.dropChatDatabase
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.bluechat.Config
import com.example.bluechat.R
import com.example.bluechat.TestAccounts
import com.example.bluechat.TestAccounts.Account
import com.example.bluechat.databinding.ItemMomentBinding
import com.example.bluechat.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The news tab as each user opens it from the main screen, against the moments routes of stubs/server. */
@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {
    private val http = OkHttpClient()
    private val gson = Gson()
    /**
     * Every moments route used here, posts and feed, hangs off this prefix.
     */
    private val base = Config.BLUECHAT_BACKEND_BASE_URL + "/api/moments"

    @Before
    @After
    fun dropDatabase() = dropChatDatabase()

    /**
     * Any non-success answer fails with the HTTP status code as the message; otherwise the body
     * comes back as text, and use closes the response.
     */
    private fun send(request: Request.Builder): String =
        http.newCall(request.build()).execute().use { check(it.isSuccessful) { "${it.code}" }; it.body!!.string() }

    /** [author]'s own app: pictures to storage, then the post to the backend. */
    private fun postAs(author: Account, text: String, pictures: Int = 0, time: Long = System.currentTimeMillis()): List<String> {
        // One upload per picture, numbered from 1; pictures = 0 gives an empty range and no
        // uploads. Each file is 64 bytes all equal to its number.
        val urls = (1..pictures).map { n ->
            val url = "${Config.OBJECT_STORAGE_URL}/123456/moments/${author.userID}/${time}_$n.png"
            send(Request.Builder().url(url).put(ByteArray(64) { n.toByte() }.toRequestBody("image/png".toMediaType())))
            url
        }
        // With time 5 and author u1 the post ID is post_5_u1. With no pictures mediaType is none
        // and ifEmpty turns the empty join into null; otherwise the URLs are joined with commas.
        val post = mapOf(
            "ownerUserId" to author.userID, "postId" to "post_${time}_${author.userID}", "authorId" to author.userID,
            "text" to text, "mediaType" to if (urls.isEmpty()) "none" else "image", "mediaUri" to urls.joinToString(",").ifEmpty { null },
            "createTimeMs" to time, "visibility" to "public", "isDeleted" to false,
        )
        send(Request.Builder().url("$base/posts").post(gson.toJson(post).toRequestBody("application/json".toMediaType())))
        return urls
    }

    /**
     * Takes the first post of the viewer's feed; the tests that call this hold exactly one post,
     * so index 0 is that post.
     */
    private fun feedPost(viewer: Account): JsonObject =
        gson.fromJson(send(Request.Builder().url("$base/feed?userId=${viewer.userID}")), JsonObject::class.java)
            .getAsJsonArray("posts")[0].asJsonObject

    /** [user] signed in, on the main screen's news tab. */
    private fun openNews(user: Account): MainActivity {
        TestAccounts.sdkLogin(user)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting the selected item switches to the news tab as a tap would.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_news
        return activity
    }

    private fun rows(activity: MainActivity): List<ItemMomentBinding> {
        val list = activity.findViewById<RecyclerView>(R.id.rvMoments)
        // The list is measured and laid out here at a fixed 1080 by 4000, so it creates and binds
        // its rows before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { ItemMomentBinding.bind(list.getChildAt(it)) }
    }

    /**
     * A set, so row order does not matter when feeds are compared.
     */
    private fun texts(activity: MainActivity) = rows(activity).map { it.contentTextView.text.toString() }.toSet()

    @Test
    fun friendPullsTheFeedAndSeesThePostWithItsImages() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        TestAccounts.befriend(alice, bob)
        val urls = postAs(alice, "Two cats", pictures = 2)

        val activity = openNews(bob)
        waitUntil { rows(activity).singleOrNull()?.userNameTextView?.text?.toString() == "Alice" }
        val row = rows(activity).single()
        assertEquals("Two cats", row.contentTextView.text.toString())
        assertEquals(View.VISIBLE, row.imagesRecyclerView.visibility)
        assertEquals(2, row.imagesRecyclerView.adapter!!.itemCount)
        // The adapter's current list keeps the raw comma-joined media string, which must equal the
        // uploaded URLs in upload order.
        val shown = (activity.findViewById<RecyclerView>(R.id.rvMoments).adapter as MomentsFragment.MomentsAdapter).currentList
        assertEquals(urls.joinToString(","), shown.single().post.mediaUri)
    }

    @Test
    fun friendLikesAndUnlikes() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        TestAccounts.befriend(alice, bob)
        postAs(alice, "Like me")
        val activity = openNews(bob)
        waitUntil { rows(activity).size == 1 }

        rows(activity).single().likeButton.performClick()
        // After one like the count shows 1. Once the like is withdrawn it shows an empty string,
        // not 0, and the server's like list is empty.
        waitUntil { rows(activity).single().likeCountTextView.text.toString() == "1" }
        assertEquals(bob.userID, feedPost(alice).getAsJsonArray("likes").single().asJsonObject.get("userId").asString)

        rows(activity).single().likeButton.performClick()
        waitUntil { rows(activity).single().likeCountTextView.text.toString() == "" }
        assertEquals(0, feedPost(alice).getAsJsonArray("likes").size())
    }

    /**
     * Each step reads the rows again, since a click may rebind the views; the comment box is
     * opened before its text is set.
     */
    private fun comment(activity: MainActivity, text: String) {
        rows(activity).single().commentButton.performClick()
        rows(activity).single().commentEditText.setText(text)
        rows(activity).single().sendCommentButton.performClick()
    }

    private fun comments(row: ItemMomentBinding) =
        (0 until row.commentsContainer.childCount).map { (row.commentsContainer.getChildAt(it) as TextView).text.toString() }

    @Test
    fun friendCommentsTheAuthorAnswersAndEachCommentShowsOnce() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        TestAccounts.befriend(alice, bob)
        postAs(alice, "New bike!")
        val bobsApp = openNews(bob)
        waitUntil { rows(bobsApp).size == 1 }
        // The blank comment goes first, yet the server ends with two comments, so text of only
        // spaces must not be posted.
        for (text in listOf("   ", "Where did you ride first?", "Looks fast")) comment(bobsApp, text)
        waitUntil { feedPost(alice).getAsJsonArray("comments").size() == 2 }

        val alicesApp = openNews(alice)
        // Each comment line is the author's name, a colon and the text, in posting order.
        waitUntil { rows(alicesApp).singleOrNull()?.let(::comments) == listOf("Bob: Where did you ride first?", "Bob: Looks fast") }
        comment(alicesApp, "To the lake")
        waitUntil { feedPost(alice).getAsJsonArray("comments").size() == 3 }

        // Bob leaves the news tab and comes back.
        val back = openNews(bob)
        val nav = back.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Leaving for contacts and coming back makes the tab load again; the wait needs the count
        // of 3 and each comment exactly once.
        nav.selectedItemId = R.id.nav_contacts
        nav.selectedItemId = R.id.nav_news
        val expected = listOf("Bob: Where did you ride first?", "Bob: Looks fast", "Alice: To the lake")
        waitUntil { rows(back).singleOrNull()?.let { it.commentCountTextView.text.toString() == "3" && comments(it) == expected } == true }

        // The row bound again before its first comment load reached the main thread.
        val list = back.findViewById<RecyclerView>(R.id.rvMoments)
        val adapter = list.adapter as MomentsFragment.MomentsAdapter
        val holder = list.findViewHolderForAdapterPosition(0) as MomentsFragment.MomentsAdapter.VH
        // Two binds in a row start two comment loads for the same holder; the waits after them let
        // both land, and the list must still show each comment once.
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 0)
        waitUntil { comments(holder.binding).size >= 3 }
        // About half a second of idling gives any late load time to reach the views before the
        // final check.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(expected, comments(holder.binding))
    }

    @Test
    fun onlyOwnAndFriendsPostsShowAndAFormerFriendsGo() {
        val alice = TestAccounts.create("Alice")
        val bob = TestAccounts.create("Bob")
        val dora = TestAccounts.create("Dora")
        val carl = TestAccounts.create("Carl")
        TestAccounts.befriend(alice, bob)
        TestAccounts.befriend(dora, alice)
        TestAccounts.befriend(carl, bob)
        postAs(alice, "mine")
        postAs(bob, "from bob")
        postAs(dora, "from dora")
        postAs(carl, "from carl, a stranger to Alice")

        val first = openNews(alice)
        // Alice sees her own post and those of her friends Bob and Dora, but not Carl's, since he
        // is only Bob's friend.
        waitUntil { texts(first) == setOf("mine", "from bob", "from dora") }

        // Bob ends the friendship; his post stays stored on Alice's phone but leaves her feed.
        TestAccounts.im(bob, "/friend/delete_friend", mapOf("friendUserID" to alice.userID))
        val again = openNews(alice)
        waitUntil { texts(again) == setOf("mine", "from dora") }
    }
}
